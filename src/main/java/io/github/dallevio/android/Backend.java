/*
 * Starts the embedded Python runtime once per process and returns the maxbridge.runtime module,
 * with a license check on every call to get. Setup configures two local helpers, copies bundled
 * assets into filesDir/max, then calls initialize with that directory and the native AI library
 * path, followed by configure_platforms. stop, cancel and stop(token) forward to the module and do
 * nothing before setup has finished.
 */
package io.github.dallevio.android;

import android.content.Context;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Backend {
    /**
     * Volatile so get can return the cached module without locking; initialize checks again while
     * holding the lock.
     */
    private static volatile PyObject module;

    private Backend() {}

    public static PyObject get(Context context) throws IOException {
        // The license check runs before the cached return, so it applies to every call, not only
        // the first.
        LicenseManager.requireActive(context);
        if (module != null) return module;
        synchronized (Backend.class) {
            return initialize(context);
        }
    }

    private static PyObject initialize(Context context) throws IOException {
        // A thread that waited for the lock returns the module another thread just created.
        if (module != null) return module;
        Context app = context.getApplicationContext();
        MortalLocal.configure(app);
        Mortal3pLocal.configure(app);
        File max = new File(app.getFilesDir(), "max");
        if (!max.isDirectory() && !max.mkdirs()) {
            throw new IOException("无法创建数据目录");
        }
        // copyTree keeps existing files, except .py files, which are always replaced.
        for (String directory : new String[]{"config", "proto", "plugin"}) {
            copyTree(app, directory, new File(max, directory));
        }
        copy(app, "liqi_new.py", new File(max, "liqi_new.py"), true);
        // createNewFile does nothing if the file exists; these empty files make the two
        // directories importable as Python packages.
        new File(max, "proto/__init__.py").createNewFile();
        new File(max, "plugin/__init__.py").createNewFile();

        // Python.start may be called only once per process, hence the guard.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(app));
        }
        PyObject runtime = Python.getInstance().getModule("maxbridge.runtime");
        String ai = new File(app.getApplicationInfo().nativeLibraryDir, "libultra_ai.so").getAbsolutePath();
        runtime.callAttr("initialize", max.getAbsolutePath(), ai);
        runtime.callAttr("configure_platforms", false);
        // Assigned last, so if any earlier step throws, module stays null and the next get repeats
        // the whole setup.
        module = runtime;
        return module;
    }

    public static void stop() {
        // Each forwarder reads the field once into a local so the null check and the call use the
        // same object.
        PyObject current = module;
        if (current != null) current.callAttr("stop");
    }

    public static void cancel(String token) {
        PyObject current = module;
        if (current != null) current.callAttr("cancel_run", token);
    }

    public static void stop(String token) {
        PyObject current = module;
        if (current != null) current.callAttr("stop_run", token);
    }

    private static void copyTree(Context context, String path, File destination) throws IOException {
        String[] children = context.getAssets().list(path);
        // An asset path with no listed children is copied as a single file.
        if (children == null || children.length == 0) {
            copy(context, path, destination, path.endsWith(".py"));
            return;
        }
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException("无法创建 " + destination);
        }
        for (String child : children) {
            copyTree(context, path + "/" + child, new File(destination, child));
        }
    }

    private static void copy(Context context, String asset, File destination, boolean overwrite) throws IOException {
        // Reached with overwrite false, an existing file is left as it is.
        if (destination.exists() && !overwrite) return;
        // Data goes to a .new sibling first and is then moved over the destination, so a partial
        // copy never replaces the existing file.
        File temporary = new File(destination.getPath() + ".new");
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(temporary)) {
            byte[] data = new byte[32 * 1024];
            int count;
            while ((count = in.read(data)) != -1) out.write(data, 0, count);
        }
        Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
