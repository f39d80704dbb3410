/*
 * Drives ThrowEngine frame by frame with dart points in board millimetres and records its
 * callbacks: confirmed dart labels go into darts and completed visits into visits. see passes its
 * points as one analysis frame with a rising frame number, seeFor repeats it, and calling either
 * with no points gives an empty frame. The tests cover confirmation by repeated sightings within a
 * window, the match radius, the limit of three darts a visit, take-out after empty frames, undo,
 * and camera moves.
 */
package com.ixdetro.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ThrowEngineTest {
    private final ThrowEngine engine = new ThrowEngine();
    private final List<String> darts = new ArrayList<>();
    private final List<List<Board.Hit>> visits = new ArrayList<>();
    private int frame = 0;

    @Before
    public void wire() {
        engine.onDartConfirmed = h -> darts.add(h.label);
        engine.onVisitComplete = visits::add;
    }

    private void see(Pt... points) {
        engine.update(Arrays.asList(points), true, ++frame);
    }

    private void seeFor(int frames, Pt... points) {
        for (int i = 0; i < frames; i++) see(points);
    }

    /**
     * T20 at 101 mm lies in the treble, D6 at 165 mm in the double, S3 is 50 mm straight down in
     * single 3, and BULL is next to the centre.
     */
    private static final Pt T20 = new Pt(0, 101), D6 = new Pt(165, 0), S3 = new Pt(0, -50), BULL = new Pt(1, 1);

    @Test
    public void aDartIsConfirmedOnItsFourthSightingWithinTheWindow() {
        seeFor(3, T20);
        assertTrue(darts.isEmpty());
        see(T20);
        assertEquals(Collections.singletonList("T20"), darts);

        // Seen every sixth frame: the fourth sighting comes 18 frames after the first.
        for (int i = 0; i < 4; i++) {
            see(D6);
            seeFor(5);
        }
        // Seen every fifth frame: the fourth sighting comes 15 frames after the first.
        for (int i = 0; i < 4; i++) {
            see(S3);
            if (i < 3) seeFor(4);
        }
        // D6, seen four times over 18 frames, is not confirmed, while S3 over 15 frames is, so the
        // window lies between those spans.
        assertEquals(Arrays.asList("T20", "3"), darts);
    }

    @Test
    public void aSpreadClusterOrPointsBeyondTheMatchRadiusAreNotConfirmed() {
        // Alternating between 101 and 106 mm is a 5 mm spread, and stepping x by 9 mm a frame
        // never repeats a point; neither gets confirmed.
        for (int i = 0; i < 8; i++) see(i % 2 == 0 ? T20 : new Pt(0, 106));
        for (int i = 0; i < 8; i++) see(new Pt(-60 + 9 * i, 50));
        assertTrue(darts.isEmpty());
    }

    @Test
    public void atMostThreeDartsAVisit() {
        // Four darts are seen together, but only three are confirmed and the visit holds three.
        seeFor(4, T20, D6, S3, BULL);
        assertEquals(3, darts.size());
        assertEquals(3, engine.visit().size());
    }

    @Test
    public void takeOutCountsOnlyAnalysisFrames() {
        seeFor(4, T20);
        seeFor(7);
        // Frames passed with false do not count toward take-out: seven empty analysis frames plus
        // twenty others leave the visit open, and the eighth empty analysis frame completes it and
        // clears the visit.
        for (int i = 0; i < 20; i++) engine.update(Collections.emptyList(), false, ++frame);
        assertTrue(visits.isEmpty());
        see();
        assertEquals(1, visits.size());
        assertEquals("T20", visits.get(0).get(0).label);
        assertTrue(engine.visit().isEmpty());
    }

    @Test
    public void undoLetsADartStillThereBeConfirmedAgain() {
        seeFor(4, T20);
        // After the undo, T20 is still in view and is confirmed again after four more sightings,
        // so the visit holds one dart.
        engine.undoLast();
        assertTrue(engine.visit().isEmpty());
        seeFor(4, T20);
        assertEquals(Arrays.asList("T20", "T20"), darts);
        assertEquals(1, engine.visit().size());
    }

    @Test
    public void cameraMovedKeepsTheVisit() {
        seeFor(4, T20);
        // cameraMoved clears the live candidates but keeps the confirmed dart in the visit.
        engine.cameraMoved();
        assertEquals(1, engine.visit().size());
        assertTrue(engine.liveCandidates().isEmpty());
    }
}
