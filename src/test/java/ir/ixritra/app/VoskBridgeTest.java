/*
 * Tests the VoskBridge dictation life cycle against a loaded model and the Recording microphone.
 * It covers running text while recording, the whole text after stop, nothing after cancel, a fresh
 * start while the old worker still flushes, a microphone that fails to open, and the private
 * amplify step with its gain. Each dictation test stops or cancels and then waits with awaitDone,
 * so no worker is left running into the next test; MainActivityTest also uses awaitDone.
 */
package ir.ixritra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class VoskBridgeTest {

    /** A microphone that does not open. */
    @Implements(AudioRecord.class)
    public static class ShadowDeadMicrophone {
        /**
         * Reporting an uninitialized state makes VoskBridge treat the microphone as not opened;
         * only the test annotated with this shadow sees it.
         */
        @Implementation
        protected int getState() { return AudioRecord.STATE_UNINITIALIZED; }
    }

    @Before
    public void loadModel() {
        assertTrue(VoskBridge.loadModel(ModelTest.MODEL));
    }

    @Test
    public void dictationShowsRunningText() throws Exception {
        Recording mic = new Recording(1);
        assertTrue(VoskBridge.start());
        assertTrue(VoskBridge.isRunning());
        // A second start while a worker is running returns false.
        assertFalse(VoskBridge.start());
        mic.awaitOver();
        // The first phrase's final text, then the second phrase after it.
        assertTrue(mic.partials.contains("one two three"));
        // Once all the audio has been read, the partial already holds both phrases joined.
        assertEquals(Recording.SPOKEN, VoskBridge.getPartial());
        VoskBridge.stop();
        awaitDone();
    }

    @Test
    public void stopGivesTheWholeText() throws Exception {
        Recording mic = new Recording(1);
        assertTrue(VoskBridge.start());
        mic.awaitOver();
        VoskBridge.stop();
        awaitDone();
        assertFalse(VoskBridge.isRunning());
        assertEquals(Recording.SPOKEN, VoskBridge.getResultText());
        assertEquals("", VoskBridge.getError());
    }

    @Test
    public void cancelHalfWayLeavesNoText() throws Exception {
        Recording mic = new Recording(0.5);
        assertTrue(VoskBridge.start());
        mic.awaitOver();
        VoskBridge.cancel();
        awaitDone();
        assertEquals("", VoskBridge.getPartial());
        assertEquals("", VoskBridge.getResultText());
    }

    @Test
    public void startRightAfterStopBeginsAFreshDictation() throws Exception {
        Recording first = new Recording(0.5);
        assertTrue(VoskBridge.start());
        first.awaitOver();
        VoskBridge.stop();
        // The first worker is still flushing when the second dictation starts.
        assertTrue(VoskBridge.start());
        Recording mic = new Recording(1);
        mic.awaitOver();
        VoskBridge.stop();
        awaitDone();
        // The new Recording becomes the source after start, and the final text equals SPOKEN, so
        // nothing from the first half recording ends up in it.
        assertEquals(Recording.SPOKEN, VoskBridge.getResultText());
        assertEquals("", VoskBridge.getError());
    }

    @Test
    @Config(shadows = ShadowDeadMicrophone.class)
    public void startFailsWhenTheMicrophoneDoesNotOpen() {
        assertFalse(VoskBridge.start());
        assertEquals("میکروفن باز نشد.", VoskBridge.getError());
        assertFalse(VoskBridge.isRunning());
    }

    @Test
    public void softGainRaisesQuietSoundAndClipsLoudSound() throws Exception {
        Method amplify = VoskBridge.class.getDeclaredMethod("amplify", byte[].class, int.class);
        amplify.setAccessible(true);
        Field gain = VoskBridge.class.getDeclaredField("gain");
        gain.setAccessible(true);
        // gain is static and keeps its value between amplify calls, so it is reset to 1 to make
        // the steps below start from a known value.
        gain.setFloat(null, 1f);

        byte[] silence = pcm(150, -199);
        amplify.invoke(null, silence, silence.length);
        // Samples peaking at 199 come back unchanged, so no gain is applied to this near-silent
        // buffer.
        assertArrayEquals(pcm(150, -199), silence);

        // Peak 2000 wants 9.01, capped at 6: the first step takes the gain from 1 to 1.75.
        byte[] quiet = pcm(2000, -1000);
        amplify.invoke(null, quiet, quiet.length);
        assertArrayEquals(pcm(3500, -1750), quiet);

        // The gain falls to 1.6375, and the loud samples clip instead of wrapping.
        byte[] loud = pcm(30000, -30000, 100);
        amplify.invoke(null, loud, loud.length);
        // 30000 times 1.6375 is 49125, which is held at 32767, and -30000 goes to -32768; 100
        // gives 163.75, which is stored as 163.
        assertArrayEquals(pcm(32767, -32768, 163), loud);
    }

    private static byte[] pcm(int... samples) {
        // Each sample becomes two bytes, low byte first, as 16-bit little-endian PCM; for example,
        // 3500 gives 0xAC then 0x0D.
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }

    static void awaitDone() {
        long until = System.currentTimeMillis() + 30000;
        // Checks every 20 ms and fails after 30 seconds instead of hanging the build if the worker
        // never ends.
        while (!VoskBridge.isDone()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("dictation did not end");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
