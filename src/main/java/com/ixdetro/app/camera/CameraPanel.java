/*
 * Hosts a full-bleed camera preview with a detection overlay, a top status pill and a bottom row
 * of zoom, undo and recalibrate chips. start creates a CameraController, loads a DartDetector in a
 * task posted to the camera, and wraps it in a Processor whose snapshots and confirmed darts are
 * posted back to the main thread. Each camera frame becomes a tensor that goes through detect
 * inside Processor.process. show stores every snapshot it accepts, and render repaints the pill,
 * visit strip and chip highlights from that snapshot, the denied flag and the current zoom. stop
 * queues detector teardown on the camera before stopping it and clears the camera field, after
 * which show ignores late snapshots.
 */
package com.ixdetro.app.camera;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.ixdetro.app.R;

import java.util.ArrayList;
import java.util.List;

/** Camera panel: live preview + detector overlay + dart log + lens/undo/scope
 *  controls, with the CameraX / detection / inference lifecycle wired in.
 *  Full-bleed preview, the running visit strip in the top status pill and
 *  lens chips along the bottom. {@link #start}/{@link #stop} bind and release the camera. */
public final class CameraPanel extends FrameLayout {

    /**
     * Every callback here is invoked on the main thread: onDart and onTakeout through main.post,
     * onStatus from show (itself posted to main), and onUndo, onRecalibrate and onDeniedTap from
     * view click handlers.
     */
    public interface Listener {
        void onDart(Board.Hit hit);
        void onUndo();
        void onTakeout();
        void onRecalibrate();
        /** Readiness or banner changed. */
        void onStatus(boolean ready, String banner);
        /** Status pill tapped while the camera is denied. */
        void onDeniedTap();
    }

    /**
     * Receives null right away when no camera is running or its video queue is shut down;
     * otherwise it is called from a task posted to the main looper.
     */
    public interface JpegCallback { void done(CameraController.Jpeg jpeg); }

    private static final String TAG = "OcheCamera";

    /** Accent gold for the visit strip and active chips. */
    private static final int GOLD = Color.rgb(242, 193, 78);

    private final Listener listener;
    /**
     * Kept for the panel's lifetime so each start after a stop can build a fresh detector, since
     * stop closes the previous one.
     */
    private final byte[] model;
    /**
     * Display density, used by px to turn dp values into pixels.
     */
    private final float dp;

    private final PreviewView preview;
    private final OverlayView overlay;
    private final View dot;
    private final TextView statusText;
    private final TextView visitText;
    private final List<TextView> lensChips = new ArrayList<>();

    /**
     * Non-null only between a start call that has permission and the next stop; show, setZoom,
     * undo, recalibrate and capture all read it as the "camera running" flag.
     */
    private CameraController camera;
    /**
     * Assigned inside a task posted to the camera and read by the frame callback. It stays null
     * until the model task finishes and after stop, so frames arriving in those windows are
     * skipped.
     */
    private volatile Processor processor;          // built on the camera handler
    /**
     * Null when the model failed to load or after stop; it is touched only from camera-posted
     * tasks and the frame callback.
     */
    private DartDetector detector;
    /**
     * Starts null; each frame passes the previous buffer into cam.tensor and keeps whatever array
     * it returns.
     */
    private float[] tensor;                        // reused preprocess buffer
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Replaced wholesale by show, or by a new Snapshot carrying a failure banner when the camera
     * cannot start.
     */
    private Snapshot snap = new Snapshot();        // render state (main thread)
    /**
     * Null means onStatus has never fired, so the first snapshot always reports its status.
     */
    private Boolean lastReady;
    private String lastBanner = "";
    private boolean denied = false;
    private float zoom = 1f;
    /**
     * Wall-clock milliseconds of the last diagnostic log line written in show.
     */
    private long lastLog = 0;

    public CameraPanel(Context context, byte[] model, Listener listener) {
        super(context);
        this.listener = listener;
        this.model = model;
        this.dp = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);
        setClipChildren(true);
        // A clickable frame consumes touches that reach it, so taps on the preview do not fall
        // through to views underneath.
        setClickable(true);

