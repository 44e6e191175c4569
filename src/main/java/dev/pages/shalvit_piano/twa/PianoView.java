/*
 * Draws a one-row piano keyboard for a window of consecutive white keys inside MIDI 36..96 and
 * turns touches into note-on and note-off calls on a Listener. The window is set by baseMidi and
 * whitesVisible. rebuildKeys turns these into whiteMidis and blackAfter, and onSizeChanged turns
 * the view size into key widths. onDraw, hitTest, keyLeftX and isVisible all read those arrays, so
 * any change of base or width must rebuild them before the next draw or touch. Fingers light keys
 * through touchLit and playback lights them through playLit, and a key in either set is drawn
 * gold.
 */
package dev.pages.shalvit_piano.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Touch piano keyboard. Supports multi-touch (each finger = one note, slide to glissando).
 * Draws with a 3D look: white keys with a gradient and front lip, black keys with
 * gradient + bevel + a drop shadow on the keys below. Range is 36..96 (C2..C7).
 * A subset of keys can be highlighted with a dot for scales/chords; pressed and
 * played notes are drawn in gold.
 */
public final class PianoView extends View {

    /**
     * Touch callbacks. Velocity comes from velocityOf and lies in 0.2..1. onHeldChanged is called
     * after touch notes are added or released, and also on a full release even when nothing was
     * held.
     */
    public interface Listener {
        void onNoteOn(int midi, float velocity);
        void onNoteOff(int midi);
        void onHeldChanged();
    }

    public static final int MIN_MIDI = 36;   // C2
    public static final int MAX_MIDI = 96;   // C7
    public static final String[] NAMES = Theory.NAMES;

    private Listener listener;

    /**
     * Lowest visible white key. setBaseIndex only assigns values taken from ALL_WHITES, so the
     * base is always a white key.
     */
    private int baseMidi = 57;
    /**
     * Number of white keys across the view. setWhitesVisible keeps it within 10..26, and the
     * default 15 is assigned directly.
     */
    private int whitesVisible = 15;
    private boolean labels = true;

    /**
     * MIDI number of each visible white key, from left to right.
     */
    private int[] whiteMidis = new int[0];
    /**
     * blackAfter[i] is true when a black key, whiteMidis[i] + 1, sits on the boundary between
     * white keys i and i + 1.
     */
    private boolean[] blackAfter = new boolean[0];
    /**
     * Pixel sizes that stay zero until the first onSizeChanged. isVisible treats a zero white
     * width as "not laid out yet".
     */
    private float whiteW, blackW, blackH;
    private final RectF tmpRect = new RectF();

    /**
     * Pointer id mapped to the note that finger is sounding. Two fingers may hold the same note,
     * and that note ends only when the last of them lifts.
     */
    private final HashMap<Integer, Integer> pointers = new HashMap<>();
    /**
     * Distinct notes held by fingers. It drives lighting, and getHeldNotes returns a copy of it.
     */
    private final HashSet<Integer> touchLit = new HashSet<>();

    /** MIDI notes lit from playback. */
    private final HashSet<Integer> playLit = new HashSet<>();

    /**
     * Exact MIDI numbers to mark with a dot.
     */
    private final HashSet<Integer> highlightMidis = new HashSet<>();
    /**
     * Pitch classes (midi % 12) to mark in every octave. For example, 0 marks every key whose
     * number is a multiple of 12.
     */
    private final HashSet<Integer> highlightPcs = new HashSet<>();

    /**
     * Sorted MIDI numbers of every white key in 36..96: five octaves of 7 plus the top key 96,
     * which gives 36 entries. Scrolling counts positions in this list.
     */
    private static final List<Integer> ALL_WHITES = new ArrayList<>();
    static {
        for (int midi = MIN_MIDI; midi <= MAX_MIDI; midi++) {
            int pitch = midi % 12;
            // Pitch classes 0, 2, 4, 5, 7, 9 and 11 are the white keys.
            if (pitch == 0 || pitch == 2 || pitch == 4 || pitch == 5 || pitch == 7 || pitch == 9 || pitch == 11) {
                ALL_WHITES.add(midi);
            }
        }
    }

    // ── Keys ──
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whiteDownPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blackDownPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blackLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goldEdgePaint = new Paint();

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowSoftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final int DEEP = 0xff0b1730;
    private static final int NAVY = 0xff14264c;
    private static final int GOLD = 0xffd4af37;
    private static final int SOFT_GOLD = 0xfff3d98b;

