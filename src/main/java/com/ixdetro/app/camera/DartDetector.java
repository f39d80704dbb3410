/*
 * Wraps an ONNX Runtime session for the dart model. The constructor builds the session from raw
 * model bytes, detect runs one 1×3×800×800 float tensor through it, and decode turns the
 * channels-first output into labelled centre points in frame pixels. decode keeps each anchor's
 * best class above CONF, then walks candidates from highest score down. A candidate is dropped
 * when it overlaps an already kept box of the same class by more than IOU. Survivors are scaled
 * from model space back through the crop origin and side. close releases the session.
 */
package com.ixdetro.app.camera;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs the dart YOLO model (800×800 RGB input) on ONNX Runtime
 *  ({@code ai.onnxruntime}) and decodes its output with per-class NMS at the
 *  {@link #CONF}/{@link #IOU} thresholds. {@link #LABELS} index the model's classes. */
public final class DartDetector implements AutoCloseable {

    public static final int INPUT_SIZE = 800;
    public static final float CONF = 0.20f;
    public static final float IOU = 0.60f;
    private static final int MAX_DETECTIONS = 100;

    /** One label per class channel of the model output. */
    public static final String[] LABELS = {"20", "3", "11", "6", "dart", "9", "15"};

    private final OrtEnvironment env;
    private final OrtSession session;
    private final String inputName;
    /**
     * NCHW input shape, so every tensor passed to detect must hold 3 × 800 × 800 = 1,920,000
     * floats.
     */
    private final long[] shape = {1, 3, INPUT_SIZE, INPUT_SIZE};

    /**
     * {@code intraOpThreads} ≤ 0 leaves the runtime default. {@code disableKleidiAi}
     * turns off the KleidiAI microkernels in the CPU backend.
     */
    public DartDetector(byte[] model, int intraOpThreads, boolean disableKleidiAi)
            throws OrtException {
        this.env = OrtEnvironment.getEnvironment();
        // The options are closed by try-with-resources once the session exists, since they are
        // only needed to create it.
        try (OrtSession.SessionOptions opts = new OrtSession.SessionOptions()) {
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            if (disableKleidiAi) {
                opts.addConfigEntry("mlas.disable_kleidiai", "1");
            }
            if (intraOpThreads > 0) opts.setIntraOpNumThreads(intraOpThreads);
            this.session = env.createSession(model, opts);
        }
        // The model is fed through its first declared input only.
        this.inputName = session.getInputNames().iterator().next();
    }

    /** KleidiAI left enabled. */
    public DartDetector(byte[] model, int intraOpThreads) throws OrtException {
        this(model, intraOpThreads, false);
    }

    public List<Detection> detect(float[] tensor, double cropOriginX,
                                  double cropOriginY, double cropSide) throws OrtException {
        // FloatBuffer.wrap shares the caller's array rather than copying it.
        FloatBuffer buf = FloatBuffer.wrap(tensor);
        try (OnnxTensor input = OnnxTensor.createTensor(env, buf, shape);
             OrtSession.Result result = session.run(Collections.singletonMap(inputName, input))) {
            OnnxTensor out = (OnnxTensor) result.get(0);           // [1, 4+C, anchors]
            long[] s = out.getInfo().getShape();
            int channels = (int) s[1];
            int anchors = (int) s[2];
            FloatBuffer fb = out.getFloatBuffer();
            // Output values are copied into a plain array because the output tensor is released
            // when the Result closes at the end of this block.
            float[] flat = new float[fb.remaining()];
            fb.get(flat);
            return decode(flat, channels, anchors, cropOriginX, cropOriginY, cropSide);
        }
    }

    /** Channels-first flat buffer: `[c * anchors + a]`. Boxes are cx,cy,w,h in
     *  the 800×800 model space; returned detections are in full-frame pixels. */
    public static List<Detection> decode(float[] flat, int channels, int anchors,
                                         double cropOriginX, double cropOriginY,
                                         double cropSide) {
        // Output channels beyond LABELS are ignored, so the LABELS lookup below cannot go out of
        // range. Seven labels match an 11-channel output.
        int classCount = Math.min(channels - 4, LABELS.length);

        // Each candidate: {cx, cy, w, h, score, class}.
        List<float[]> candidates = new ArrayList<>();
        for (int a = 0; a < anchors; a++) {
            int bestCls = -1;
            // Starting at 0 means an anchor whose class scores are all zero or negative keeps
            // bestCls at -1 and is skipped.
            float bestScore = 0f;
            for (int c = 0; c < classCount; c++) {
                float s = flat[(4 + c) * anchors + a];
                if (s > bestScore) {
                    bestScore = s;
                    bestCls = c;
                }
            }
            if (bestCls < 0 || bestScore < CONF) continue;
            candidates.add(new float[]{
                    flat[a], flat[anchors + a], flat[2 * anchors + a],
                    flat[3 * anchors + a], bestScore, bestCls});
        }
        // Sorting by descending score makes the greedy pass keep the strongest box of each
        // overlapping cluster.
        Collections.sort(candidates, (l, r) -> Float.compare(r[4], l[4]));

        Map<Integer, List<float[]>> kept = new HashMap<>();
        List<Detection> result = new ArrayList<>();
        // With a 1200 px crop the scale is 1.5, so a centre x of 400 in model space lands at
        // cropOriginX + 600.
        double scale = cropSide / INPUT_SIZE;
        for (float[] cand : candidates) {
            int cls = (int) cand[5];
            List<float[]> sameClass = kept.get(cls);
            if (sameClass == null) {
                sameClass = new ArrayList<>();
                kept.put(cls, sameClass);
            }
            boolean overlapped = false;
            for (float[] k : sameClass) {
                // Only boxes of the same class suppress each other, so an overlapping "dart" box
                // and "20" box both survive.
                if (iou(cand, k) > IOU) {
                    overlapped = true;
                    break;
                }
            }
            if (overlapped) continue;
            sameClass.add(cand);
            result.add(new Detection(
                    LABELS[cls], cand[4],
                    new Pt(cropOriginX + cand[0] * scale,
                           cropOriginY + cand[1] * scale)));
            // Stops after 100 kept detections; the lower-scoring candidates left over are
            // discarded.
            if (result.size() >= MAX_DETECTIONS) break;
        }
        return result;
    }

    /**
     * With two 10×10 boxes offset 5 px in x, the intersection is 5 × 10 = 50 and the union is 100
     * + 100 − 50 = 150. That gives about 0.33, under IOU, so both are kept.
     */
    private static float iou(float[] a, float[] b) {
        float lx = a[0] - a[2] / 2, rx = a[0] + a[2] / 2;
        float ly = a[1] - a[3] / 2, ry = a[1] + a[3] / 2;
        float blx = b[0] - b[2] / 2, brx = b[0] + b[2] / 2;
        float bly = b[1] - b[3] / 2, bry = b[1] + b[3] / 2;
        float inter = Math.max(0, Math.min(rx, brx) - Math.max(lx, blx))
                * Math.max(0, Math.min(ry, bry) - Math.max(ly, bly));
        float union = a[2] * a[3] + b[2] * b[3] - inter;
        // Degenerate boxes with zero union count as no overlap instead of dividing by zero.
        return union > 0 ? inter / union : 0;
    }

    /**
     * Only the session is released; any OrtException is swallowed, so close never throws.
     */
    @Override
    public void close() {
        try {
            session.close();
        } catch (OrtException ignored) {
        }
    }
}
