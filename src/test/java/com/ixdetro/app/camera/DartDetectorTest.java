/*
 * Tests DartDetector.decode on hand-built model output, and tests loading the detector. box builds
 * one anchor's channel vector (cx, cy, w, h, then one score per label), and decode lays several
 * anchors out channels-first before formatting each resulting Detection. The cases cover the score
 * threshold, the choice of the best class, suppression of overlapping boxes within a class, and
 * the mapping from model coordinates into frame pixels. The last test runs the bundled ONNX asset
 * and feeds the constructor a three-byte array.
 */
package com.ixdetro.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ai.onnxruntime.OrtException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DartDetectorTest {
    /**
     * Four box values, then one score per label. The tests use index 0 for "20", 3 for "6", 4 for
     * "dart", 5 for "9" and 6 for "15".
     */
    private static final int CHANNELS = 4 + DartDetector.LABELS.length;

    /** One anchor of model output: a box in model space and its score for one class. */
    private static float[] box(float cx, float cy, float w, float h, int cls, float score) {
        float[] a = new float[CHANNELS];
        a[0] = cx; a[1] = cy; a[2] = w; a[3] = h;
        a[4 + cls] = score;
        return a;
    }

    /** Decoded detections as "label confidence (x, y)", for anchors laid out channels-first. */
    private static List<String> decode(double cropX, double cropY, double side, float[]... anchors) {
        float[] flat = new float[CHANNELS * anchors.length];
        for (int a = 0; a < anchors.length; a++) {
            // Element c of anchor a goes to flat[c * count + a], so every anchor's cx comes first,
            // then every cy, and so on.
            for (int c = 0; c < CHANNELS; c++) flat[c * anchors.length + a] = anchors[a][c];
        }
        List<String> out = new ArrayList<>();
        for (Detection d : DartDetector.decode(flat, CHANNELS, anchors.length, cropX, cropY, side)) out.add(d.toString());
        return out;
    }

    @Test
    public void theThresholdTheBestClassAndTheLabels() {
        // Class 2 scores 0.3 but class 5 scores 0.6, so this anchor comes out as "9" at 0.6.
        float[] twoClasses = box(600, 600, 10, 10, 2, 0.3f);
        twoClasses[4 + 5] = 0.6f;
        // 0.2 is kept and 0.19 dropped, so the threshold lies between them; results are listed
        // from highest confidence down.
        assertEquals(List.of("dart 0.900 (500.0, 500.0)", "9 0.600 (600.0, 600.0)", "20 0.200 (100.0, 100.0)"),
            decode(0, 0, 800, box(100, 100, 10, 10, 0, 0.2f), box(300, 300, 10, 10, 1, 0.19f),
                box(500, 500, 10, 10, 4, 0.9f), twoClasses));
    }

    @Test
    public void suppressionIsWithinAClassOnly() {
        // The 0.7 dart almost covers the 0.9 dart and is suppressed. The class-3 box in the same
        // place survives because suppression stays within a class, and so does the dart 40 px
        // over, whose box only touches the first.
        assertEquals(List.of("dart 0.900 (400.0, 400.0)", "6 0.800 (402.0, 400.0)", "dart 0.500 (440.0, 400.0)"),
            decode(0, 0, 800, box(400, 400, 40, 40, 4, 0.9f), box(402, 400, 40, 40, 4, 0.7f),
                box(402, 400, 40, 40, 3, 0.8f), box(440, 400, 40, 40, 4, 0.5f)));
    }

    @Test
    public void boxesAreScaledAndOffsetIntoFramePixels() {
        // The scale is side/800, with the crop origin added: 400 × 1200/800 + 300 = 900 and 200 ×
        // 1.5 + 100 = 400.
        assertEquals(List.of("15 0.500 (900.0, 400.0)"), decode(300, 100, 1200, box(400, 200, 10, 10, 6, 0.5f)));
    }

    @Test
    public void detectRunsTheStandInModelAndABadModelThrows() throws Exception {
        ByteArrayOutputStream model = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("camera-beta/DartsBeta.onnx")) {
            in.transferTo(model);
        }
        try (DartDetector detector = new DartDetector(model.toByteArray(), 1)) {
            float[] tensor = new float[3 * DartDetector.INPUT_SIZE * DartDetector.INPUT_SIZE];
            // A zero-filled three-channel input with the crop (280, 0, 720), the centred square of
            // a 1280×720 frame, gives no detections.
            assertTrue(detector.detect(tensor, 280, 0, 720).isEmpty());
        }
        // Bytes that are not a valid model make the constructor throw OrtException.
        assertThrows(OrtException.class, () -> new DartDetector(new byte[]{1, 2, 3}, 1));
    }
}
