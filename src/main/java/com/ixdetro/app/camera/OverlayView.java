/*
 * Paints the latest Snapshot as vectors. show stores it and requests a redraw. onDraw later maps
 * every frame-pixel point through one uniform scale and centring offset. It draws ring polylines
 * first, then calibration circles with labels, candidate circles, and finally dart crosses with
 * labels, so later items paint over earlier ones. The constructor sets up every Paint once, and
 * sizes are given in density-independent units multiplied by dp.
 */
package com.ixdetro.app.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import java.util.List;

/** Draws the board guides, calibration points and dart sightings over the
 *  camera preview.  The frame is scaled to fit (letterbox), so overlay
 *  coordinates just multiply by scale + offset. */
public final class OverlayView extends View {

    /**
     * Display density; multiplying by it turns the dp sizes used below into device pixels.
     */
    private final float dp;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cal = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint calText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cand = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dartText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One Path reused for every ring and reset before each, so onDraw allocates no paths.
     */
    private final Path path = new Path();

    /**
     * Replaced whole by show; onDraw copies it to a local so one pass draws a single snapshot.
     */
    private Snapshot snap;

    public OverlayView(Context context) {
        super(context);
        dp = context.getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeJoin(Paint.Join.ROUND);
        cal.setStyle(Paint.Style.STROKE);
        cal.setStrokeWidth(2 * dp);
        cal.setColor(0xFF00FFFF);   // cyan
        calText.setColor(0xFF00FFFF);
        calText.setTextSize(11 * dp);
        calText.setTypeface(Typeface.DEFAULT_BOLD);
        calText.setTextAlign(Paint.Align.CENTER);
        cand.setStyle(Paint.Style.STROKE);
        cand.setStrokeWidth(2 * dp);
        cand.setColor(0xCCFFE600);
        cross.setStyle(Paint.Style.STROKE);
        cross.setStrokeWidth(3 * dp);
        cross.setColor(0xFFFF0000);
        dartText.setColor(0xFFFFFFFF);
        dartText.setTextSize(17 * dp);
        dartText.setTypeface(Typeface.DEFAULT_BOLD);
        dartText.setTextAlign(Paint.Align.CENTER);
    }

    public void show(Snapshot snapshot) {
        snap = snapshot;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Snapshot s = snap;
        // Nothing is drawn before the first snapshot or when the frame size is unknown.
        if (s == null || s.frameW <= 0) return;
        float vw = getWidth(), vh = getHeight();
        // Fit-inside scaling with centring. Example: a 1080x2000 view and a 1280x720 frame give
        // scale = min(0.84375, 2.78) = 0.84375. The image is then 1080x607.5, so dxo = 0 and dyo =
        // (2000 − 607.5)/2 = 696.25.
        float scale = Math.min(vw / s.frameW, vh / s.frameH);
        float dxo = (vw - s.frameW * scale) / 2f;
        float dyo = (vh - s.frameH * scale) / 2f;
        int ringColour = s.ready ? 0xFF00FF00 : 0xFFFF9500;

        // board rings (orange, or green when ready)
        for (int r = 0; r < s.rings.size(); r++) {
            List<Pt> ringPoints = s.rings.get(r);
            // Polylines with two or fewer points are skipped.
            if (ringPoints.size() <= 2) continue;
            path.reset();
            path.moveTo((float) ringPoints.get(0).x * scale + dxo,
                    (float) ringPoints.get(0).y * scale + dyo);
            for (int i = 1; i < ringPoints.size(); i++)
                path.lineTo((float) ringPoints.get(i).x * scale + dxo,
                        (float) ringPoints.get(i).y * scale + dyo);
            ring.setColor(ringColour);
            // The first ring is drawn thick and nearly opaque and the rest thin and faint. Alpha
            // is set after setColor because setColor replaces the alpha as well.
            ring.setAlpha(r == 0 ? 0xF2 : 0x73);
            ring.setStrokeWidth((r == 0 ? 4f : 1.5f) * dp);
            canvas.drawPath(path, ring);
        }

        for (Snapshot.Labelled c : s.calibPoints) {
            float cx = (float) c.point.x * scale + dxo;
            float cy = (float) c.point.y * scale + dyo;
            canvas.drawCircle(cx, cy, 7 * dp, cal);
            // The label sits to the upper right of the circle; adding a third of the text size
            // roughly centres the glyphs vertically on that offset.
            canvas.drawText(c.label, cx + 14 * dp, cy - 10 * dp + calText.getTextSize() / 3f, calText);
        }
        for (Pt c : s.candidates)
            canvas.drawCircle((float) c.x * scale + dxo, (float) c.y * scale + dyo, 6 * dp, cand);
        for (Snapshot.Labelled d : s.darts) {
            float x = (float) d.point.x * scale + dxo;
            float y = (float) d.point.y * scale + dyo;
            // Two 20 dp strokes cross at the dart point.
            canvas.drawLine(x - 10 * dp, y, x + 10 * dp, y, cross);
            canvas.drawLine(x, y - 10 * dp, x, y + 10 * dp, cross);
            canvas.drawText(d.label, x + 22 * dp, y - 14 * dp + dartText.getTextSize() / 3f, dartText);
        }
    }
}
