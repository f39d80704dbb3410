package com.ixdetro.app.camera;

import java.util.Locale;

/** An immutable 2-D point: full-frame pixels or board millimetres, as the caller uses it. */
public final class Pt {
    public final double x, y;

    public Pt(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Euclidean distance between two points. */
    public static double dist(Pt a, Pt b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    @Override public String toString() {
        return String.format(Locale.US, "(%.1f, %.1f)", x, y);
    }
}
