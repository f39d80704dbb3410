package com.ixdetro.app.camera;

import java.util.Locale;

/** One detection: class label, confidence and centre point in full-frame pixels. */
public final class Detection {
    public final String label;
    public final float confidence;
    public final Pt point;

    public Detection(String label, float confidence, Pt point) {
        this.label = label;
        this.confidence = confidence;
        this.point = point;
    }

    @Override public String toString() {
        // Locale.US fixes the decimal point regardless of device locale.
        return label + " " + String.format(Locale.US, "%.3f", confidence) + " " + point;
    }
}
