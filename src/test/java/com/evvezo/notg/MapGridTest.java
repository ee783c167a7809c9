package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cocos2d.types.CGPoint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cell grid, path search, hit test and walking that gummies and items rest on: cell reservations and their
 * release, varied waiting times, the tap's choice among overlapping gummies, the path search's costs and target.
 */
@RunWith(RobolectricTestRunner.class)
public class MapGridTest {
    private GameHost host;
    private ARGameLevelController level;

    @Before
    public void enterLevelOne() throws Exception {
        GameHost.freshProcess();
        host = GameHost.atLevel(1);
        host.waitSeconds(0.9);
        level = ARGameController.gameController().getPlayScene().getGameLevelController();
    }

    private ARPrimitiveProfile profile(String name) {
        return (ARPrimitiveProfile) level.getGlobalPrimProfiles().get(name);
    }

    private static Types.ARPointInt cell(int x, int y) {
        return new Types.ARPointInt(x, y);
    }

    private static List<String> cells(ARMapPath path) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; path.positionAtStep(i).x >= 0; i++) {
            out.add(path.positionAtStep(i).x + "," + path.positionAtStep(i).y);
        }
        return out;
    }

    @Test
    public void aLureOnAGummysCellIsTakenOnWithoutAWalkAndFreesTheCellWhenGone() {
        Types.ARPointInt spot = cell(6, 7);
        ARGamePrimitive lure = level.spawnPrimitiveAtPos(spot, profile("Lure"));
        // A lure dropped next to the house on the cell that a gummy walks into.
        ARGamePrimitive gummy = level.spawnPrimitiveAtPos(cell(6, 7), profile("Gummy"));
        // It turns from the house to the lure in its own cell: it never claims to walk without a walk.
        for (int i = 0; i < 60; i++) {
            host.waitSeconds(0.05);
            Object objective = GameHost.field(gummy, "activeObjective");
            if (objective != null && Integer.valueOf(1).equals(GameHost.field(objective, "state"))) {
                assertNotNull(GameHost.field(objective, "moveHandler"));
            }
        }
        gummy.killPrimitiveAnimated(false);
        assertFalse(gummy.isActive());
        assertFalse(level.canPutProfile(profile("Gummy"), spot));
        lure.killPrimitiveAnimated(false);
        assertTrue(level.canPutProfile(profile("Gummy"), spot));
    }

    @Test
    public void aWalkBlockedByTwoGummiesWaitsAVariedTimeAndLeavesTheirCellFull() {
        Types.ARPointInt next = cell(3, 11);
        level.incrementCellUsage(next);
        level.incrementCellUsage(next);
        Set<Double> waits = new HashSet<Double>();
        List<ARPrimMoveHandler> walks = new ArrayList<ARPrimMoveHandler>();
        for (int i = 0; i < 4; i++) {
            ARGamePrimitive walker = level.primitiveFromProfile(profile("Gummy"));
            level.occupyCell(cell(3, 12), walker);
            walker.setLayerPosition(level.mapToLayer(cell(3, 12)));
            ARPrimMoveHandler walk = new ARPrimMoveHandler(walker);
            walk.startWithPath(new ARMapPath(new Integer[] {3 + 11 * 15}, 1, 15), 1f);
            walks.add(walk);
            waits.add((Double) GameHost.field(walk, "timeout"));
            waits.add(new ARPrimAttackHandler(walker).getRandomTimeout());
        }
        assertEquals(8, waits.size());
        host.waitSeconds(1.5);
        for (ARPrimMoveHandler walk : walks) {
            assertFalse(walk.active());
        }
        assertFalse(level.canPutProfile(profile("Gummy"), next));
        // A gummy that walks out of that cell leaves the two reservations counted.
        ARGamePrimitive leaving = level.primitiveFromProfile(profile("Gummy"));
        level.occupyCell(next, leaving);
        level.movePrimitive(leaving, cell(4, 11));
        assertFalse(level.canPutProfile(profile("Gummy"), next));
    }

    @Test
    public void aTapHitsTheFrontOfOverlappingGummies() {
        int[][] cells = {{2, 2}, {3, 2}, {3, 3}, {4, 3}, {4, 4}};
        List<ARGamePrimitive> gummies = new ArrayList<ARGamePrimitive>();
        for (int k = 0; k < cells.length; k++) {
            ARGamePrimitive g = level.spawnPrimitiveAtPos(cell(cells[k][0], cells[k][1]), profile("Gummy"));
            // Caught mid-step, each a little higher, so drawn a little further back, than the one before.
            g.setLayerPosition(CGPoint.make(240 + k, 50 + 5 * k));
            gummies.add(g);
        }
        // Killed one by one, each tap hits the lowest one left: the one drawn in front.
        for (int k = 0; k < gummies.size(); k++) {
            ARGamePrimitive hit = level.primitiveAtLayerPoint(CGPoint.make(245, 72));
            assertSame(gummies.get(k), hit);
            hit.killPrimitiveAnimated(false);
        }
    }

    @Test
    public void thePathSearchWeighsTheNeighboursCountAndReadsAColumnTargetAsAColumn() {
        // A target column from (14,0) to (14,14): the nearest cell of it is straight along the row.
        assertEquals(14, cells(level.getPathFromPoint(cell(0, 14), cell(14, 0), cell(14, 14), false, true)).size());
        // Two equal ways to (6,11): the one through a cell that a gummy holds is avoided.
        level.incrementCellUsage(cell(6, 12));
        List<String> path = cells(level.getPathFromPoint(cell(5, 12), cell(6, 11), cell(6, 11), false, true));
        assertEquals("[5,11, 6,11]", path.toString());
        level.decrementCellUsage(cell(6, 12));
        level.incrementCellUsage(cell(5, 11));
        path = cells(level.getPathFromPoint(cell(5, 12), cell(6, 11), cell(6, 11), false, true));
        assertEquals("[6,12, 6,11]", path.toString());
    }

    @Test
    public void aWalkBlockedAfterAStepWaitsBeforeItsRetry() {
        level.incrementCellUsage(cell(3, 10));
        level.incrementCellUsage(cell(3, 10));
        ARGamePrimitive walker = level.primitiveFromProfile(profile("Gummy"));
        level.occupyCell(cell(3, 12), walker);
        walker.setLayerPosition(level.mapToLayer(cell(3, 12)));
        ARPrimMoveHandler walk = new ARPrimMoveHandler(walker);
        // Half a cell a second: the step to (3,11) takes 2 s, then (3,10) is full.
        walk.startWithPath(new ARMapPath(new Integer[] {3 + 11 * 15, 3 + 10 * 15}, 2, 15), 0.5f);
        host.waitSeconds(2.3);
        assertEquals(11, (int) walker.getMapPosition().y);
        // The time of the step does not count toward the wait of at least 0.75 s.
        assertTrue(walk.active());
    }

    @Test
    public void anExclusivePrimitiveMovedOrRemovedFreesItsCells() {
        ARPrimitiveProfile fence = profile("Fence");
        ARGamePrimitive moved = level.spawnPrimitiveAtPos(cell(2, 2), fence);
        level.movePrimitive(moved, cell(2, 4));
        assertTrue(level.canPutProfile(profile("Gummy"), cell(2, 2)));
        fence.setSize(new Types.ARSizeInt(2, 2));
        ARGamePrimitive wide = level.spawnPrimitiveAtPos(cell(5, 2), fence);
        level.releaseCellOccuppiedByPrim(wide);
        assertTrue(level.canPutProfile(profile("Gummy"), cell(6, 3)));
    }

    @Test
    public void aWideProfileIsCheckedUpToTheMapEdgeAndNotPastIt() {
        // The map is 15 cells wide and high; 3x3 footprints, one shared and one exclusive.
        ARPrimitiveProfile shared = profile("Chest");
        ARPrimitiveProfile exclusive = profile("Rock");
        shared.setSize(new Types.ARSizeInt(3, 3));
        exclusive.setSize(new Types.ARSizeInt(3, 3));
        level.incrementCellUsage(cell(14, 6));
        level.incrementCellUsage(cell(14, 6));
        assertFalse(level.canPutProfile(shared, cell(12, 5)));
        assertTrue(level.canPutProfile(shared, cell(12, 8)));
        assertFalse(level.canPutProfile(shared, cell(13, 8)));
        level.spawnPrimitiveAtPos(cell(14, 12), profile("Fence"));
        assertFalse(level.canPutProfile(exclusive, cell(12, 12)));
        assertFalse(level.canPutProfile(exclusive, cell(8, 13)));
    }

    @Test
    public void aGummyRestartedOnATargetThatTakesNoWeaponLeavesItAlone() {
        ARGamePrimitive gummy = level.spawnPrimitiveAtPos(cell(6, 9), profile("Gummy"));
        ARSeekNDestroyObjective seek = (ARSeekNDestroyObjective) gummy.getObjectives().get(0);
        // It set out for the house with its bite; stopped, it is sent at a fence, which takes no weapon.
        assertTrue(seek.active());
        seek.stop();
        gummy.setOverridedTarget(level.spawnPrimitiveAtPos(cell(6, 10), profile("Fence")));
        assertFalse(seek.start());
    }
}
