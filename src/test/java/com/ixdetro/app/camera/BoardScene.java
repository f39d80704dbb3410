package com.ixdetro.app.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * A dartboard placed in a 1280×720 frame by a homography of the test's own (board mm → frame
 * pixels, y up on the board and down in the frame), and the detections a model would give for
 * it: the calibration crossings at {@link Board#calibPoint} and darts at board points.
 */
public final class BoardScene {
    public static final int W = 1280, H = 720;
    public static final String[] CALIBRATION = {"20", "3", "11", "6", "9", "15"};
    private final Homography toFrame;

    public BoardScene(double centreX, double centreY, double pxPerMm) {
        toFrame = new Homography(new double[]{pxPerMm, 0, centreX, 0, -pxPerMm, centreY, 0, 0, 1});
    }

    public Pt frame(Pt board) {
        return toFrame.apply(board);
    }

    /** The first {@code points} calibration crossings, then a dart at each board point. */
    public List<Detection> detections(int points, Pt... darts) {
        List<Detection> out = new ArrayList<>();
        for (int i = 0; i < points; i++) out.add(new Detection(CALIBRATION[i], 0.9f, frame(Board.calibPoint(CALIBRATION[i]))));
        for (Pt dart : darts) out.add(new Detection("dart", 0.8f, frame(dart)));
        return out;
    }

    /** A detector that sees this scene, whatever the crop. */
    public Processor.CropDetector detector(int points, Pt... darts) {
        return (x, y, side) -> detections(points, darts);
    }
}
