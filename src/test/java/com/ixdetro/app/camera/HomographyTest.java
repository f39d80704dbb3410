/*
 * Checks Homography by fitting a map from frame points back to board points made with a known
 * perspective matrix, then round-tripping through inverse. It also checks the null results for too
 * few or mismatched points, for a singular matrix and for a point whose homogeneous w is zero.
 */
package com.ixdetro.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class HomographyTest {
    /**
     * Row-major 3×3 with a non-zero bottom row, so the map is a true perspective, not an affine
     * one.
     */
    private static final Homography PERSPECTIVE =
        new Homography(new double[]{1.3, 0.2, 640, -0.1, -1.1, 360, 0.0004, -0.0002, 1});
    private static final List<Pt> BOARD = Arrays.asList(
        new Pt(0, 170), new Pt(170, 0), new Pt(0, -170), new Pt(-170, 0), new Pt(60, 60), new Pt(-30, 90));

    private static void assertNear(Pt expected, Pt actual) {
        assertEquals(expected.x, actual.x, 1e-6);
        assertEquals(expected.y, actual.y, 1e-6);
    }

    @Test
    public void fitMapsThePointsAndInverseRoundTrips() {
        List<Pt> frame = new java.util.ArrayList<>();
        for (Pt p : BOARD) frame.add(PERSPECTIVE.apply(p));
        Homography h = Homography.fit(frame, BOARD);
        for (int i = 0; i < BOARD.size(); i++) assertNear(BOARD.get(i), h.apply(frame.get(i)));
        Pt inside = new Pt(12, -34);
        assertNear(inside, h.apply(h.inverse().apply(inside)));
        // The inverse of the fitted frame-to-board map reproduces the generating matrix.
        assertNear(PERSPECTIVE.apply(inside), h.inverse().apply(inside));
    }

    @Test
    public void tooFewPointsOrASingularMatrixGiveNull() {
        // Three pairs are too few, and lists of unequal length (six frame points against four
        // board points) also give null.
        assertNull(Homography.fit(BOARD.subList(0, 3), BOARD.subList(0, 3)));
        assertNull(Homography.fit(BOARD, BOARD.subList(0, 4)));
        // The second row is twice the first, so the determinant is zero and there is no inverse.
        assertNull(new Homography(new double[]{1, 2, 3, 2, 4, 6, 0, 0, 1}).inverse());
        // For (0, 5) the bottom row gives w = 1·0 + 0·5 + 0 = 0, so apply returns null instead of
        // dividing by zero.
        assertNull(new Homography(new double[]{1, 0, 0, 0, 1, 0, 1, 0, 0}).apply(new Pt(0, 5)));
    }
}
