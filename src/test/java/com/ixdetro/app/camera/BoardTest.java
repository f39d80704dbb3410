/*
 * Checks Board.score at chosen polar positions and the coordinates Board.calibPoint gives for
 * calibration labels. The at helper turns a radius and a bearing measured clockwise from the top
 * into board millimetres with y up, so 0° faces 20 and 90° faces 6, then formats the hit as
 * label=value.
 */
package com.ixdetro.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BoardTest {
    /** Label and value at radius r (mm), degrees clockwise from the top. */
    private static String at(double r, double degrees) {
        // Subtracting from 90 turns a clockwise-from-top bearing into the usual anticlockwise
        // angle from +x: a bearing of 90° gives a = 0, the point (r, 0).
        double a = Math.toRadians(90 - degrees);
        Board.Hit h = Board.score(new Pt(r * Math.cos(a), r * Math.sin(a)));
        return h.label + "=" + h.value;
    }

    @Test
    public void ringsAndTheirWires() {
        // A point exactly on a ring's outer radius belongs to that ring: R_BULLSEYE is BULL,
        // R_OUTER_BULL is 25, R_TREBLE_OUT is T20, R_DOUBLE_OUT is D20, and only beyond 170 mm is
        // a miss.
        assertEquals("BULL=50", at(0, 0));
        assertEquals("BULL=50", at(Board.R_BULLSEYE, 0));
        assertEquals("25=25", at(Board.R_OUTER_BULL, 0));
        assertEquals("20=20", at(50, 0));
        assertEquals("T20=60", at(Board.R_TREBLE_IN, 0));
        assertEquals("T20=60", at(Board.R_TREBLE_OUT, 0));
        assertEquals("20=20", at(130, 0));
        assertEquals("D20=40", at(Board.R_DOUBLE_IN, 0));
        assertEquals("D20=40", at(Board.R_DOUBLE_OUT, 0));
        assertEquals("MISS=0", at(170.01, 0));
    }

    @Test
    public void sectorsEachSideOfABoundary() {
        // Sectors are 18° wide and centred on their number, so 20 spans ±9°: 8.9° is still 20,
        // 9.1° is 1 and −9.1° is 5.
        assertEquals("20=20", at(50, 8.9));
        assertEquals("1=1", at(50, 9.1));
        assertEquals("5=5", at(50, -9.1));
        assertEquals("T6=18", at(100, 90));
        assertEquals("D3=6", at(165, 180));
        assertEquals("11=11", at(130, 270));
        assertEquals("12=12", at(50, 332.9));
        assertEquals("5=5", at(50, 333.1));
        assertEquals("20=20", at(50, 351.1));
    }

    @Test
    public void calibrationPoints() {
        Pt six = Board.calibPoint("6");
        // (167.9, 26.6) is about 170 mm out at 9° above the +x axis, on the outer double wire
        // where two sectors meet.
        assertEquals(167.9, six.x, 0.05);
        assertEquals(26.6, six.y, 0.05);
        assertEquals(Board.R_DOUBLE_OUT, Math.hypot(Board.calibPoint("20").x, Board.calibPoint("20").y), 1e-9);
        assertNull(Board.calibPoint("dart"));
    }
}
