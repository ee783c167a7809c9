/*
 * Runs level 3 through GameHost and checks its wave events by polling the screen dump in short
 * waits; it also builds a wave dictionary by hand for ARGameWaveSetup.waveWithDictionary. One test
 * waits for the warning and the shake icon, then shakes and checks the push frame, the map offset
 * and the icon's removal. Another kills a red gummy with taps and follows its chest and the
 * label's count. The last checks that an empty bonus list loads and that a missing MonstersInWave
 * gives null.
 */
package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 3's waves: the warning, the shake icon and the shake, a red gummy's drop and item bonus. */
@RunWith(RobolectricTestRunner.class)
public class WaveEventsTest {
    private GameHost host;

    @Before
    public void freshProcess() throws Exception {
        GameHost.freshProcess();
    }


    @Test
    public void warningAndShakeIconShowAndAShakeThrowsTheGummies() {
        host = GameHost.atLevel(3);
        // Polls at most 20 times for 0.25 s, so the warning has 5 s to appear before the asserts
        // below.
        for (int i = 0; i < 20 && !host.screen().contains("hereTheyCome"); i++)
            host.waitSeconds(0.25);
        assertTrue(host.screen(), host.screen().contains("hereTheyCome.png"));
        assertTrue(host.screen(), host.screen().contains("ARShakeIconPopup"));
        // Waits up to 20 × 0.5 s = 10 s for at least two gummies, then one second more before the
        // shake.
        for (int i = 0; i < 20 && host.prims("Gummy").size() < 2; i++)
            host.waitSeconds(0.5);
        host.waitSeconds(1);
        String before = host.screen();
        assertFalse(before, before.contains("gummy_push"));
        host.shake();
        String after = host.screen();
        assertTrue(after, after.contains("gummy_push.png"));
        // The shake must leave the tiled map displaced: the sum of its x and y must differ from 0
        // by more than 0.01.
        assertNotEquals(0f, ARGameController.gameController().getPlayScene().getTiledMap().getPosition().x
                + ARGameController.gameController().getPlayScene().getTiledMap().getPosition().y, 0.01f);
        host.waitSeconds(2);
        assertFalse(host.screen(), host.screen().contains("ARShakeIconPopup"));
    }

    @Test
    public void aRedGummyDropsAChestAndGivesSpikesAndTheChestGivesALure() {
        host = GameHost.atLevel(3);
        ARGamePrimitive red = host.gummyInside("GummyRed");
        host.waitSeconds(1);
        assertFalse(host.screen(), host.screen().contains("icon_spikes"));
        // Taken before the taps, so the chest's cell is compared with where the gummy stood.
        Types.ARPointInt at = red.getMapPosition();
        // Four taps on the red gummy's walk frame must bring its hit points to zero or below.
        for (int t = 0; t < 4; t++)
            host.tapOn("gummy_red_walk");
        assertTrue(red.getHitPoints() <= 0);
        host.waitSeconds(2);
        ARGamePrimitive chest = host.prims("Chest").get(0);
        assertEquals(at.x, chest.getMapPosition().x);
        assertEquals(at.y, chest.getMapPosition().y);
        String before = host.screen();
        assertTrue(before, before.contains("frame icon_spikes.png"));
        // The label at (77,280) next to the spikes icon reads 2 before the chest is tapped and 3
        // after.
        assertTrue(before, before.contains("CCLabel at (77,280) size 18x18 \"2\""));
        host.tapOn("chest");
        host.waitSeconds(2);
        assertTrue(host.screen(), host.screen().contains("CCLabel at (77,280) size 18x18 \"3\""));
    }

    /** A wave whose BonusItem list is empty loads with no bonus; one without MonstersInWave is rejected. */
    @Test
    public void aWaveWithAnEmptyBonusListLoadsAndOneWithoutMonstersIsRejected() {
        // A wave dictionary with one placement, an empty MonstersInWave map and an empty BonusItem
        // list, which is expected to load.
        HashMap<String, Object> wave = new HashMap<String, Object>();
        wave.put("Flags", 0);
        wave.put("RelaxTime", 1);
        wave.put("IddleTime", 0);
        wave.put("Placements", new ArrayList<Object>(Arrays.asList(0)));
        wave.put("MonstersInWave", new HashMap<String, Object>());
        wave.put("BonusItem", new ArrayList<Object>());
        assertTrue(ARGameWaveSetup.waveWithDictionary(wave).getBonus().isEmpty());
        // Only MonstersInWave differs between the two calls, so its absence alone must turn the
        // result into null.
        wave.remove("MonstersInWave");
        assertNull(ARGameWaveSetup.waveWithDictionary(wave));
    }
}
