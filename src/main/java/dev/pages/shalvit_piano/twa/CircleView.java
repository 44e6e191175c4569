/*
 * Draws a ring of twelve wedges clockwise from the top and maps taps back to a wedge. The wedge at
 * position i is labelled with the name at Theory.FIFTHS[i] on the outside and with the name nine
 * steps on, plus "m", inside it. selected is the shared state: onTouchEvent and setSelected write
 * it, and onDraw reads it to fill that wedge gold and name it in the hub. The radius, the hub
 * fraction and the 30° wedges offset by 15° appear in both onDraw and onTouchEvent, so a change to
 * one must be matched in the other.
 */
package dev.pages.shalvit_piano.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * The Circle of Fifths: twelve keys in a ring, each wedge the key a fifth
 * around from the last, with its relative minor just inside it.
 *
 * Tapping a wedge selects that key; the selected wedge is drawn gold and its
 * name is shown in the hub.
 */
public final class CircleView extends View {

    /**
     * pos is the ring position 0 to 11, counted clockwise from the top; Theory.FIFTHS[pos] maps it
     * to a name index.
     */
    public interface Listener { void onKeyChosen(int pos); }

    private static final int DEEP     = 0xFF0B1730;
    private static final int PANEL    = 0xFF172554;
    private static final int GOLD     = 0xFFD4AF37;
    private static final int NAVY     = 0xFF14264C;

    private Listener listener;
    /**
     * A ring position, not a name index; 0 is the top wedge.
     */
    private int selected = 0;

    private final Paint wedgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint minorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so onDraw allocates no objects per frame.
     */
    private final RectF oval = new RectF();
    private final Path wedge = new Path();

    public CircleView(Context c) {
        super(c);
        wedgePaint.setColor(PANEL);
        goldPaint.setColor(GOLD);
        strokePaint.setColor(GOLD);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.6f);
        namePaint.setTextAlign(Paint.Align.CENTER);
        namePaint.setTypeface(Typeface.DEFAULT_BOLD);
        minorPaint.setTextAlign(Paint.Align.CENTER);
        hubPaint.setColor(DEEP);
        setBackgroundColor(DEEP);
    }

    public void setListener(Listener l) { this.listener = l; }

    /**
     * Nothing range-checks pos, and onDraw indexes Theory.FIFTHS with it, so keep it within 0..11
     * as onTouchEvent does. Unlike a tap, this does not call the listener.
     */
    public void setSelected(int pos) { this.selected = pos; invalidate(); }
    public int getSelected() { return selected; }

    @Override protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        float cx = w / 2f, cy = h / 2f;
        // The 6 px inset keeps the outer stroke inside the view.
        float r = Math.min(w, h) / 2f - 6f;
        float inner = r * 0.30f;
        float dens = getResources().getDisplayMetrics().density;
        // Label sizes scale with the radius but are capped in dp, e.g. r = 300 px at density 2
        // gives min(48, 34) = 34 px for the names.
        namePaint.setTextSize(Math.min(r * 0.16f, 17f * dens));
        minorPaint.setTextSize(Math.min(r * 0.105f, 11.5f * dens));

        oval.set(cx - r, cy - r, cx + r, cy + r);
        for (int i = 0; i < 12; i++) {
            // Canvas angles run clockwise from 3 o'clock, so -90 is the top; subtracting 15
            // centers wedge 0 there, spanning -105 to -75.
            float start = -90f + i * 30f - 15f;
            wedge.reset();
            wedge.moveTo(cx, cy);
            wedge.arcTo(oval, start, 30f);
            wedge.close();
            boolean lit = i == selected;
            cv.drawPath(wedge, lit ? goldPaint : wedgePaint);
            cv.drawPath(wedge, strokePaint);

            // The wedge's midline, where both labels are placed, at 0.80 r and 0.565 r from the
            // center.
            double mid = Math.toRadians(start + 15f);
            float nx = cx + (float) Math.cos(mid) * r * 0.80f;
            float ny = cy + (float) Math.sin(mid) * r * 0.80f;
            int pc = Theory.FIFTHS[i];
            namePaint.setColor(lit ? NAVY : 0xFFFFFFFF);
            // Adding 0.35 of the text size to y lowers the baseline so the text sits roughly
            // centered on the point.
            cv.drawText(Theory.FLAT_NAMES[pc], nx, ny + namePaint.getTextSize() * 0.35f, namePaint);
            float mx = cx + (float) Math.cos(mid) * r * 0.565f;
            float my = cy + (float) Math.sin(mid) * r * 0.565f;
            minorPaint.setColor(lit ? NAVY : GOLD);
            // The mod wraps the index, e.g. pc 3 gives 0 and pc 0 gives 9.
            cv.drawText(Theory.FLAT_NAMES[(pc + 9) % 12] + "m", mx, my + minorPaint.getTextSize() * 0.35f, minorPaint);
        }
        // The hub is drawn after the wedges so it covers their points at the center.
        cv.drawCircle(cx, cy, inner, hubPaint);
        cv.drawCircle(cx, cy, inner, strokePaint);
        namePaint.setColor(GOLD);
        cv.drawText(Theory.FLAT_NAMES[Theory.FIFTHS[selected]], cx, cy + namePaint.getTextSize() * 0.35f, namePaint);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // A tap is read on the way down; taps on the hub or outside the ring are ignored.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        double dx = e.getX() - cx, dy = e.getY() - cy;
        double d = Math.hypot(dx, dy);
        float r = Math.min(getWidth(), getHeight()) / 2f - 6f;
        // Uses the same radius and 0.30 hub fraction as onDraw, so taps on the hub or in the
        // corners outside the ring do nothing.
        if (d < r * 0.30f || d > r) return true;
        double ang = Math.toDegrees(Math.atan2(dy, dx));
        // atan2 gives -180..180 with 0 at the right and positive angles downward. Adding 90 puts
        // the top at 0, and adding 360 before the mod keeps the result non-negative.
        ang = (ang + 90.0 + 360.0) % 360.0;
        // The +15 lines up with the wedge edges: a tap straight right gives ang 90, 105 / 30 =
        // 3.5, position 3; a tap at 350 gives 365 / 30 = 12, which wraps to 0.
        int pos = (int) ((ang + 15.0) / 30.0) % 12;
        selected = pos;
        invalidate();
        // The listener runs after the new selection is stored, so getSelected already returns pos.
        if (listener != null) listener.onKeyChosen(pos);
        return true;
    }
}
