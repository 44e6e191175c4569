package dev.pages.shalvit_piano.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/*
 * HeaderView - piano lid with a gold edge + slow rake sheen.
 */
public final class HeaderView extends View {

    private final Paint bgPaint = new Paint();
    private final Paint sheenPaint = new Paint();
    private boolean lit;

    private static final long SWEEP_MS = 1500;
    private static final long CYCLE_MS = 7000;

    public HeaderView(Context c) {
        super(c);
        bgPaint.setColor(0xFF14264C);
    }

    /** Enables/disables the sheen loop. */
    public void setLit(boolean on) {
        this.lit = on;
        if (on) postInvalidate();
    }

    @Override protected void onDraw(Canvas c) {
        int W = getWidth(), H = getHeight();

        // 1) Lid background
        c.drawRect(0, 0, W, H, bgPaint);

        // 2) Gold hairline at the bottom (lid edge facing keys).
        sheenPaint.setShader(null);
        sheenPaint.setColor(0xFFD4AF37);
        c.drawRect(0, H - 2, W, H, sheenPaint);

        // 3) The sweep - a diagonal shimmer band that rakes across for ~1.5s
        //    every CYCLE_MS, then idles. Only draws while lit. Time-gated so
        //    it doesn't burn CPU the rest of the time.
        if (!lit || W == 0) return;
        long now = SystemClock.uptimeMillis();
        long t = now % CYCLE_MS;
        if (t < SWEEP_MS) {
            float p = t / (float) SWEEP_MS;        // 0..1 across the sweep
            float bandW = W * 0.38f;
            // band starts off-left and ends off-right
            float cx = -W * 0.45f + (W * 1.9f) * p;
            sheenPaint.setShader(new LinearGradient(
                cx - bandW, 0, cx + bandW, H * 0.6f,
                new int[]{ 0x00FFF6D8, 0x3FFFF6D8, 0x00FFF6D8 },
                new float[]{ 0f, 0.5f, 1f },
                Shader.TileMode.CLAMP));
            c.drawRect(0, 0, W, H, sheenPaint);
            postInvalidateDelayed(33);   // ~30fps during the sweep
        } else {
            // wake back up at the start of the next cycle.
            postInvalidateDelayed(CYCLE_MS - t);
        }
    }
}
