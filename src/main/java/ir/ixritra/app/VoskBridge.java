package ir.ixritra.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * پل بومی تشخیص گفتار آفلاین Vosk.
 *
 * {@link #start()} : ضبط صدا با AudioRecord و پردازش زنده در یک رشتهٔ پس‌زمینه،
 * به‌همراه AGC دستی + AGC/NoiseSuppressor سامانه. نتیجهٔ جزئی پیاپی با {@link #getPartial()}
 * قابل خواندن است و نتیجهٔ نهایی پس از {@link #stop()} با {@link #getResultText()}.
 *
 * باید پس از {@link #loadModel(String)} فراخوانی شود. آخرین خطا با {@link #getError()}.
 */
public class VoskBridge {

    private static final float GAIN_MAX = 6f;
    private static final int RATE = 16000;
    private static final float TARGET = 18021.85f; // هدف قلهٔ دامنه

    private static Model model;
    private static Recognizer rec;
    private static AudioRecord audio;
    private static AutomaticGainControl agc;
    private static NoiseSuppressor ns;
    private static volatile Thread worker;

    private static volatile boolean running;
    private static volatile boolean done;
    private static volatile String partial = "";
    private static volatile String result = "";
    private static volatile String error = "";
    private static float gain = 1f;

    // متنِ انباشتهٔ جمله‌های پایانی، پشتِ‌سرِ‌هم با فاصله.
    private static final StringBuilder acc = new StringBuilder();

    /* ---------------- مدل (یک‌بار) ---------------- */

    public static synchronized boolean loadModel(String dir) {
        try {
            // Loads only once. Later calls with another dir keep the first model.
            if (model == null) model = new Model(dir);
            return true;
        } catch (Throwable t) { error = msg(t); return false; }
    }

    public static boolean modelReady() { return model != null; }

    /* ---------------- ضبط + شناسایی زنده ---------------- */

    public static synchronized boolean start() {
        if (running) return false;
        // After stop() the old worker still flushes and releases rec and audio, so it is awaited
        // first. wait() gives up the lock that its cleanup() takes.
        while (worker != null && worker.isAlive()) {
            try { VoskBridge.class.wait(10); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        // State is reset even when start() fails, so getError() reflects this attempt only.
        partial = ""; result = ""; error = ""; done = false; acc.setLength(0);
        try {
            if (model == null) { error = "مدل گفتار بارگذاری نشده است."; return false; }
            rec = new Recognizer(model, RATE);

            int min = AudioRecord.getMinBufferSize(
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive size is an error code, so a fixed size is used instead.
            if (min <= 0) min = 4096;
            audio = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, min * 4);
            if (audio.getState() != AudioRecord.STATE_INITIALIZED) {
                error = "میکروفن باز نشد."; cleanup(); return false;
            }
            try {
                int sid = audio.getAudioSessionId();
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(sid);
                    if (agc != null) agc.setEnabled(true);
                }
                if (NoiseSuppressor.isAvailable()) {
                    ns = NoiseSuppressor.create(sid);
                    if (ns != null) ns.setEnabled(true);
                }
            } catch (Throwable ignored) { /* تقویت دستی، پشتوانه است */ }

            gain = 1f;
            audio.startRecording();
            running = true;

            final int chunk = min;
            worker = new Thread(new Runnable() {
                @Override public void run() { loop(chunk); }
            }, "vosk-audio");
            worker.start();
            return true;
        } catch (Throwable t) {
            error = msg(t); cleanup();
            return false;
        }
    }

    /** تقویت نرم (AGC ساده): صدای ضعیف بالا برده می‌شود و نمونه‌ها در مرز ۱۶ بیتی بریده می‌شوند. */
    private static void amplify(byte[] b, int len) {
        int peak = 0;
        // Samples are 16-bit little-endian. The i + 1 < len bound skips an odd trailing byte.
        for (int i = 0; i + 1 < len; i += 2) {
            int s = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
            // Negating -32768 is safe because s is an int, giving 32768.
            if (s < 0) s = -s;
            if (s > peak) peak = s;
        }
        // Below a peak of 200 the buffer is treated as silence, and gain is left unchanged so it
        // does not build up on noise.
        if (peak < 200) return; // سکوت یا نویز بسیار کم: دست نزن
        float want = TARGET / peak;
        if (want > GAIN_MAX) want = GAIN_MAX;
        if (want < 1f) want = 1f;
        // Gain moves 15% of the way toward the wanted value on each buffer. For example, a peak of
        // 2000 wants 9.01, which is capped at 6. A gain of 1 then becomes 1 + 5 × 0.15 = 1.75.
        gain += (want - gain) * 0.15f;
        // Near unity gain the buffer is passed through untouched.
        if (gain <= 1.02f) return;
        for (int i = 0; i + 1 < len; i += 2) {
            int s = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
            int v = (int) (s * gain);
            // Results are clamped to the 16-bit range so that loud samples clip rather than wrap.
            if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
            else if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
            b[i] = (byte) (v & 0xff);
            b[i + 1] = (byte) ((v >> 8) & 0xff);
        }
    }

    private static void loop(int chunk) {
        byte[] buf = new byte[chunk];
        try {
            while (running) {
                int n = audio.read(buf, 0, buf.length);
                // Zero or error codes are skipped and the loop keeps reading.
                if (n <= 0) continue;
                amplify(buf, n);
                // True means the recognizer closed an utterance, so its text is appended to acc.
                // Otherwise only the partial hypothesis is shown after acc.
                if (rec.acceptWaveForm(buf, n)) {
                    String seg = pick(rec.getResult(), "text");
                    if (seg.length() > 0) {
                        if (acc.length() > 0) acc.append(' ');
                        acc.append(seg);
                    }
                    partial = acc.toString();
                } else {
                    String p = pick(rec.getPartialResult(), "partial");
                    partial = (acc.length() > 0)
                            ? acc + (p.length() > 0 ? " " + p : "") : p;
                }
            }
            // Runs after stop() clears running, flushing audio still held by the recognizer.
            String fin = pick(rec.getFinalResult(), "text");
            if (fin.length() > 0) {
                if (acc.length() > 0) acc.append(' ');
                acc.append(fin);
            }
            result = acc.toString().trim();
            // If no final text came back, the last shown partial text is used.
            if (result.length() == 0) result = partial.trim();
        } catch (Throwable t) {
            error = msg(t);
        } finally {
            // Set in finally so pollers of isDone() also see errors end the session.
            done = true;
            cleanup();
        }
    }

    /**
     * Only clears the flag. The worker finishes its current read and then fills result.
     */
    public static void stop() { running = false; }

    public static void cancel() {
        running = false;
        // Waits for the worker, so that its final flush cannot fill the text again.
        Thread w = worker;
        if (w != null) {
            try { w.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        acc.setLength(0); partial = ""; result = "";
    }

    public static boolean isRunning() { return running; }
    public static boolean isDone() { return done; }
    public static String getPartial() { return partial; }
    public static String getResultText() { return result; }
    public static String getError() { return error; }

    private static synchronized void cleanup() {
        try { if (agc != null) { agc.release(); agc = null; } } catch (Throwable ignored) { }
        try { if (ns != null) { ns.release(); ns = null; } } catch (Throwable ignored) { }
        try { if (audio != null) { audio.stop(); audio.release(); } } catch (Throwable ignored) { }
        audio = null;
        try { if (rec != null) rec.close(); } catch (Throwable ignored) { }
        rec = null;
    }

    private static String pick(String json, String key) {
        if (json == null) return "";
        try { return new JSONObject(json).optString(key, "").trim(); }
        catch (Throwable t) { return ""; }
    }

    private static String msg(Throwable t) {
        String m = t.getMessage();
        return (m == null || m.length() == 0) ? t.getClass().getSimpleName() : m;
    }
}
