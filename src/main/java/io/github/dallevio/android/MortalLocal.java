package io.github.dallevio.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The four-player counterpart of Mortal3pLocal, configured by Backend for the backend's local
 * inference. The four-player model is not bundled with this build (see licenses/AI-NOTICES.txt),
 * so preparing it reports the model as missing. All entry points synchronize on the class.
 */
public final class MortalLocal {
    private static Context appContext;

    public static synchronized void configure(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void prepare() throws Exception {
        if (appContext == null) throw new IOException("本地模型尚未初始化");
        try (InputStream ignored = appContext.getAssets().open("models/mortal.onnx")) {
            // No published digest exists for the four-player model, so a file found here can't be
            // verified the way Mortal3pLocal verifies its own.
            throw new IOException("本地模型校验失败，请重新安装完整 APK");
        } catch (FileNotFoundException e) {
            throw new IOException("本地四麻模型缺失，请重新安装完整 APK");
        }
    }

    private MortalLocal() {}
}
