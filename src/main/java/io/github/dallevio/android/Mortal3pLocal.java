package io.github.dallevio.android;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the bundled ONNX model on first use and checks its SHA-256 first. All entry points
 * synchronize on the class.
 */
public final class Mortal3pLocal {
    /**
     * Lowercase hex SHA-256 that both the bundled asset and the installed copy must match.
     */
    public static final String SHA = "d8d9c4badc59ba6879baf5c7c0746e607a2a5e5fcc00ddfd823df3ad2ff789db";
    private static Context appContext;
    private static OrtEnvironment environment;
    private static OrtSession session;

    public static synchronized void configure(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void prepare() throws Exception {
        initialize();
    }

    private static void initialize() throws Exception {
        if (session != null) return;
        if (appContext == null) throw new IOException("本地模型尚未初始化");
        File file = new File(appContext.getFilesDir(), "mortal3p.onnx");
        if (!valid(file)) {
            // Copy the bundled model to a pending file, verify it, then move it into place
            File next = new File(appContext.getFilesDir(), "mortal3p.pending");
            try (InputStream in = appContext.getAssets().open("models/mortal3p.onnx");
                    OutputStream out = new FileOutputStream(next)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
            if (!valid(next)) throw new IOException("本地模型校验失败，请重新安装完整 APK");
            // The model file is only ever replaced by a copy that has already been verified. A
            // corrupted existing file is overwritten.
            Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        environment = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setIntraOpNumThreads(2);
            options.setInterOpNumThreads(1);
            session = environment.createSession(file.getAbsolutePath(), options);
        }
    }

    private static boolean valid(File file) throws Exception {
        if (!file.isFile()) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, because the
        // comparison is case-sensitive.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return SHA.contentEquals(hex);
    }

    public static synchronized float[] infer(byte[] rawObs, boolean[] rawMask) throws Exception {
        initialize();
        // Each row has 44 actions and 775 × 34 little-endian floats, that is 105400 bytes. A mask
        // of 88 entries gives a batch of 2 and needs exactly 210800 obs bytes. Batches are 1 to 8
        // rows.
        int batch = rawMask.length / 44;
        if (batch < 1 || batch > 8 || rawMask.length != batch * 44
                || rawObs.length != batch * 105400)
            throw new IOException("模型输入尺寸不符");
        FloatBuffer obs = ByteBuffer.wrap(rawObs).order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer();
        boolean[][] mask = new boolean[batch][44];
        for (int index = 0; index < batch; index++)
            System.arraycopy(rawMask, index * 44, mask[index], 0, 44);
        // The model must have exactly the inputs obs and mask.
        if (!session.getInputNames().equals(new HashSet<>(Arrays.asList("obs", "mask"))))
            throw new IOException("模型输入定义不符");
        try (OnnxTensor obsTensor = OnnxTensor.createTensor(
                environment, obs, new long[] {batch, 775, 34});
                OnnxTensor maskTensor = OnnxTensor.createTensor(environment, mask)) {
            Map<String, OnnxTensor> inputs = new HashMap<>();
            inputs.put("obs", obsTensor);
            inputs.put("mask", maskTensor);
            try (OrtSession.Result result = session.run(inputs)) {
                // The first output is read as [batch][44] and flattened row by row to match the
                // mask layout.
                float[][] values = (float[][]) result.get(0).getValue();
                float[] out = new float[rawMask.length];
                if (values.length != batch) throw new IOException("模型返回尺寸不符");
                for (int index = 0; index < batch; index++) {
                    if (values[index].length != 44) throw new IOException("模型返回尺寸不符");
                    System.arraycopy(values[index], 0, out, index * 44, 44);
                }
                return out;
            }
        }
    }

    private Mortal3pLocal() {}
}
