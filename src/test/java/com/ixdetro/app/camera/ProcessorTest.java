/*
 * Feeds Processor synthetic 1280×720 frames whose detections come from a BoardScene, and checks
 * crop placement, calibration smoothing, rejection of jumps, loss of geometry and the banner text.
 * The processor field keeps its state across calls, so a test's earlier frames set up what later
 * frames see; frames(n, d) runs n frames and returns the last Snapshot. The scene puts the board
 * centre at (640, 360) at 1.2 px/mm.
 */
package com.ixdetro.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class ProcessorTest {
    /**
     * Built with true and no error message; the banner test shows that (false, message) reports
     * that message and (false, null) reports "No model".
     */
    private final Processor processor = new Processor(true, null);
    private final BoardScene scene = new BoardScene(640, 360, 1.2);

    private Snapshot frames(int n, Processor.CropDetector detector) {
        Snapshot s = null;
        for (int i = 0; i < n; i++) s = processor.process(BoardScene.W, BoardScene.H, detector);
        return s;
    }

    @Test
    public void theCropIsCentredUntilTheBoardIsFoundThenFollowsItAndTightensOnceStable() {
        Snapshot s = frames(1, scene.detector(6));
        // Before the board is found the crop is the centred 720 px square: x = (1280 − 720)/2 =
        // 280.
        assertEquals(720, s.cropSide, 1e-9);
        assertEquals(280, s.cropX, 1e-9);
        assertEquals(0, s.cropY, 1e-9);
        s = frames(3, scene.detector(6));
        // Board radius 170 mm × 1.2 px/mm = 204 px.
        assertEquals(204 * 2 * 1.7, s.cropSide, 1e-6);
        assertEquals(640 - 204 * 1.7, s.cropX, 1e-6);
        assertEquals(204 * 2 * 1.7, frames(5, scene.detector(6)).cropSide, 1e-6);
        // The tenth frame reports ready and tightens the crop to 1.35 radii: side 550.8 and y =
        // 360 − 275.4 = 84.6.
        s = frames(1, scene.detector(6));
        assertTrue(s.ready);
        assertEquals(204 * 2 * 1.35, s.cropSide, 1e-6);
        assertEquals(360 - 204 * 1.35, s.cropY, 1e-6);
    }

    @Test
    public void withoutADetectorEveryFrameReportsTheLoadError() {
        Snapshot s = new Processor(false, "Model failed to load: bad file").process(BoardScene.W, BoardScene.H, scene.detector(6));
        assertEquals("Model failed to load: bad file", s.banner);
        assertFalse(s.ready);
        assertEquals("No model", new Processor(false, null).process(BoardScene.W, BoardScene.H, scene.detector(6)).banner);
    }

    @Test
    public void calibrationPointsAreTheMedianOfTheirHistory() {
        frames(4, scene.detector(6));
        BoardScene off = new BoardScene(700, 360, 1.2);
        // Runs one frame with the "20" point shifted 60 px right (700 − 640); the median of its
        // history still returns the true position.
        Snapshot s = frames(1, (x, y, side) -> {
            List<Detection> d = scene.detections(6);
            d.set(0, off.detections(1).get(0));
            return d;
        });
        Pt expected = scene.frame(Board.calibPoint("20"));
        assertEquals("20", s.calibPoints.get(0).label);
        assertEquals(expected.x, s.calibPoints.get(0).point.x, 1e-9);
        assertEquals(expected.y, s.calibPoints.get(0).point.y, 1e-9);
    }

    @Test
    public void aJumpOver25PixelsIsRejectedUntilTheFifth() {
        // The moved scene is 40 px right of the first, more than the 25 px limit.
        frames(10, scene.detector(6));
        // The medians move over on the fifth frame of the moved board; four jumps are refused.
        BoardScene moved = new BoardScene(680, 360, 1.2);
        frames(8, moved.detector(6));
        // After eight frames of the moved board, the old centre still maps to board x = 0, so the
        // homography has not changed; the ninth frame switches it.
        assertEquals(0, processor.homography().apply(scene.frame(new Pt(0, 0))).x, 1e-6);
        frames(1, moved.detector(6));
        assertEquals(0, processor.homography().apply(moved.frame(new Pt(0, 0))).x, 1e-6);
    }

    @Test
    public void geometryIsDroppedAfter30LostFrames() {
        frames(10, scene.detector(6));
        // Two points are too few to hold the board: thirty such frames keep the homography, and
        // the thirty-first drops it along with the rings.
        frames(30, scene.detector(2));
        assertNotNull(processor.homography());
        Snapshot s = frames(1, scene.detector(2));
        assertNull(processor.homography());
        assertTrue(s.rings.isEmpty());
    }

    @Test
    public void bannersForMissingPointsAndASmallBoard() {
        assertEquals("Point the camera at the board", frames(3, scene.detector(0)).banner);
        assertEquals("Show the whole board (3/6 points)", frames(3, scene.detector(3)).banner);
        Processor far = new Processor(true, null);
        Snapshot s = null;
        // At 0.5 px/mm the radius is only 85 px, which brings the zoom prompt even though all six
        // points are seen.
        for (int i = 0; i < 3; i++) s = far.process(BoardScene.W, BoardScene.H, new BoardScene(640, 360, 0.5).detector(6));
        assertEquals("Zoom in (+ or 2x) so the board fills the screen", s.banner);
    }
}
