package dev.pages.shalvit_piano.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Falling-notes lane. Each note is a rounded bar that falls through the view
 * height over {@link #leadMs}, so a note that starts at song time T reaches
 * the bottom edge (the keyboard) at T.
 *
 * Notes are loaded from a finished recording.
 */
public final class FallingNotesView extends View {

    // Colors.
    private static final int DEEP     = 0xFF0B1730;
    private static final int GOLD     = 0xFFD4AF37;
    private static final int SOFT_GOLD= 0xFFF3D98B;
    private static final int CLAY     = 0xFFC05A4E;

    public static final int PENDING = 0, HIT = 1, MISSED = 2;

    /** One falling bar. */
    public static final class FallingNote {
        public final int midi;
        public final long startMs;   // t when the key would go down
        public final long endMs;     // t when the key would come up
        public int state = PENDING;
        FallingNote(int midi, long s, long e) { this.midi = midi; this.startMs = s; this.endMs = e; }
    }

    private final List<FallingNote> notes = new ArrayList<>();
    private PianoView keyboard;
    private long leadMs = 2400;          // time it takes a falling note to traverse the lane
    private long songStartWall;          // wall-clock when the song's t=0 begins

    private final Paint pendingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hitPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint missedPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint    = new Paint();
    private final RectF tmp = new RectF();

    public FallingNotesView(Context c) {
        super(c);
        setBackgroundColor(DEEP);
        pendingPaint.setColor(0xCCF3D98B);
        hitPaint.setColor(GOLD);
        missedPaint.setColor(CLAY);
        linePaint.setColor(GOLD); linePaint.setStrokeWidth(2.5f);
    }

    public void bind(PianoView kb) { keyboard = kb; }

    /** Build the falling-note set from a finished take. */
    public void load(List<Recorder.Event> events) {
        notes.clear();
        Map<Integer, Long> open = new HashMap<>();
        for (Recorder.Event e : events) {
            if (e.on) open.put(e.midi, e.t);
            else {
                Long s = open.remove(e.midi);
                if (s != null) notes.add(new FallingNote(e.midi, s, e.t));
            }
        }
        // Keys never released get a default 400 ms length.
        for (Map.Entry<Integer, Long> en : open.entrySet())
            notes.add(new FallingNote(en.getKey(), en.getValue(), en.getValue() + 400));
        Collections.sort(notes, new Comparator<FallingNote>() {
            @Override public int compare(FallingNote a, FallingNote b) { return Long.compare(a.startMs, b.startMs); }
        });
    }

    public List<FallingNote> notes() { return notes; }

    /** Mark the wall-clock time corresponding to song time {@code t=0}. */
    public void startClock() { songStartWall = SystemClock.uptimeMillis(); }
    public long now() { return SystemClock.uptimeMillis() - songStartWall; }
    public long leadMs() { return leadMs; }

    @Override protected void onDraw(Canvas c) {
        int W = getWidth(), H = getHeight();
        if (W == 0 || keyboard == null) return;
        long now = now();
        // Faint key columns
        linePaint.setAlpha(36);
        for (FallingNote n : notes) {
            float kx = keyboard.keyLeftX(n.midi);
            if (kx < 0) continue;
            c.drawLine(kx, 0, kx, H, linePaint);
        }
        linePaint.setAlpha(255);
        // Note bars
        for (FallingNote n : notes) {
            // Visibility window: from (start - lead) to (end + 350ms).
            if (n.endMs < now - 350) continue;
            if (n.startMs - leadMs > now) continue;
            float x0 = keyboard.keyLeftX(n.midi);
            float x1 = keyboard.keyRightX(n.midi);
            if (x0 < 0 || x1 < 0) continue;
            float yStart = H - (n.startMs - now) * (float) H / leadMs;
            float yEnd   = yStart - (n.endMs - n.startMs) * (float) H / leadMs;
            Paint p = n.state == HIT ? hitPaint : n.state == MISSED ? missedPaint : pendingPaint;
            float inset = PianoView.isBlack(n.midi) ? 1.5f : 2.5f;
            tmp.set(x0 + inset, yEnd, x1 - inset, yStart);
            c.drawRoundRect(tmp, 5f, 5f, p);
        }
        // Hit line at bottom.
        c.drawLine(0, H - 1.5f, W, H - 1.5f, linePaint);
    }
}
