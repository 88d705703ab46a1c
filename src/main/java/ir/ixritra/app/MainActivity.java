/*
 * Builds a three-view screen in code, asks for microphone permission, and loads the speech model
 * on a background thread so onCreate does not wait for it. The dictate button goes through
 * toggle(), which starts or stops VoskBridge. The main-thread poll task then shows the running
 * text every POLL_MS until the bridge reports done, and ends with the error if there is one,
 * otherwise the final text. The listening flag is touched only on the main thread, and it keeps a
 * new dictation from starting while a stopped one is still finishing.
 */
package ir.ixritra.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * آغاز برنامه: یک دکمه دیکته را آغاز و پایان می‌دهد، دکمهٔ دیگر لغو می‌کند،
 * و متن زنده و نهایی {@link VoskBridge} در یک TextView دیده می‌شود.
 *
 * مدل از پوشهٔ model در getExternalFilesDir(null) بارگذاری می‌شود.
 */
public class MainActivity extends Activity {

    private static final String START = "شروع";
    private static final String STOP = "پایان";
    private static final long POLL_MS = 200;

    /**
     * Bound to the main looper, so poll runs on the UI thread and can touch the views and the
     * listening flag without locking.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView text;
    private Button dictate;
    // True from start() until the worker is done.
    private boolean listening;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        dictate = new Button(this);
        dictate.setText(START);
        Button cancel = new Button(this);
        cancel.setText("لغو");
        text = new TextView(this);
        // Children are added in the order dictate, cancel, text, and MainActivityTest finds them
        // by these indexes, so reordering them breaks that test.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(dictate);
        root.addView(cancel);
        root.addView(text);
        setContentView(root);

        /* ---------------- مجوز و مدل ---------------- */

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
        }
        final String dir = new File(getExternalFilesDir(null), "model").getAbsolutePath();
        new Thread(new Runnable() {
            @Override public void run() {
                // On success nothing is shown; on failure the error is posted to the UI thread,
                // since views must not be touched from this worker thread.
                if (VoskBridge.loadModel(dir)) return;
                runOnUiThread(new Runnable() {
                    @Override public void run() { text.setText(VoskBridge.getError()); }
                });
            }
        }, "vosk-model").start();

        dictate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggle(); }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cancel clears the text at once; a running poll keeps going until the bridge
                // reports done and then shows the result, which the tests expect to be empty after
                // a cancel.
                VoskBridge.cancel();
                text.setText("");
            }
        });
    }

    /* ---------------- دیکته ---------------- */

    private void toggle() {
        // A tap while recording only stops; the label stays at STOP until poll sees the worker
        // done.
        if (VoskBridge.isRunning()) { VoskBridge.stop(); return; }
        // After stop() the worker still flushes; a new dictation waits until it is done.
        if (listening) return;
        if (!VoskBridge.start()) { text.setText(VoskBridge.getError()); return; }
        listening = true;
        dictate.setText(STOP);
        ui.post(poll);
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!VoskBridge.isDone()) {
                text.setText(VoskBridge.getPartial());
                ui.postDelayed(this, POLL_MS);
                return;
            }
            String err = VoskBridge.getError();
            // A non-empty error wins over the result text, and the task does not re-post itself
            // here, so polling ends.
            text.setText(err.length() > 0 ? err : VoskBridge.getResultText());
            listening = false;
            dictate.setText(START);
        }
    };
}
