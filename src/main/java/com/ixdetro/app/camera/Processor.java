/*
 * Turns each frame's detections into board calibration, tracking state and a Snapshot. process
 * picks a square crop, runs the detector and keeps up to ten recent points per calibration label.
 * It fits a homography from per-label medians to the positions from Board.calibPoint and adopts it
 * only if the geometry and movement checks pass. Dart detections are then mapped through it to
 * board coordinates for engine, and rings and darts are mapped back to frame pixels. Histories,
 * miss counts, board centre and radius, counters and h carry over between calls; recalibrate
 * clears them.
 */
package com.ixdetro.app.camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Transport-agnostic frame processor.  Feed it full camera frames
 * through a {@link CropDetector} and it emits one {@link Snapshot} per
 * frame for overlays/audio.
 *
 * <p>All detector calls run on the calling thread.
 */
public final class Processor {

    /** Runs one detector pass over the crop window (full-frame pixel coordinates). */
    public interface CropDetector {
        /**
         * The crop is given in full-frame pixels, and the returned points are used as full-frame
         * pixels too. An exception is treated by process as an empty result.
         */
        List<Detection> detect(double cropX, double cropY, double cropSide) throws Exception;
    }

    public interface SnapshotListener {
        void onSnapshot(Snapshot snapshot);
    }

    public final ThrowEngine engine = new ThrowEngine();
    /**
     * Read once per emit; may be left null, in which case snapshots are only returned.
     */
    public SnapshotListener onSnapshot;
    /** False when no detector model is available; every frame then only reports the load error. */
    private final boolean hasDetector;
    public final String loadError;

    /**
     * h maps frame pixels to board coordinates (the stats text reports their error in mm); hInv
     * maps back. Both are replaced only together, on an accepted fit.
     */
    private Homography h, hInv;
    private int frameIndex = 0;

    /**
     * Insertion order keeps the point order passed to fit stable from frame to frame.
     */
    private final Map<String, List<Pt>> calHistory = new LinkedHashMap<>();
    private final Map<String, Integer> calMisses = new HashMap<>();
    private Pt boardCenter = null;
    private double boardRadius = 0;
    /**
     * stableFrames counts accepted fits that barely moved; lostFrames counts consecutive frames
     * with fewer than three labels; jumpFrames counts consecutive large centre moves.
     */
    private int stableFrames = 0, lostFrames = 0, jumpFrames = 0;

    private long lastTime = System.nanoTime();
    private double fps = 0.0;

    public Processor(boolean hasDetector, String loadError) {
        this.hasDetector = hasDetector;
        this.loadError = loadError;
    }

