/*
 * Collects timestamped note-on and note-off events while recording, and saves and loads them as
 * JSON files in an app-private "recordings" folder. It can also replay a list of events on a
 * background thread. Times are uptime milliseconds measured from startRecording, so only relative
 * timing is kept. save and list share one format, where each event is the array [t, midi, on as 1
 * or 0, velocity × 1000]. Player calls the sink at each event's offset from the start of playback,
 * then calls onDone whether it finished or was stopped.
 */
package dev.pages.shalvit_piano.twa;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records piano note actions with timestamps, so they can be replayed
 * and saved as JSON "songs" on the device.
 */
public final class Recorder {

    /** One action: note-on/off with time since start and velocity. */
    public static final class Event {
        /**
         * Offsets are non-decreasing in capture order. durationOf takes the largest one.
         */
        public long t;        // ms since recording start
        public int midi;
        public boolean on;
        public float vel;     // 0..1 (only meaningful for note-on)
        public Event(long t, int midi, boolean on, float vel) {
            this.t = t; this.midi = midi; this.on = on; this.vel = vel;
        }
    }

    /** A saved/loaded song. */
    public static final class Song {
        public String name;
        public long created;       // epoch millis
        public List<Event> events;
        public long durationMs;
        public File file;
    }

    /**
     * Null while not recording. startRecording replaces any earlier list.
     */
    private List<Event> cur;
    private long startT;
    private boolean recording;

    public void startRecording() {
        cur = new ArrayList<>();
        // Uptime does not jump when the wall clock is changed, so offsets stay consistent.
        startT = SystemClock.uptimeMillis();
        recording = true;
    }

    public boolean isRecording() { return recording; }

    /** Capture an action that just happened (ignored when not recording). */
    public void capture(boolean on, int midi, float vel) {
        if (!recording || cur == null) return;
        cur.add(new Event(SystemClock.uptimeMillis() - startT, midi, on, vel));
    }

    /** Stop and return the recorded events (may be empty). */
    public List<Event> stopRecording() {
        // Returns the events in capture order, or a new empty list if recording was never started.
        recording = false;
        List<Event> out = cur;
        cur = null;
        return out != null ? out : new ArrayList<Event>();
    }

    // ── Persistence (JSON files in app storage) ──
    private static File dir(Context ctx) {
        // The folder is created on first use.
        File d = new File(ctx.getFilesDir(), "recordings");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static void save(Context ctx, String name, List<Event> events) throws Exception {
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("created", System.currentTimeMillis());
        JSONArray arr = new JSONArray();
        for (Event e : events) {
            JSONArray a = new JSONArray();
            a.put(e.t);
            a.put(e.midi);
            a.put(e.on ? 1 : 0);
            // Velocity is stored as integer thousandths. For example, 0.6075 rounds to 608 and
            // reads back as 0.608.
            a.put(Math.round(e.vel * 1000));
            arr.put(a);
        }
        o.put("events", arr);
        // Only letters, digits, spaces, underscores and hyphens are kept for the file name, so
        // "Für Elise!" becomes "Fr Elise". An empty result becomes "Song". The millisecond prefix
        // keeps file names distinct.
        String safe = name.replaceAll("[^a-zA-Z0-9 _-]", "").trim();
        if (safe.isEmpty()) safe = "Song";
        File f = new File(dir(ctx), System.currentTimeMillis() + "-" + safe + ".json");
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(o.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // A failed write leaves no partial file behind.
            f.delete();
            throw e;
        }
    }

    public static List<Song> list(Context ctx) {
        List<Song> out = new ArrayList<>();
        File[] files = dir(ctx).listFiles();
        if (files == null) return out;
        for (File f : files) {
            try {
                // Reads each whole file into memory. A read may return fewer bytes than asked for,
                // so the loop continues until the buffer is full or the stream ends.
                byte[] buf = new byte[(int) f.length()];
                try (FileInputStream fis = new FileInputStream(f)) {
                    int off = 0, r;
                    while (off < buf.length && (r = fis.read(buf, off, buf.length - off)) > 0) off += r;
                }
                JSONObject o = new JSONObject(new String(buf, "UTF-8"));
                Song s = new Song();
                // A missing name defaults to "Song", and a missing creation time falls back to the
                // file's modification time. A file with no "events" array throws and is skipped.
                s.name = o.optString("name", "Song");
                s.created = o.optLong("created", f.lastModified());
                s.file = f;
                List<Event> evs = new ArrayList<>();
                JSONArray arr = o.getJSONArray("events");
                for (int i = 0; i < arr.length(); i++) {
                    JSONArray a = arr.getJSONArray(i);
                    evs.add(new Event(a.getLong(0), a.getInt(1), a.getInt(2) == 1, a.getInt(3) / 1000f));
                }
                s.events = evs;
                s.durationMs = durationOf(evs);
                out.add(s);
            } catch (Exception ignored) {
                // skip corrupt files
            }
        }
        // Orders the songs newest first by creation time.
        Collections.sort(out, new Comparator<Song>() {
            public int compare(Song a, Song b) { return Long.compare(b.created, a.created); }
        });
        return out;
    }

    public static void delete(Song s) {
        if (s != null && s.file != null) s.file.delete();
    }

    public static long durationOf(List<Event> evs) {
        // Largest event offset, or 0 for an empty list.
        long d = 0;
        for (Event e : evs) if (e.t > d) d = e.t;
        return d;
    }

    /** Replays a song's events back through a sink at original timing. */
    public static final class Player {
        public interface Sink {
            void noteOn(int midi, float vel);
            void noteOff(int midi);
            void onDone();
        }
        private Thread th;
        private volatile boolean stopFlag;

        public boolean isPlaying() { return th != null && th.isAlive(); }

        /**
         * Stops any current playback first. Events are played in list order, and any event whose
         * time has already passed fires at once.
         */
        public void play(final List<Event> events, final Sink sink) {
            stop();
            stopFlag = false;
            th = new Thread(new Runnable() {
                @Override public void run() {
                    long base = SystemClock.uptimeMillis();
                    for (Event e : events) {
                        if (stopFlag) break;
                        long wait = (base + e.t) - SystemClock.uptimeMillis();
                        while (wait > 0 && !stopFlag) {
                            // Sleeps in steps of at most 40 ms, so a stop request takes effect
                            // within about one step. The sink is called on this player thread.
                            SystemClock.sleep(Math.min(wait, 40));
                            wait = (base + e.t) - SystemClock.uptimeMillis();
                        }
                        if (stopFlag) break;
                        if (e.on) sink.noteOn(e.midi, e.vel); else sink.noteOff(e.midi);
                    }
                    sink.onDone();
                }
            }, "piano-player");
            th.start();
        }

        /**
         * Sets the flag, waits up to 200 ms for the thread to exit, then drops the reference
         * either way. The thread still calls onDone on its way out.
         */
        public void stop() {
            stopFlag = true;
            if (th != null) { try { th.join(200); } catch (InterruptedException ignored) {} th = null; }
        }
    }
}
