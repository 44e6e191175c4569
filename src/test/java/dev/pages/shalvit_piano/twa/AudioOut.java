package dev.pages.shalvit_piano.twa;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output in tests: the PCM that PianoEngine writes is taken at
 * the pace a device plays it, and its loudest sample kept, so tests can hear the engine.
 */
@Implements(AudioTrack.class)
public class AudioOut extends ShadowAudioTrack {
    private static final Object LOCK = new Object();
    private static long chunks;
    private static int peak;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int p = 0;
        for (int i = offset; i < offset + size; i++) p = Math.max(p, Math.abs(data[i]));
        synchronized (LOCK) {
            peak = Math.max(peak, p);
            chunks++;
            LOCK.notifyAll();
        }
        try { Thread.sleep(size * 1000L / 44100); } catch (InterruptedException ignored) {}
        return size;
    }

    /** The loudest sample in the next n chunks the engine writes. */
    static int peakOfNext(int n) throws InterruptedException {
        synchronized (LOCK) {
            peak = 0;
            long until = chunks + n, deadline = System.currentTimeMillis() + 20000;
            while (chunks < until) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("the engine writes no sound");
                LOCK.wait(50);
            }
            return peak;
        }
    }
}
