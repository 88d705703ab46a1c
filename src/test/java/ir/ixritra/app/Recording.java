package ir.ixritra.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * میکروفن آزمون: ضبط speech.raw (۱۶ کیلوهرتز، تک‌کاناله، ۱۶ بیتی) را به AudioRecord می‌دهد.
 * «one two three»، یک ثانیه سکوت، سپس «four five six».
 */
final class Recording implements ShadowAudioRecord.AudioRecordSource {

    static final String SPOKEN = "one two three four five six";

    private final byte[] pcm;
    private final int end;
    private int pos;
    private final CountDownLatch over = new CountDownLatch(1);
    // The running text as it stood at each read.
    final List<String> partials = new ArrayList<>();

    /** Plays the first {@code share} of the recording, then a silent microphone (reads of 0). */
    Recording(double share) throws IOException {
        try (InputStream in = Recording.class.getResourceAsStream("/speech.raw")) {
            pcm = in.readAllBytes();
        }
        end = (int) (pcm.length * share) & ~1;
        ShadowAudioRecord.setSource(this);
    }

    @Override
    public synchronized int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
        partials.add(VoskBridge.getPartial());
        int n = Math.min(size, end - pos);
        if (n <= 0) { over.countDown(); return 0; }
        System.arraycopy(pcm, pos, b, offset, n);
        pos += n;
        return n;
    }

    /** Waits until every byte has been read and handled. */
    void awaitOver() throws InterruptedException {
        if (!over.await(30, TimeUnit.SECONDS)) throw new AssertionError("recording not read");
    }
}
