/*
 * Plays clicks from a dedicated thread. start launches a loop that clicks, notifies the listener,
 * then sleeps until the next beat; stop clears running and waits briefly for the thread to end.
 * Because bpm is re-read on every beat, tempo changes take effect from the next beat.
 */
package dev.pages.shalvit_piano.twa;

import android.os.SystemClock;

/**
 * Metronome - plays a click on every beat (accented on every fourth beat,
 * starting with the first) and notifies an optional beat listener.
 */
public final class Metronome {
    private final PianoEngine engine;
    private volatile boolean running;
    private Thread th;
    private volatile int bpm = 96;
    public interface BeatListener { void onBeat(int beat); }
    private volatile BeatListener beatListener;
    public void setBeatListener(BeatListener b) { beatListener = b; }

    public Metronome(PianoEngine e) { this.engine = e; }
    public int getBpm() { return bpm; }
    /**
     * Clamped to 40–208, so the period stays between about 288 and 1500 ms.
     */
    public void setBpm(int b) { bpm = Math.max(40, Math.min(208, b)); }
    public boolean isRunning() { return running; }

    public void start() {
        if (running) return;
        running = true;
        th = new Thread(new Runnable() { public void run() {
            long next = SystemClock.uptimeMillis();
            // The beat counter restarts at 0 on each start, so the first click is always accented.
            int beat = 0;
            while (running) {
                engine.playClick(beat % 4 == 0);
                BeatListener bl = beatListener;
                if (bl != null) bl.onBeat(beat);
                beat++;
                // At 96 bpm, 60000 / 96 gives 625 ms. Adding the period to next, rather than to
                // the current time, keeps drift from building up.
                long period = 60000L / bpm;
                next += period;
                long wait = next - SystemClock.uptimeMillis();
                // Sleeping in slices of at most 30 ms lets stop() take effect quickly.
                while (wait > 0 && running) { SystemClock.sleep(Math.min(wait, 30)); wait = next - SystemClock.uptimeMillis(); }
                // Resync when more than one beat behind.
                if (SystemClock.uptimeMillis() - next > 60000L / bpm) next = SystemClock.uptimeMillis();
            }
        }}, "piano-metronome"); th.start();
    }

    /**
     * The join is capped at 200 ms, so stop() returns even if the thread has not finished.
     */
    public void stop() { running = false; if (th != null) { try { th.join(200); } catch (InterruptedException ignored) {} th = null; } }
}