        preview = new PreviewView(context);
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        addView(preview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        overlay = new OverlayView(context);
        addView(overlay, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Top readiness pill + running visit (tap it while denied →
        // permission flow).
        LinearLayout status = new LinearLayout(context);
        status.setOrientation(LinearLayout.HORIZONTAL);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setPadding(px(12), px(7), px(12), px(7));
        status.setBackground(capsule(Color.argb(153, 0, 0, 0)));
        dot = new View(context);
        GradientDrawable dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        dotShape.setColor(Color.rgb(0xFF, 0x95, 0x00));
        dot.setBackground(dotShape);
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(px(8), px(8));
        dotLp.rightMargin = px(6);
        status.addView(dot, dotLp);
        statusText = text(context, 13, Color.WHITE);
        statusText.setSingleLine(true);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the status text only the space left after the visit
        // strip, so long banners are ellipsized while the visit stays fully visible.
        status.addView(statusText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        visitText = text(context, 13, GOLD);
        visitText.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        // Tabular figures keep the digits a fixed width, so the pill does not jitter as scores
        // change.
        visitText.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams visitLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        visitLp.leftMargin = px(4);
        status.addView(visitText, visitLp);
        // Taps do nothing unless the denied flag is set.
        status.setOnClickListener(v -> {
            if (denied) listener.onDeniedTap();
        });
        LayoutParams statusLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        statusLp.leftMargin = statusLp.rightMargin = px(10);
        statusLp.topMargin = px(8);
        addView(status, statusLp);

        // Bottom lens chips: 0.5×/1×/2×/5× step the camera; −/+ fine-zoom;
        // undo and scope (recalibrate) icons follow.
        LinearLayout lenses = new LinearLayout(context);
        lenses.setOrientation(LinearLayout.HORIZONTAL);
        lenses.setGravity(Gravity.CENTER_VERTICAL);
        for (float lens : LENSES) {
            // 0.5 is labelled ".5" and the other lenses as their integer part plus "x", giving
            // "1x", "2x" and "5x".
            TextView chip = chip(context, lens == 0.5f ? ".5" : ((int) lens) + "x");
            // The boxed Float lens value is read back by render and updateLensChips to match chips
            // against the zoom.
            chip.setTag(lens);
            chip.setOnClickListener(v -> setZoom(lens));
            lensChips.add(chip);
            lenses.addView(chip, chipLp());
        }
        TextView zoomOut = chip(context, "–");
        // Each step divides or multiplies by 1.15. From 1.0, "–" gives about 0.870, which is 0.13
        // away from the nearest half, so setZoom keeps it rather than snapping back to 1.
        zoomOut.setOnClickListener(v -> setZoom(zoom / 1.15f));
        lenses.addView(zoomOut, chipLp());
        TextView zoomIn = chip(context, "+");
        zoomIn.setOnClickListener(v -> setZoom(zoom * 1.15f));
        lenses.addView(zoomIn, chipLp());
        View gap = new View(context);
        // The weight-1 spacer absorbs the spare width, pushing the undo and scope icons to the
        // right end of the row.
        LinearLayout.LayoutParams gapLp = new LinearLayout.LayoutParams(px(2),
                1, 1);
        lenses.addView(gap, gapLp);
        ImageView undoChip = iconChip(context, R.drawable.oche_cam_undo, "Undo dart");
        undoChip.setOnClickListener(v -> undo());
        lenses.addView(undoChip, chipLp());
        ImageView scopeChip = iconChip(context, R.drawable.oche_cam_scope, "Recalibrate");
        scopeChip.setOnClickListener(v -> recalibrate());
        LinearLayout.LayoutParams scopeLp = chipLp();
        // The last chip has no right margin, so it sits flush against the row's own 10 dp margin.
        scopeLp.rightMargin = 0;
        lenses.addView(scopeChip, scopeLp);
        LayoutParams lensesLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lensesLp.leftMargin = lensesLp.rightMargin = px(10);
        lensesLp.bottomMargin = px(8);
        addView(lenses, lensesLp);

        // The first render uses an empty Snapshot, so the dot shows orange and the pill shows that
        // snapshot's banner until frames arrive.
        render();
    }

    /** True on emulators; the detector then disables the KleidiAI kernels. */
    static boolean isEmulator() {
        // Checks for the emulator hardware names, or a build fingerprint containing "generic".
        return "ranchu".equals(Build.HARDWARE)
                || "goldfish".equals(Build.HARDWARE)
                || Build.FINGERPRINT.contains("generic");
    }

    /** Bind the camera and start detection; without permission only the
     *  denied state is shown. Idempotent. */
    public void start(LifecycleOwner owner, boolean cameraGranted) {
        // Without permission no camera is created; render then shows the "tap to allow" text and
        // an orange dot.
        if (!cameraGranted) { setDenied(true); return; }
        // A repeat call while the camera is running only clears the denied flag.
        if (camera != null) { setDenied(false); return; }
        setDenied(false);
        CameraController cam = new CameraController(getContext());
        camera = cam;
        // Model load off the UI thread; the whole per-frame pipeline then
        // lives on the camera handler so detection state needs no locks.
        cam.post(() -> {
            String failure = null;
            try {
                detector = new DartDetector(model, 4, isEmulator());
            } catch (Throwable t) {
                // The failure text is handed to the Processor, which receives it alongside the
                // availability flag.
                failure = "Model failed to load: " + t.getMessage();
                Log.e(TAG, "model load failed", t);
            }
            Processor built = new Processor(detector != null, failure);
            // Snapshots and confirmed darts arrive in camera-side code and are re-posted to the
            // main thread before they touch views or the listener.
            built.onSnapshot = s -> main.post(() -> show(s));
            built.engine.onDartConfirmed = hit -> main.post(() -> {
                listener.onDart(hit);
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            });
            built.engine.onVisitComplete = darts -> main.post(listener::onTakeout);
            // Published only after every callback is wired, so the frame callback never sees a
            // Processor with missing hooks.
            processor = built;
            Log.i(TAG, "detector " + (detector != null
                    ? "ready" : "unavailable: " + failure));
        });
        cam.onFrame = frame -> {
            Processor p = processor;
            if (p == null) return;                  // model still loading
            p.process(frame.width(), frame.height(), (bx, by, cropSide) -> {
                // Crops the square (bx, by, cropSide) from the frame into the model tensor,
                // reusing the previous buffer, then runs detect with the same crop so hits map
                // back to frame pixels.
                tensor = cam.tensor(frame, bx, by, cropSide, tensor);
                return detector.detect(tensor, bx, by, cropSide);
            });
        };
        cam.start(owner, preview, (ok, detail) -> {
            if (ok) {
                updateLensChips();
                // Runs after updateLensChips so the 1x clamp uses the now-bound camera's zoom
                // limits.
                setZoom(1f);        // engage the default lens
            } else {
                // A fresh Snapshot is not ready, so render shows this banner next to an orange
                // dot.
                snap = new Snapshot();
                snap.banner = "Camera could not start"
                        + (detail != null ? ": " + detail : "");
                render();
            }
        });
    }

    /** Unbind the camera, close the detector, stop all background work. */
    public void stop() {
        CameraController cam = camera;
        if (cam != null) {
            cam.post(() -> {                // detector last, after frames
                if (detector != null) {
                    detector.close();
                    detector = null;
                }
                processor = null;
            });
            // The teardown task is posted before stopping, so it runs after any frame work already
            // queued on the camera.
            cam.stop();
            // With the field cleared, show drops snapshots still in flight and setZoom falls back
            // to the 0.5 to 15 range.
            camera = null;
        }
    }

    public void setDenied(boolean isDenied) { denied = isDenied; render(); }

    public float zoom() { return zoom; }

    /** Zoom to {@code value}, clamped by the active camera's limits; snaps readings
     *  close to a multiple of 0.5 onto it so the lens chips highlight reliably. */
    public void setZoom(float value) {
        // The range is never below 0.5 or above 15, and the inner max keeps maxZ at or above minZ,
        // so the clamp below always has a valid range.
        float minZ = camera != null ? Math.max(0.5f, camera.minZoom()) : 0.5f;
        float maxZ = camera != null ? Math.min(15f, Math.max(camera.maxZoom(), minZ)) : 15f;
        zoom = Math.max(minZ, Math.min(value, maxZ));
        // For example, 1.99 becomes round(3.98) / 2 = 2.0, which is 0.01 away and snaps to 2. A
        // value of 1.3 rounds to 1.5 but is 0.2 away, so it stays 1.3.
        float nearestHalf = Math.round(zoom * 2f) / 2f;
        if (Math.abs(zoom - nearestHalf) < 0.02f) zoom = nearestHalf;
        CameraController cam = camera;
        if (cam != null) cam.setZoom(zoom);
        render();
    }

    /**
     * The engine undo is queued on the camera, but the listener hears about it immediately, even
     * when no camera or processor exists.
     */
    public void undo() {
        CameraController cam = camera;
        if (cam != null) cam.post(() -> {
            Processor p = processor;
            if (p != null) p.engine.undoLast();
        });
        listener.onUndo();
    }

    /**
     * Like undo, this queues the Processor reset on the camera and notifies the listener straight
     * away, with or without a camera.
     */
    public void recalibrate() {
        CameraController cam = camera;
        if (cam != null) cam.post(() -> {
            Processor p = processor;
            if (p != null) p.recalibrate();
        });
        listener.onRecalibrate();
    }

    /** Snap one JPEG off the UI thread; delivered back on the main thread.
     *  Null when the camera isn't running. */
    public void capture(JpegCallback callback) {
        CameraController cam = camera;
        if (cam == null) { callback.done(null); return; }
        cam.post(() -> {
            // Encoded inside the camera-posted task, then handed to the main thread.
            CameraController.Jpeg jpeg = cam.jpeg(1600, 86);
            main.post(() -> callback.done(jpeg));
        });
        // The queue may already be shut down, in which case the post never runs.
        if (cam.videoQueue.isShutdown()) callback.done(null);
    }

    // -- render --------------------------------------------------------------

    private void show(Snapshot s) {
        if (camera == null) return;     // stopping
        snap = s;
        overlay.show(s);
        render();
        // The listener hears only when readiness or banner text changes; a null lastReady forces
        // the first report.
        if (lastReady == null || s.ready != lastReady
                || !s.banner.equals(lastBanner)) {
            lastReady = s.ready;
            lastBanner = s.banner;
            listener.onStatus(s.ready, s.banner);
        }
        // Throttled diagnostics; the status callback above only fires on
        // state changes.
        long now = System.currentTimeMillis();
        // At most one diagnostic line per 2000 ms, however often snapshots arrive.
        if (now - lastLog > 2000) {
            lastLog = now;
            Log.i(TAG, s.frameW + "x" + s.frameH + " zoom " + zoom + " · " + s.stats
                    + " · " + s.banner);
        }
    }

    /**
     * Called from the constructor, setDenied, setZoom, show and the start-failure path. It derives
     * every control's look from snap, denied and zoom.
     */
    private void render() {
        ((GradientDrawable) dot.getBackground()).setColor(
                (!snap.ready || denied) ? Color.rgb(0xFF, 0x95, 0x00) : Color.GREEN);
        // Denied wins over readiness; a ready snapshot shows "Ready · throw", and otherwise the
        // snapshot's own banner appears.
        statusText.setText(denied ? "Camera not allowed · tap to allow"
                : (snap.ready ? "Ready · throw" : snap.banner));
        StringBuilder visit = new StringBuilder();
        // Hit labels are joined with two spaces, so hits labelled A and B read "A  B".
        for (Board.Hit d : snap.visit) {
            if (visit.length() > 0) visit.append("  ");
            visit.append(d.label);
        }
        visitText.setText(visit);
        // The strip is hidden when the visit is empty so it takes no width in the pill.
        visitText.setVisibility(snap.visit.isEmpty() ? GONE : VISIBLE);
        for (TextView chip : lensChips) {
            float lens = (Float) chip.getTag();
            // The 0.01 tolerance works because setZoom snaps values near a half step exactly onto
            // it.
            styleChip(chip, Math.abs(zoom - lens) < 0.01f);
        }
    }

    /** Show only lens chips the camera's zoom range supports (× zoom factor). */
    private void updateLensChips() {
        CameraController cam = camera;
        if (cam == null) return;
        float minZoom = cam.minZoom();
        float maxZoom = cam.maxZoom();
        Log.i(TAG, "zoom range " + minZoom + " .. " + maxZoom);
        for (TextView chip : lensChips) {
            float lens = (Float) chip.getTag();
            // The 0.5 chip hides when the camera cannot go below about 0.95. A larger lens hides
            // when maxZoom is under 99% of it, so the 5x chip needs at least 4.95. The 1x chip
            // never hides.
            boolean hide = (lens < 1f && minZoom > 0.95f)
                    || (lens > 1f && maxZoom < lens * 0.99f);
            chip.setVisibility(hide ? GONE : VISIBLE);
        }
    }

    // -- view helpers --------------------------------------------------------

    private static final float[] LENSES = {0.5f, 1f, 2f, 5f};

    /**
     * At density 2.75, px(12) is round(33.0) = 33 pixels.
     */
    private int px(float v) { return Math.round(v * dp); }

    private static GradientDrawable capsule(int color) {
        GradientDrawable d = new GradientDrawable();
        // A radius far larger than half of any chip height fully rounds both ends into a capsule.
        d.setCornerRadius(999);
        d.setColor(color);
        return d;
    }

    private TextView text(Context c, int sp, int color) {
        TextView t = new TextView(c);
        // SP units make the text follow the user's font-size setting as well as density.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        return t;
    }

    private LinearLayout.LayoutParams chipLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = px(6);
        return lp;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the pressed entry must come
     * before the empty catch-all. Inactive chips darken from alpha 140 to 217 when pressed, while
     * active chips stay gold.
     */
    private StateListDrawable chipBg(boolean active) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                capsule(active ? GOLD : Color.argb(217, 0, 0, 0)));
        states.addState(new int[]{}, capsule(active ? GOLD : Color.argb(140, 0, 0, 0)));
        return states;
    }

    private TextView chip(Context c, String label) {
        TextView t = text(c, 13, Color.WHITE);
        t.setText(label);
        t.setGravity(Gravity.CENTER);
        // TextView's minWidth and View's minimum width are separate constraints, so both are set
        // to guarantee the 34 by 32 dp hit area.
        t.setMinWidth(px(34));
        t.setMinimumWidth(px(34));
        t.setMinHeight(px(32));
        t.setMinimumHeight(px(32));
        t.setPadding(px(4), 0, px(4), 0);
        styleChip(t, false);
        return t;
    }

    private void styleChip(TextView chip, boolean active) {
        // The last applied state is cached in a view tag. render runs on every snapshot, so
        // unchanged chips skip rebuilding their background drawable.
        if (chip.getTag(R.id.oche_cam_on) != null
                && (Boolean) chip.getTag(R.id.oche_cam_on) == active) return;
        chip.setTag(R.id.oche_cam_on, active);
        chip.setTextColor(active ? Color.BLACK : Color.WHITE);
        chip.setBackground(chipBg(active));
    }

    private ImageView iconChip(Context c, int drawable, String description) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawable);
        v.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        v.setScaleType(ImageView.ScaleType.CENTER);
        v.setMinimumWidth(px(42));
        v.setMinimumHeight(px(32));
        v.setContentDescription(description);
        // Icon chips always use the inactive background; only lens chips are restyled by render.
        v.setBackground(chipBg(false));
        return v;
    }
}
