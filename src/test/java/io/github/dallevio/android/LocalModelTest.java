/*
 * Checks that Mortal3pLocal.infer refuses before it is set up and, once Backend.get has set it up
 * under a licence, fails because the model asset is missing. setUp clears Mortal3pLocal's
 * appContext after Fixtures.fresh(), because fresh() leaves that field alone and the first
 * assertion needs it unset.
 */
package io.github.dallevio.android;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17: the local model the backend calls can't be had here, so inference must fail. */
@RunWith(RobolectricTestRunner.class)
public class LocalModelTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.fresh();
        Fixtures.set(Mortal3pLocal.class, "appContext", null);
    }

    @Test
    public void modelsConfiguredByTheBackendFailWithoutTheirAsset() throws Exception {
        // Not configured yet: refused before the input is even looked at.
        assertEquals("本地模型尚未初始化", assertThrows(IOException.class,
                () -> Mortal3pLocal.infer(new byte[0], new boolean[0])).getMessage());
        Context app = RuntimeEnvironment.getApplication();
        Fixtures.licence();
        // Called for its set-up of the backend; the returned value isn't used.
        Backend.get(app);
        FileNotFoundException missing = assertThrows(FileNotFoundException.class,
                () -> Mortal3pLocal.infer(new byte[105400], new boolean[44]));
        // The failure names the asset path, and the app's files directory is left without a
        // mortal3p.onnx copy.
        assertTrue(missing.getMessage().contains("models/mortal3p.onnx"));
        assertFalse(new File(app.getFilesDir(), "mortal3p.onnx").exists());
    }
}
