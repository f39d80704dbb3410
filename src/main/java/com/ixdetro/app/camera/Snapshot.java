package com.ixdetro.app.camera;

import java.util.ArrayList;
import java.util.List;

/** Per-frame output handed to the UI overlay. */
public final class Snapshot {
    /**
     * Source frame size in pixels. OverlayView draws nothing while frameW is 0.
     */
    public int frameW, frameH;
    /** Crop window (full-frame pixels). */
    public double cropX, cropY, cropSide;
    /** Board rings (full-frame pixels), as polylines. */
    public final List<List<Pt>> rings = new ArrayList<>();
    /**
     * Median calibration positions in full-frame pixels, with their labels.
     */
    public final List<Labelled> calibPoints = new ArrayList<>();
    public boolean ready = false;
    public String banner = "Starting camera…";
    /** Confirmed darts for this visit (full-frame pixels + hit label). */
    public final List<Labelled> darts = new ArrayList<>();
    /**
     * Live dart candidates in full-frame pixels.
     */
    public final List<Pt> candidates = new ArrayList<>();
    /** Hits confirmed so far this visit. */
    public final List<Board.Hit> visit = new ArrayList<>();
    public String stats = "";
    public double inferMs = 0, fps = 0;

    public static final class Labelled {
        public final String label;
        public final Pt point;

        Labelled(String label, Pt point) {
            this.label = label;
            this.point = point;
        }
    }
}