    public PianoView(Context ctx) {
        super(ctx);
        // The colours are fixed here. The gradient shaders depend on the view height, so they are
        // attached in onSizeChanged. rebuildKeys runs now so that the arrays exist before the
        // first layout.
        shadowPaint.setColor(0x59000000);
        shadowSoftPaint.setColor(0x2b000000);
        bevelPaint.setColor(0x3dffffff);
        sidePaint.setColor(0x38000000);
        frontPaint.setColor(0x4d000000);
        lipPaint.setColor(0x1f14264c);
        linePaint.setColor(0x5514264c);
        linePaint.setStrokeWidth(1f);
        goldEdgePaint.setColor(GOLD);
        dotPaint.setColor(GOLD);
        labelPaint.setColor(NAVY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        blackLabelPaint.setColor(SOFT_GOLD);
        blackLabelPaint.setTextAlign(Paint.Align.CENTER);
        rebuildKeys();
    }

    public void setListener(Listener l) { listener = l; }
    public static String nameOf(int midi) { return Theory.nameOf(midi); }
    /**
     * Pitch classes 1, 3, 6, 8 and 10 are black. A negative number gives a negative remainder
     * under %, so it counts as not black.
     */
    public static boolean isBlack(int midi) {
        int p = midi % 12;
        return p == 1 || p == 3 || p == 6 || p == 8 || p == 10;
    }

    // ── Range / state ──
    public int getBaseMidi() { return baseMidi; }
    public int getWhitesVisible() { return whitesVisible; }
    /**
     * Highest visible white key. A black key to its right is not drawn, so it never counts here.
     */
    public int getTopMidi() { return whiteMidis.length == 0 ? baseMidi : whiteMidis[whiteMidis.length - 1]; }
    public String rangeLabel() { return nameOf(baseMidi) + " – " + nameOf(getTopMidi()); }

    /** Notes currently held by the user's fingers. */
    public Set<Integer> getHeldNotes() { return new HashSet<>(touchLit); }

    /**
     * Position of baseMidi in ALL_WHITES, or 0 if it is not found.
     */
    private int baseIndex() {
        int bi = ALL_WHITES.indexOf(baseMidi);
        return bi < 0 ? 0 : bi;
    }

    /**
     * Clamps the index to 0..size - whitesVisible so the window never runs past 96. For example,
     * with 15 whites the maximum is 36 - 15 = 21, which is MIDI 72, and that window ends exactly
     * at 96. An unchanged base returns early. Otherwise held notes are released, because the
     * finger may no longer be over the key it started on.
     */
    private void setBaseIndex(int bi) {
        int max = ALL_WHITES.size() - whitesVisible;
        if (bi < 0) bi = 0;
        if (bi > max) bi = max;
        int newBase = ALL_WHITES.get(bi);
        if (newBase == baseMidi) return;
        baseMidi = newBase;
        releaseAllPointers();
        rebuildKeys();
        invalidate();
    }

    /** Shift the visible range by whole octaves; returns whether it moved. */
    public boolean shiftOctave(int octaves) {
        // One octave is 7 white keys. The return value compares the index before and after, so a
        // shift that is fully clamped at either end returns false, while a partly clamped shift
        // still returns true.
        int bi = baseIndex();
        setBaseIndex(bi + 7 * octaves); // 7 whites per 12 semitones
        return baseIndex() != bi;
    }

    /** Jump to a range roughly centered on the given MIDI note. */
    public void jumpTo(int centerMidi) {
        // Finds the last white key at or below centerMidi, or index 0 when centerMidi is below 36.
        // It then starts half a width lower. For example, 60 is index 14, and with 15 whites the
        // base becomes index 7 (MIDI 48), which puts 60 in the eighth of the 15 slots.
        int best = 0;
        for (int i = 0; i < ALL_WHITES.size(); i++) {
            if (ALL_WHITES.get(i) <= centerMidi) best = i;
        }
        setBaseIndex(best - whitesVisible / 2);
    }

    public void jumpToWhiteIndex(int bi) { setBaseIndex(bi); }
    public int baseWhiteIndex() { return baseIndex(); }
    public static int totalWhites() { return ALL_WHITES.size(); }

    public void setWhitesVisible(int n) {
        // Both bounds fit inside the 36 entries of ALL_WHITES, so the maximum base index in
        // setBaseIndex stays at least 10.
        if (n < 10) n = 10;
        if (n > 26) n = 26;
        if (n == whitesVisible) return;
        whitesVisible = n;
        // Re-clamps the base for the new width. This returns early when the base is unchanged, so
        // the keys are rebuilt explicitly below, and the key sizes are worked out again for the
        // new count, as a size change would.
        setBaseIndex(baseIndex());
        rebuildKeys();
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    public void setLabels(boolean on) { labels = on; invalidate(); }
    public boolean getLabels() { return labels; }

    /** Light/unlight keys from playback. */
    public void setLit(int midi, boolean on) {
        // Uses postInvalidate, which Android allows from any thread, while the other setters call
        // invalidate.
        if (on) playLit.add(midi); else playLit.remove(midi);
        postInvalidate();
    }
    public void clearLit() {
        playLit.clear();
        postInvalidate();
    }

    /** Highlight keys for scales/chords (exact MIDIs and/or pitch classes). */
    public void setHighlightMidis(Set<Integer> midis) {
        highlightMidis.clear();
        if (midis != null) highlightMidis.addAll(midis);
        invalidate();
    }
    public void setHighlightPcs(Set<Integer> pcs) {
        highlightPcs.clear();
        if (pcs != null) highlightPcs.addAll(pcs);
        invalidate();
    }
    public void clearHighlights() {
        highlightMidis.clear();
        highlightPcs.clear();
        invalidate();
    }

    private boolean isHighlighted(int midi) {
        // A key is marked if it matches either an exact MIDI number or its pitch class.
        return highlightMidis.contains(midi) || highlightPcs.contains(midi % 12);
    }

    private boolean isLit(int midi) { return touchLit.contains(midi) || playLit.contains(midi); }

    public boolean isVisible(int midi) {
        // Returns false before the first size pass, when the key widths are still zero.
        if (whiteW <= 0) return false;
        if (isBlack(midi)) {
            // Every black key sits one semitone above a white key. It counts as visible only when
            // that white key is on screen and is not the last one, because onDraw skips the black
            // key after the last white.
            int idx = windowIndexOf(midi - 1);
            return idx >= 0 && idx < whitesVisible - 1;
        }
        return windowIndexOf(midi) >= 0;
    }

    private int windowIndexOf(int midi) {
        for (int i = 0; i < whiteMidis.length; i++) if (whiteMidis[i] == midi) return i;
        return -1;
    }

    public float keyLeftX(int midi) {
        // Returns -1 for a key that is not visible.
        if (!isVisible(midi)) return -1f;
        if (isBlack(midi)) {
            int idx = windowIndexOf(midi - 1);
            // Centres the black key on the right edge of the white key below it. For example, with
            // whiteW 60, blackW 37.2 and idx 2, this gives 180 - 18.6 = 161.4.
            return (idx + 1) * whiteW - blackW / 2f;
        }
        return windowIndexOf(midi) * whiteW;
    }

    public float keyRightX(int midi) {
        float l = keyLeftX(midi);
        if (l < 0) return -1f;
        // Returns -1 when keyLeftX does too; otherwise it adds the width of that kind of key.
        return l + (isBlack(midi) ? blackW : whiteW);
    }

    private void rebuildKeys() {
        whiteMidis = new int[whitesVisible];
        blackAfter = new boolean[whitesVisible];
        // Walks up from the base. The step is one semitone after pitch classes 4 and 11, where no
        // black key follows, and two semitones otherwise.
        int midi = baseMidi;
        for (int i = 0; i < whitesVisible; i++) {
            whiteMidis[i] = midi;
            int p = midi % 12;
            // A black key follows pitch classes 0, 2, 5, 7 and 9.
            blackAfter[i] = (p == 0 || p == 2 || p == 5 || p == 7 || p == 9);
            midi += (p == 4 || p == 11) ? 1 : 2;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Divides the width evenly among the white keys. Black keys are 62% of a white key's width
        // and 62% of the view's height.
        whiteW = w / (float) whitesVisible;
        blackW = whiteW * 0.62f;
        blackH = h * 0.62f;
        whitePaint.setShader(new LinearGradient(0, 0, 0, h, 0xffffffff, 0xffefe6cf, Shader.TileMode.CLAMP));
        whiteDownPaint.setShader(new LinearGradient(0, 0, 0, h, SOFT_GOLD, GOLD, Shader.TileMode.CLAMP));
        blackPaint.setShader(new LinearGradient(0, 0, 0, blackH, 0xff27335e, DEEP, Shader.TileMode.CLAMP));
        blackDownPaint.setShader(new LinearGradient(0, 0, 0, blackH, SOFT_GOLD, GOLD, Shader.TileMode.CLAMP));
        float d = getResources().getDisplayMetrics().density;
        // Label sizes follow the key width but are capped at 16 dp for white keys and 11 dp for
        // black keys, scaled by the display density.
        labelPaint.setTextSize(Math.min(whiteW * 0.34f, 16f * d));
        blackLabelPaint.setTextSize(Math.min(blackW * 0.30f, 11f * d));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws in layers: white keys first, then shadows on them, then black keys on top, so the
        // black keys overlap the white ones.
        int w = getWidth(), h = getHeight();
        float dotR = Math.min(whiteW * 0.16f, h * 0.045f);
        float lipH = h * 0.035f;
        // The lip is 3.5% of the height, but never less than 3 px.
        if (lipH < 3f) lipH = 3f;

        for (int i = 0; i < whitesVisible; i++) {
            float x = i * whiteW;
            tmpRect.set(x, 0, x + whiteW, h);
            canvas.drawRect(tmpRect, isLit(whiteMidis[i]) ? whiteDownPaint : whitePaint);
            // Each key draws only its left edge, so the far-right border is added after the loop.
            canvas.drawLine(x, 0, x, h, linePaint);
            tmpRect.set(x, h - lipH, x + whiteW, h);
            canvas.drawRect(tmpRect, lipPaint);
            canvas.drawLine(x, h - lipH, x + whiteW, h - lipH, linePaint);
            if (labels) {
                // Keys with pitch class 0 get a bold label.
                boolean c = whiteMidis[i] % 12 == 0;
                labelPaint.setTypeface(c ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                canvas.drawText(nameOf(whiteMidis[i]), x + whiteW / 2f,
                        h - lipH - labelPaint.getTextSize() * 0.35f, labelPaint);
            }
            // The dot is hidden on a lit key, where the gold fill already marks it.
            if (isHighlighted(whiteMidis[i]) && !isLit(whiteMidis[i])) {
                canvas.drawCircle(x + whiteW / 2f, h * 0.66f, dotR, dotPaint);
            }
        }
        float edge = w - 1f;
        canvas.drawLine(edge, 0, edge, h, linePaint);

        // Soft dark offset ("shadow") on the white keys behind each black key —
        // this is what makes the black keys look like they're above the surface.
        float shx = Math.max(2f, blackW * 0.07f), shy = Math.max(3f, blackH * 0.045f);
        // A lit black key casts no shadow. Each shadow is two offset rectangles: a fainter one at
        // 1.8 times the offset, under a darker one.
        for (int i = 0; i < whitesVisible - 1; i++) {
            if (!blackAfter[i]) continue;
            if (isLit(whiteMidis[i] + 1)) continue;
            float cx = (i + 1) * whiteW;
            tmpRect.set(cx - blackW / 2f + shx * 1.8f, shy * 1.8f,
                    cx + blackW / 2f + shx * 1.8f, blackH + shy * 1.8f);
            canvas.drawRect(tmpRect, shadowSoftPaint);
            tmpRect.set(cx - blackW / 2f + shx, shy, cx + blackW / 2f + shx, blackH + shy);
            canvas.drawRect(tmpRect, shadowPaint);
        }

        // Height of the darker front band on black keys, which is 20% of the black key height.
        float frontH = blackH * 0.20f;
        for (int i = 0; i < whitesVisible - 1; i++) {
            if (!blackAfter[i]) continue;
            int midi = whiteMidis[i] + 1;
            float cx = (i + 1) * whiteW;
            tmpRect.set(cx - blackW / 2f, 0, cx + blackW / 2f, blackH);
            boolean lit = isLit(midi);
            canvas.drawRect(tmpRect, lit ? blackDownPaint : blackPaint);
            // A lit black key shows only its gold body and skips all depth shading.
            if (!lit) {
                // right-side shading + top bevel + front lip (the 3D depth cue)
                tmpRect.set(cx + blackW * 0.30f, 0, cx + blackW / 2f, blackH);
                canvas.drawRect(tmpRect, sidePaint);
                tmpRect.set(cx - blackW / 2f, 0, cx + blackW / 2f, Math.max(2f, blackH * 0.035f));
                canvas.drawRect(tmpRect, bevelPaint);
                tmpRect.set(cx - blackW / 2f, blackH - frontH, cx + blackW / 2f, blackH);
                canvas.drawRect(tmpRect, frontPaint);
                canvas.drawRect(cx - blackW / 2f, blackH - 3f, cx + blackW / 2f, blackH, goldEdgePaint);
            }
            if (labels) {
                // NAMES is indexed by pitch class here.
                canvas.drawText(NAMES[midi % 12], cx, blackH - frontH - blackLabelPaint.getTextSize() * 0.35f, blackLabelPaint);
            }
            if (isHighlighted(midi) && !lit) {
                canvas.drawCircle(cx, blackH - dotR * 1.5f, dotR * 0.8f, dotPaint);
            }
        }
    }

    // ── Touch ──
    private int hitTest(float x, float y) {
        // Returns -1 outside the view. Black keys are tested first within the top blackH band,
        // because there they overlap the white keys.
        if (x < 0 || x >= getWidth() || y < 0 || y > getHeight()) return -1;
        if (y <= blackH) {
            for (int i = 0; i < whitesVisible - 1; i++) {
                if (!blackAfter[i]) continue;
                float cx = (i + 1) * whiteW;
                if (x >= cx - blackW / 2f && x < cx + blackW / 2f) return whiteMidis[i] + 1;
            }
        }
        // Below the black band, or between black keys, the column decides the key. For example,
        // with whiteW 60, x = 150 gives column 2. The clamp covers rounding at the right edge.
        int col = (int) (x / whiteW);
        if (col < 0) col = 0;
        if (col >= whitesVisible) col = whitesVisible - 1;
        return whiteMidis[col];
    }

    private float velocityOf(MotionEvent ev, int idx, float y) {
        // Pressure strictly inside 0.02..0.98 maps to 0.35..1. Readings outside that range use a
        // fixed 0.85.
        float p = ev.getPressure(idx);
        float vel = (p > 0.02f && p < 0.98f) ? 0.35f + 0.65f * p : 0.85f;
        // Scales by 0.8 at the top of the key up to 1.0 at the bottom, then clamps to 0.2..1. For
        // example, pressure 0.5 gives 0.675, and at half height this becomes 0.6075.
        vel *= (0.80f + 0.20f * Math.min(1f, y / Math.max(1f, getHeight())));
        vel = Math.min(1f, Math.max(0.2f, vel));
        return vel;
    }

    private void pointerDown(int pid, float x, float y, MotionEvent ev, int idx) {
        int midi = hitTest(x, y);
        // A touch outside the view is not tracked, so its later moves and lifts are ignored.
        if (midi < 0) return;
        pointers.put(pid, midi);
        touchLit.add(midi);
        if (listener != null) {
            // Note-on is sent even if another finger already holds this note.
            listener.onNoteOn(midi, velocityOf(ev, idx, y));
            listener.onHeldChanged();
        }
        invalidate();
    }

    private void pointerUp(int pid) {
        Integer midi = pointers.remove(pid);
        if (midi == null) return;
        // Note-off is sent only when no other finger still holds the same note.
        if (!pointers.containsValue(midi)) {
            touchLit.remove(midi);
            if (listener != null) listener.onNoteOff(midi);
            if (listener != null) listener.onHeldChanged();
        }
        invalidate();
    }

    private void releaseAllPointers() {
        // Copies the values into a set so each note gets exactly one note-off, even when several
        // fingers share it. No redraw happens here, so callers invalidate.
        for (Integer m : new HashSet<>(pointers.values())) if (listener != null) listener.onNoteOff(m);
        pointers.clear();
        touchLit.clear();
        if (listener != null) listener.onHeldChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int a = ev.getActionMasked();
        // Down and up events name their pointer through the action index. A move event carries
        // every pointer, so that case loops over all of them.
        int idx = ev.getActionIndex();
        switch (a) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown(ev.getPointerId(idx), ev.getX(idx), ev.getY(idx), ev, idx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                pointerUp(ev.getPointerId(idx));
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    int pid = ev.getPointerId(i);
                    Integer cur = pointers.get(pid);
                    if (cur == null) continue;
                    int newMidi = hitTest(ev.getX(i), ev.getY(i));
                    // Sliding onto a different key ends the old note and starts the new one, which
                    // is the glissando. Sliding off the view ends the note and drops the pointer,
                    // so returning to the view plays nothing.
                    if (newMidi != cur) {
                        pointerUp(pid);
                        if (newMidi >= 0) pointerDown(pid, ev.getX(i), ev.getY(i), ev, i);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAllPointers();
                invalidate();
                break;
        }
        // Claims every event so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases notes before detaching so none is left sounding.
        releaseAllPointers();
        super.onDetachedFromWindow();
    }
}
