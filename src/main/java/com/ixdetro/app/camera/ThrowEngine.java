/*
 * Turns per-frame lists of rectified points into confirmed, scored darts and closes a visit of up
 * to three darts. Each update call matches points to spatial tracks, confirms tracks that gather
 * enough tightly grouped hits soon after they appear, and drops stale unconfirmed ones. Confirmed
 * darts build up in the visit list, which is handed to the visit listener once the board reads
 * empty for enough analysis frames. The tracks, visit list and empty-frame counter are shared
 * state, cleared by reset, undoLast and cameraMoved.
 */
package com.ixdetro.app.camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks detected dart points across frames: a cluster must stay stationary
 * long enough to be confirmed as a dart, then the visit closes only after the
 * board has been empty for enough analysis frames (take-out gate). Tracks are
 * spatial clusters; they survive brief detector gaps.
 */
public final class ThrowEngine {
    @FunctionalInterface public interface DartListener { void onDart(Board.Hit h); }
    @FunctionalInterface public interface VisitListener { void onVisit(List<Board.Hit> darts); }

    /**
     * A cluster keeps at most its twelve latest points, and hits counts every match, so it can
     * exceed the number of stored points.
     */
    private static final class Track {
        final int id;
        final int firstSeen;
        int lastSeen;
        int hits;
        final List<Pt> points = new ArrayList<>();
        boolean confirmed;

        Track(int id, Pt point, int frame) {
            this.id = id; this.firstSeen = frame; this.lastSeen = frame; this.hits = 1;
            points.add(point);
        }

        /**
         * Takes the median of x and y separately, so the result need not be one of the stored
         * points; with an even count the upper middle wins, e.g. four sorted xs 1,2,3,9 give 3.
         */
        Pt median() {
            double[] xs = new double[points.size()], ys = new double[points.size()];
            for (int i = 0; i < xs.length; i++) { xs[i] = points.get(i).x; ys[i] = points.get(i).y; }
            Arrays.sort(xs); Arrays.sort(ys);
            int mid = xs.length / 2;
            return new Pt(xs[mid], ys[mid]);
        }

        /**
         * Worst distance of any stored point from the median; a single point gives 0.
         */
        double spread() {
            Pt c = median();
            double worst = 0;
            for (Pt p : points) worst = Math.max(worst, Pt.dist(p, c));
            return worst;
        }
    }

    public static final class ConfirmedDart {
        public final int id;
        public final Pt position;
        public final Board.Hit hit;
        ConfirmedDart(int id, Pt pt, Board.Hit hit) { this.id = id; this.position = pt; this.hit = hit; }
    }

    /**
     * Distances are in rectified units; the int settings count frames by frameSeq.
     */
    public double matchRadius = 8.0;
    public int confirmHits = 4;
    public int confirmWindow = 16;
    public double maxSpread = 4.0;
    public int dropUnconfirmedAfter = 8;
    public int takeoutEmptyFrames = 8;

    public DartListener onDartConfirmed;
    public VisitListener onVisitComplete;

    private final List<Track> tracks = new ArrayList<>();
    private int nextId = 1;
    /**
     * Counts only consecutive analysis frames with no usable point while a visit is open.
     */
    private int emptyFrames = 0;
    private final List<ConfirmedDart> visit = new ArrayList<>();

    /**
     * Returns the live list, so callers see later changes.
     */
    public List<ConfirmedDart> visit() { return visit; }

    public void update(List<Pt> rectified, boolean analysisFrame, int frameSeq) {
        List<Pt> usable = new ArrayList<>();
        for (Pt p : rectified) {
            // Points 195 or more from the origin are ignored, both for tracking and for the
            // empty-board test.
            if (Math.hypot(p.x, p.y) < 195.0) usable.add(p);
        }

        for (Pt p : usable) {
            Track best = null;
            double bestDistance = Double.MAX_VALUE;
            for (Track track : tracks) {
                // A track already fed this frame is skipped, so each track takes at most one point
                // per frame.
                if (track.lastSeen == frameSeq) continue;
                double distance = Pt.dist(track.median(), p);
                if (distance < bestDistance) { bestDistance = distance; best = track; }
            }
            if (best != null && bestDistance < matchRadius) {
                best.points.add(p);
                if (best.points.size() > 12) best.points.remove(0);
                best.hits++;
                best.lastSeen = frameSeq;
            } else {
                tracks.add(new Track(nextId++, p, frameSeq));
            }
        }

        for (Track track : tracks) {
            if (track.confirmed) continue;
            // A track confirms only while frameSeq is within confirmWindow of firstSeen, e.g.
            // firstSeen 10 with window 16 allows frames up to 26, and never past the third dart.
            if (track.hits >= confirmHits
                    && frameSeq - track.firstSeen <= confirmWindow
                    && track.spread() <= maxSpread
                    && visit.size() < 3) {
                track.confirmed = true;
                Pt median = track.median();
                Board.Hit scored = Board.score(median);
                visit.add(new ConfirmedDart(track.id, median, scored));
                if (onDartConfirmed != null) onDartConfirmed.onDart(scored);
            }
        }

        // Confirmed tracks are kept, so a dart that stays still is not confirmed twice.
        for (Iterator<Track> it = tracks.iterator(); it.hasNext(); ) {
            Track track = it.next();
            if (!track.confirmed && frameSeq - track.lastSeen > dropUnconfirmedAfter) it.remove();
        }

        // Non-analysis empty frames leave the counter as it is; with 8 required, the eighth empty
        // analysis frame closes the visit.
        if (!visit.isEmpty() && analysisFrame && usable.isEmpty()) {
            emptyFrames++;
            if (emptyFrames >= takeoutEmptyFrames) completeVisit();
        } else if (!usable.isEmpty()) {
            emptyFrames = 0;
        }
    }

    public void completeVisit() {
        List<Board.Hit> hits = new ArrayList<>();
        for (ConfirmedDart dart : visit) hits.add(dart.hit);
        // Hits are copied first because reset clears the visit list.
        reset();
        if (!hits.isEmpty() && onVisitComplete != null) onVisitComplete.onVisit(hits);
    }

    /**
     * Removing the dart's track lets a still-present dart start a fresh track and be confirmed
     * again.
     */
    public void undoLast() {
        if (visit.isEmpty()) return;
        ConfirmedDart last = visit.remove(visit.size() - 1);
        for (Iterator<Track> it = tracks.iterator(); it.hasNext(); ) {
            if (it.next().id == last.id) it.remove();
        }
    }

    public void reset() {
        visit.clear();
        tracks.clear();
        emptyFrames = 0;
    }

    /**
     * Keeps the visit, but old positions no longer match the new view.
     */
    public void cameraMoved() {
        tracks.clear();
        emptyFrames = 0;
    }

    public List<Pt> liveCandidates() {
        List<Pt> out = new ArrayList<>();
        for (Track track : tracks) if (!track.confirmed) out.add(track.median());
        return out;
    }
}
