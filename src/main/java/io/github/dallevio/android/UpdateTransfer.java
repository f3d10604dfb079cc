/*
 * Downloads an update APK and hashes it. fetch resumes a .part file with an HTTP Range request,
 * streams it in 64 KiB chunks under a size cap, and renames it to the code-named .apk only when
 * the body ends; hash then digests that file. The Opener supplies the connection, Progress reports
 * bytes against release.bytes, and the BooleanSupplier is polled once per chunk so a pause stops
 * the stream. open is an Opener that adds the timeouts.
 */
package io.github.dallevio.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The network side of app updates: feed connection, resumable APK download, file hash. */
final class UpdateTransfer {
    /**
     * Used for both connect and read, so a connection that stalls without data fails after 20 s
     * instead of hanging.
     */
    private static final int TIMEOUT_MS = 20000;

    /** Thrown when the user pauses; the partial file stays for the next download to resume. */
    static final class Paused extends Exception {}

    interface Opener {
        HttpURLConnection open(URL url) throws IOException;
    }

    interface Progress {
        void update(long done, long total);
    }

    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    static File fetch(UpdateRelease release, File directory, Opener opener,
                      BooleanSupplier cancelled, Progress progress) throws IOException, Paused {
        // Named by version code, so a finished file left from another release is never taken for
        // this one.
        File file = new File(directory, release.code + ".apk");
        // A pause during verification leaves the whole file here; verify runs on it again.
        if (file.isFile()) {
            progress.update(file.length(), release.bytes);
            return file;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建下载目录");
        File part = new File(directory, release.code + ".apk.part");
        // File.length gives 0 when the part file does not exist, so a first download sends no
        // Range header.
        long have = part.length();
        HttpURLConnection conn = opener.open(new URL(release.url));
        try {
            if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
            int code = conn.getResponseCode();
            // 206 continues the partial file; a 200 sends the whole body, so it starts over.
            boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            // Any other status fails, and so does 206 when no Range was sent, since then have is
            // 0. For example, have 1000 with a 200 reply truncates and restarts from 0, while a
            // 206 appends from byte 1000.
            if (!append && code != HttpURLConnection.HTTP_OK) throw new IOException("下载失败 [HTTP " + code + "]");
            if (!append) have = 0;
            progress.update(have, release.bytes);
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Throwing here skips the rename, so the bytes written so far stay in the part
                    // file; the disconnect in finally still runs.
                    if (cancelled.getAsBoolean()) throw new Paused();
                    // Checked before writing, so the partial file never grows past the release size.
                    if (have + read > release.bytes) throw new IOException("安装包大小超出版本信息");
                    out.write(buffer, 0, read);
                    have += read;
                    progress.update(have, release.bytes);
                }
            }
        } finally {
            conn.disconnect();
        }
        // Only a stream that reached end of input gets here, so a file under the final name is
        // what the early return at the top relies on.
        if (!part.renameTo(file)) throw new IOException("无法保存安装包");
        return file;
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Lowercase, because AppUpdates compares with the feed's sha256 using equals.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }
}
