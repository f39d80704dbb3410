/*
 * Drives the camera Processor frame by frame with synthetic board images and follows one dart from
 * start to finish: the board becomes ready, a dart is confirmed and scored, and the visit is
 * reported once the dart has been taken out.
 */
package com.ixdetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.ixdetro.app.camera.Board;
import com.ixdetro.app.camera.BoardScene;
import com.ixdetro.app.camera.Processor;
import com.ixdetro.app.camera.Pt;
import com.ixdetro.app.camera.Snapshot;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DartScoringTest {
    @Test
    public void aDartInTreble20IsScoredThenTakenOut() {
        // Built and wired as CameraPanel builds it.
        Processor processor = new Processor(true, null);
        List<Board.Hit> darts = new ArrayList<>();
        List<List<Board.Hit>> visits = new ArrayList<>();
        List<Snapshot> snapshots = new ArrayList<>();
        // The callbacks only append to lists, so the assertions count how many times each one
        // fired.
        processor.engine.onDartConfirmed = darts::add;
        processor.engine.onVisitComplete = visits::add;
        processor.onSnapshot = snapshots::add;

        BoardScene scene = new BoardScene(620, 380, 1.4);
        Snapshot s = null;
        // These are ten empty frames, and each process call emits one snapshot, so ten snapshots
        // are expected.
        for (int i = 0; i < 10; i++) s = processor.process(BoardScene.W, BoardScene.H, scene.detector(6));
        assertTrue(s.ready);
        assertEquals("READY TO DARTS", s.banner);
        assertEquals(10, snapshots.size());

        // Four frames with a dart at (0, 101) must yield a single confirmed dart, scored as treble
        // 20 and worth 60.
        for (int i = 0; i < 4; i++) processor.process(BoardScene.W, BoardScene.H, scene.detector(6, new Pt(0, 101)));
        assertEquals(1, darts.size());
        JSObject dart = OcheCameraPlugin.dart(darts.get(0));
        assertEquals(20, (int) dart.getInteger("segment"));
        assertEquals(3, (int) dart.getInteger("multiplier"));
        assertEquals(60, (int) dart.getInteger("value"));
        assertEquals("T20", snapshots.get(snapshots.size() - 1).visit.get(0).label);

        // After the dart is removed, seven empty frames leave the visit open and the eighth closes
        // it.
        for (int i = 0; i < 7; i++) processor.process(BoardScene.W, BoardScene.H, scene.detector(6));
        assertTrue(visits.isEmpty());
        processor.process(BoardScene.W, BoardScene.H, scene.detector(6));
        assertEquals(1, visits.size());
        assertEquals("T20", visits.get(0).get(0).label);
    }
}
