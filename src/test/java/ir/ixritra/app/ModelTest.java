/*
 * Checks three things in order: VoskBridge refuses to start before any model is loaded, a folder
 * without a model fails with an error and leaves the model not ready, and the model under
 * target/model then loads. MODEL is also the path the other tests load from.
 */
package ir.ixritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM of its own (see pom.xml), so no model is loaded when it starts. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    static final String MODEL = new File("target/model").getAbsolutePath();

    @Test
    public void modelLoadsFromAModelFolderOnly() throws Exception {
        assertFalse(VoskBridge.start());
        assertEquals("مدل گفتار بارگذاری نشده است.", VoskBridge.getError());

        assertFalse(VoskBridge.loadModel(Files.createTempDirectory("empty").toString()));
        assertFalse(VoskBridge.getError().isEmpty());
        assertFalse(VoskBridge.modelReady());

        assertTrue(VoskBridge.loadModel(MODEL));
        assertTrue(VoskBridge.modelReady());
    }
}
