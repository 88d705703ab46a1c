/*
 * Drives the real activity the way a user would. It resolves the launcher activity, grants the
 * microphone and waits for the model. It then dictates a full recording, stops, and cancels a half
 * recording, checking the TextView after each step. Background work is awaited with Recording and
 * VoskBridgeTest.awaitDone, and poll() then runs the activity's queued poll task on the main
 * looper.
 */
package ir.ixritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher, as a phone would. {@code mvn -B test -Dtest=MainActivityTest} */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherDictatesStopsAndCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("ir.ixritra.app");
        // Links the activity's model folder to the shared test model, so the loader in onCreate
        // finds it without copying.
        Files.createSymbolicLink(new File(app.getExternalFilesDir(null), "model").toPath(),
                Paths.get(ModelTest.MODEL));
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView dictate = (TextView) root.getChildAt(0);
        TextView cancel = (TextView) root.getChildAt(1);
        TextView text = (TextView) root.getChildAt(2);
        // The model loads on the activity's own thread, so the test waits up to 30 seconds for it.
        long until = System.currentTimeMillis() + 30000;
        while (!VoskBridge.modelReady() && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue(VoskBridge.modelReady());

        Recording mic = new Recording(1);
        dictate.performClick();
        mic.awaitOver();
        // After all audio has been read, one tick shows the running partial, which already holds
        // the whole phrase.
        poll();
        assertEquals(Recording.SPOKEN, text.getText().toString());
        dictate.performClick();
        VoskBridgeTest.awaitDone();
        poll();
        assertEquals(Recording.SPOKEN, text.getText().toString());
        // The label being back at START shows that the poll saw the worker done and reset the
        // listening flag.
        assertEquals("شروع", dictate.getText().toString());

        mic = new Recording(0.5);
        dictate.performClick();
        mic.awaitOver();
        poll();
        cancel.performClick();
        poll();
        assertEquals("", text.getText().toString());
    }

    private static void poll() {
        // 200 ms matches POLL_MS, so each call lets one poll tick run on the paused main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
