package dev.pages.shalvit_piano.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Mini keyboard strip for the main PianoView. Renders the full key range
 * from MIDI 36 as white/black keys, with a viewport rectangle (the
 * {@link #windowStart}..{@link #windowStart}+{@link #windowCount}
 * slice the PianoView is currently displaying).
 *
 * The user can TAP the strip to jump the viewport center to that key; the host
 * activity wires this through {@link #setListener(Listener)}.
 */
public final class MiniKeyboardView extends View {

    private static final int DEEP     = 0xFF0B1730;
    private static final int GOLD     = 0xFFD4AF37;

    public interface Listener { void onJump(int keyIndex); }

    private int windowStart;            // white-key index of leftmost visible key
    private int windowCount;            // white keys the PianoView can show
    private Listener listener;
    private final Set<Integer> lit = new HashSet<>();

    private final Paint whitePaint = new Paint();
    private final Paint blackPaint = new Paint();
    private final Paint litPaint   = new Paint();
    private final Paint windowFill = new Paint();
    private final Paint windowEdge = new Paint();
    private final RectF tmp = new RectF();

    public MiniKeyboardView(Context c) {
        super(c);
        whitePaint.setColor(0xFFEFE6CF);
        blackPaint.setColor(DEEP);
        litPaint.setColor(GOLD);
        windowFill.setColor(0x33D4AF37);
        windowEdge.setColor(GOLD); windowEdge.setStyle(Paint.Style.STROKE); windowEdge.setStrokeWidth(2.5f);
        setBackgroundColor(DEEP);
    }

    public void setListener(Listener l) { listener = l; }

    public void setWindow(int wStart, int wCount) { windowStart = wStart; windowCount = wCount; invalidate(); }
    public void setLit(int midi, boolean on) { if (on) lit.add(midi); else lit.remove(midi); postInvalidate(); }
    public void clearLit() { lit.clear(); postInvalidate(); }

    private float whiteW() { return (float) getWidth() / PianoView.totalWhites(); }

    @Override protected void onDraw(Canvas c) {
        int W = getWidth(), H = getHeight();
        if (W == 0) return;
        float ww = whiteW();
        int total = PianoView.totalWhites();
        // White keys
        for (int i = 0; i < total; i++) {
            int midi = whiteAt(i);
            tmp.set(i * ww, 0, (i + 1) * ww, H);
            c.drawRect(tmp, lit.contains(midi) ? litPaint : whitePaint);
        }
        // Black keys (per octave)
        float bw = ww * 0.62f, bh = H * 0.62f;
        for (int i = 0; i < total - 1; i++) {
            int midi = whiteAt(i);
            int pc = midi % 12;
            boolean has = pc == 0 || pc == 2 || pc == 5 || pc == 7 || pc == 9;
            if (!has) continue;
            float cx = (i + 1) * ww;
            tmp.set(cx - bw / 2f, 0, cx + bw / 2f, bh);
            c.drawRect(tmp, lit.contains(midi + 1) ? litPaint : blackPaint);
        }
        // Viewport rect.
        float vx0 = windowStart * ww;
        float vx1 = (windowStart + windowCount) * ww;
        tmp.set(vx0, 1, vx1, H - 1);
        c.drawRect(tmp, windowFill);
        c.drawRect(tmp, windowEdge);
    }

    /** Nth white key from MIDI 36 (C2). */
    private static int whiteAt(int n) {
        int count = 0, midi = PianoView.MIN_MIDI;
        while (true) {
            int pc = midi % 12;
            if (pc == 0 || pc == 2 || pc == 4 || pc == 5 || pc == 7 || pc == 9 || pc == 11) {
                if (count == n) return midi;
                count++;
            }
            midi++;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float ww = whiteW();
            if (ww > 0 && listener != null) {
                int idx = (int) (e.getX() / ww);
                // From the strip's center we want to map to a window-start that
                // CENTERS the viewport on that key.
                listener.onJump(idx - windowCount / 2);
            }
            return true;
        }
        return true;
    }
}