    public Snapshot process(int frameW, int frameH, CropDetector detector) {
        frameIndex++;
        final double FW = frameW, FH = frameH;
        Snapshot snap = new Snapshot();
        snap.frameW = frameW;
        snap.frameH = frameH;

        // Without a detector only the banner is filled, and no tracking state changes apart from
        // frameIndex.
        if (!hasDetector) {
            snap.banner = loadError == null ? "No model" : loadError;
            emit(snap);
            return snap;
        }

        // ---- crop selection (centred square until the board is located) ----
        double cropSide, cropX, cropY;
        // A radius of 20 px or less is treated as not located, so the largest centred square is
        // used.
        if (boardCenter == null || boardRadius <= 20) {
            cropSide = Math.min(FW, FH);
            cropX = (FW - cropSide) / 2;
            cropY = (FH - cropSide) / 2;
        } else {
            // A stable board gets a tighter crop. Example: radius 200 gives a side of 540 when
            // stable and 680 otherwise, capped at the frame's short side. The clamps keep the
            // square inside the frame: centre x 100 with side 540 in a 1280-wide frame gives cropX
            // = min(max(−170, 0), 740) = 0.
            double zoom = stableFrames >= 6 ? 1.35 : 1.7;
            cropSide = Math.min(boardRadius * 2 * zoom, Math.min(FW, FH));
            cropX = Math.min(Math.max(boardCenter.x - cropSide / 2, 0), FW - cropSide);
            cropY = Math.min(Math.max(boardCenter.y - cropSide / 2, 0), FH - cropSide);
        }
        snap.cropX = cropX;
        snap.cropY = cropY;
        snap.cropSide = cropSide;

        long t0 = System.nanoTime();
        List<Detection> dets;
        try {
            dets = detector.detect(cropX, cropY, cropSide);
        } catch (Exception ex) {
            // A failed detector pass counts as a frame with nothing seen, which feeds the
            // lost-frame counter.
            dets = new ArrayList<>();
        }
        double inferMs = (System.nanoTime() - t0) / 1e6;

        // ---- calibration-point tracking ----
        Set<String> present = new HashSet<>();
        for (Detection det : dets) {
            // Only non-dart detections at confidence 0.5 or more count, and only the first one for
            // each label in a frame.
            if (det.label.equals("dart") || det.confidence < 0.5f) continue;
            if (present.contains(det.label)) continue;
            present.add(det.label);
            List<Pt> hist = calHistory.get(det.label);
            if (hist == null) {
                hist = new ArrayList<>();
                calHistory.put(det.label, hist);
            }
            hist.add(det.point);
            // The history is capped at the ten newest points; the oldest is dropped first.
            if (hist.size() > 10) hist.remove(0);
        }

        // ---- full-frame relocalise when everything disappears ----
        if (present.size() < 3) lostFrames++;
        else lostFrames = 0;
        // Once more than 30 consecutive frames have fewer than three labels, all calibration state
        // is dropped so the next frame uses the full centred crop. This happens only if a board
        // had been located.
        if (lostFrames > 30 && boardCenter != null) {
            h = null;
            hInv = null;
            boardCenter = null;
            boardRadius = 0;
            stableFrames = 0;
            calHistory.clear();
            calMisses.clear();
        }

        // ---- prune long-missing calibration labels ----
        for (String label : new ArrayList<>(calHistory.keySet())) {
            // Consecutive-miss count: reset to 0 when the label is present this frame, else
            // incremented. The loop iterates over a copy of the keys because entries are removed
            // inside it.
            int misses = present.contains(label) ? 0 : (calMisses.containsKey(label) ? calMisses.get(label) : 0) + 1;
            calMisses.put(label, misses);
            // A label missing for 21 frames in a row is forgotten.
            if (misses > 20) {
                calHistory.remove(label);
                calMisses.remove(label);
            }
        }

        // ---- calibration points -> homography ----
        List<Pt> imagePts = new ArrayList<>();
        List<Pt> boardPts = new ArrayList<>();
        for (Map.Entry<String, List<Pt>> entry : calHistory.entrySet()) {
            List<Pt> hist = entry.getValue();
            // A label needs at least three samples before it joins the fit.
            if (hist.size() < 3) continue;
            Pt inBoard = Board.calibPoint(entry.getKey());
            if (inBoard == null) continue;
            int count = hist.size();
            double[] xs = new double[count];
            double[] ys = new double[count];
            for (int i = 0; i < count; i++) {
                xs[i] = hist.get(i).x;
                ys[i] = hist.get(i).y;
            }
            Arrays.sort(xs);
            Arrays.sort(ys);
            // X and Y medians are taken independently. With an even count the upper middle is
            // used: sorted xs {1,2,5,9} give xs[2] = 5.
            Pt median = new Pt(xs[count / 2], ys[count / 2]);
            imagePts.add(median);
            boardPts.add(inBoard);
            snap.calibPoints.add(new Snapshot.Labelled(entry.getKey(), median));
        }

        // At least four usable labels are needed, which is fit's own minimum.
        Homography h_new = imagePts.size() >= 4 ? Homography.fit(imagePts, boardPts) : null;
        Homography hInv_new = h_new != null ? h_new.inverse() : null;

        double err = Double.POSITIVE_INFINITY;
        if (h_new != null && hInv_new != null) {
            double sum = 0;
            for (int i = 0; i < imagePts.size(); i++) {
                Pt proj = h_new.apply(imagePts.get(i));
                if (proj != null) sum += Pt.dist(proj, boardPts.get(i));
            }
            // err is the mean distance in board units between each median projected by the new fit
            // and its board position.
            err = sum / imagePts.size();

            // The board centre in pixels is the inverse image of the board origin.
            Pt center_new = hInv_new.apply(new Pt(0, 0));
            boolean good = err < 8 && center_new != null;
            double r_new = 0, rLo = Double.MAX_VALUE, rHi = 0;
            int validEdges = 0;
            if (good) {
                double edgeSum = 0;
                // sample the 170 mm circle every 45 degrees
                for (int i = 0; i < 8; i++) {
                    double a = i * 45.0 * Math.PI / 180;
                    // The pixel radius is the mean of eight projected edge points. rLo and rHi
                    // bound how unevenly perspective stretches the board.
                    Pt edge = hInv_new.apply(new Pt(Board.R_DOUBLE_OUT * Math.cos(a), Board.R_DOUBLE_OUT * Math.sin(a)));
                    if (edge != null) {
                        double dist = Pt.dist(edge, center_new);
                        edgeSum += dist;
                        validEdges++;
                        rLo = Math.min(rLo, dist);
                        rHi = Math.max(rHi, dist);
                    }
                }
                r_new = edgeSum / Math.max(validEdges, 1);
                double minSide = Math.min(FW, FH);
                // All eight edges must project. The centre must lie inside the frame, the radius
                // must be between 8% and 85% of the short side, and the widest-to-narrowest ratio
                // must stay below 2.6.
                good = validEdges == 8
                        && center_new.x > 0 && center_new.y > 0 && center_new.x < FW && center_new.y < FH
                        && r_new > 0.08 * minSide && r_new < minSide * 0.85
                        && rLo > 0 && rHi / rLo < 2.6;
            }
            // Movement checks apply only when a previous board centre exists; the first good fit
            // is taken directly.
            if (good && boardCenter != null) {
                double move = Pt.dist(boardCenter, center_new);
                if (move > 25) {
                    // never accept a huge geometric jump (a false calibration reading)
                    jumpFrames++;
                    // A jump over 25 px is refused for four consecutive frames; on the fifth it is
                    // accepted, engine.cameraMoved is called and both counters restart.
                    if (jumpFrames < 5) good = false;
                    else {
                        // board probably really moved/panned
                        engine.cameraMoved();
                        stableFrames = 0;
                        jumpFrames = 0;
                    }
                } else {
                    jumpFrames = 0;
                    // A move under 3 px adds a stable frame; a move of 3 to 25 px takes one away,
                    // never below zero.
                    stableFrames = move < 3 ? stableFrames + 1 : Math.max(0, stableFrames - 1);
                }
            }
            // A rejected fit leaves the previous h, hInv, centre and radius in force.
            if (good) {
                h = h_new;
                hInv = hInv_new;
                boardCenter = center_new;
                boardRadius = r_new;
            }
        }
        if (imagePts.size() < 3) stableFrames = 0;
        // err stays infinite when no fit was attempted this frame, so ready also needs a fresh fit
        // with error below 6.
        boolean ready = h != null && stableFrames >= 6 && err < 6;
        snap.ready = ready;

        // ---- dart detections -> board coordinates ----
        List<Pt> candidatesImg = new ArrayList<>();
        for (Detection det : dets) {
            // Darts use a lower confidence threshold (0.4) than calibration labels (0.5).
            if (!det.label.equals("dart") || det.confidence < 0.4f) continue;
            candidatesImg.add(det.point);
        }
        if (h != null) {
            List<Pt> candidatesBoard = new ArrayList<>();
            // Until ready, engine still gets an update, but with an empty list. Points 215 board
            // units or more from the origin are discarded.
            if (ready) {
                for (Pt dart : candidatesImg) {
                    Pt q = h.apply(dart);
                    if (q != null && Math.hypot(q.x, q.y) < 215) candidatesBoard.add(q);
                }
            }
            engine.update(candidatesBoard, present.size() >= 3, frameIndex);
        }

        // ---- back to full-frame pixels for the overlay ----
        if (hInv != null) {
            for (double r : Board.DRAW_RADII) {
                List<Pt> ring = new ArrayList<>();
                // 73 samples at 5° steps from 0° to 360°, so the last point repeats the first and
                // closes the ring.
                for (int i = 0; i <= 72; i++) {
                    double a = i * 5.0 * Math.PI / 180;
                    Pt p = hInv.apply(new Pt(r * Math.cos(a), r * Math.sin(a)));
                    if (p != null) ring.add(p);
                }
                snap.rings.add(ring);
            }
            for (ThrowEngine.ConfirmedDart d : engine.visit()) {
                Pt p = hInv.apply(d.position);
                if (p != null) snap.darts.add(new Snapshot.Labelled(d.hit.label, p));
            }
            for (Pt cand : engine.liveCandidates()) {
                Pt p = hInv.apply(cand);
                if (p != null) snap.candidates.add(p);
            }
        }
        // Visit hits are copied even when hInv is null; only their pixel markers need the inverse.
        for (ThrowEngine.ConfirmedDart d : engine.visit()) snap.visit.add(d.hit);

        // ---- banner ----
        if (ready) snap.banner = "READY TO DARTS";
        else if (imagePts.isEmpty()) snap.banner = "Point the camera at the board";
        else if (imagePts.size() < 4) snap.banner = "Show the whole board (" + imagePts.size() + "/6 points)";
        else if (boardRadius / Math.min(FW, FH) < 0.22) snap.banner = "Zoom in (+ or 2x) so the board fills the screen";
        else snap.banner = "Hold still…";

        long now = System.nanoTime();
        double dt = (now - lastTime) / 1e9;
        // Exponential moving average with weight 0.1. The 1 ms floor on dt caps a single sample at
        // 1000 fps, and steady 33 ms frames settle near 30.
        fps = fps * 0.9 + (1.0 / Math.max(dt, 1e-3)) * 0.1;
        lastTime = now;
        double pxPerMm = boardRadius > 0 ? boardRadius / Board.R_DOUBLE_OUT : Double.NaN;
        snap.stats = String.format(Locale.US, "%.0f fps · %.0f ms · ", fps, inferMs)
                + (boardRadius > 0 ? String.format(Locale.US, "%.2f px/mm", pxPerMm) : "–")
                + " · cal " + imagePts.size() + "/6 · err "
                + (Double.isInfinite(err) ? "–" : String.format(Locale.US, "%.1fmm", err));
        snap.inferMs = inferMs;
        snap.fps = fps;
        emit(snap);
        return snap;
    }

    private void emit(Snapshot snap) {
        // The listener is read once, so the null check and the call see the same object.
        SnapshotListener listener = onSnapshot;
        if (listener != null) listener.onSnapshot(snap);
    }

    /**
     * Unlike the lost-board reset in process, this also clears the lost and jump counters and
     * calls engine.cameraMoved.
     */
    public void recalibrate() {
        calHistory.clear();
        calMisses.clear();
        h = null;
        hInv = null;
        boardCenter = null;
        boardRadius = 0;
        stableFrames = 0;
        lostFrames = 0;
        jumpFrames = 0;
        engine.cameraMoved();
    }

    /**
     * The last accepted pixel-to-board transform, or null before any fit is adopted or after a
     * reset.
     */
    public Homography homography() {
        return h;
    }
}
