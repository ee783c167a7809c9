package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The win criteria once the waves are done, even when the last gummy dies before the last wave ends; a bomb that
 * rises back keeps its shadow on the ground.
 */
@RunWith(RobolectricTestRunner.class)
public class WinCriteriaAndBombTest {
    private GameHost host;
    private ARGameLevelController level;

    @Before
    public void enterLevelOne() throws Exception {
        GameHost.freshProcess();
        host = GameHost.atLevel(1);
        level = ARGameController.gameController().getPlayScene().getGameLevelController();
    }

    @Test
    public void gummiesKilledAsTheyComeWinTheLevel() {
        // A last wave that spaces its gummies: the last one is killed before the waves are done.
        List<?> waves = level.getLevelSetup().getWaveDefinition();
        ((ARGameWaveSetup) waves.get(waves.size() - 1)).setRelaxTime(2);
        int killed = 0;
        for (int i = 0; i < 80 && !host.screen().contains("ARLevelWinDialog"); i++) {
            host.waitSeconds(0.25);
            List<?> gummies = (List<?>) level.getObjectListPerTag().get("Gummy");
            if (gummies != null) {
                for (Object gummy : new ArrayList<Object>(gummies)) {
                    if (((ARGamePrimitive) gummy).isActive()) {
                        ((ARGamePrimitive) gummy).killPrimitive();
                        killed++;
                    }
                }
            }
        }
        assertTrue(host.screen(), host.screen().contains("ARLevelWinDialog"));
        // The win dialog counts each gummy killed.
        assertTrue(host.screen(), host.screen().matches("(?s).*\"Gummis Crushed\"\n +CCLabel at [^\n]* \"" + killed + "\"\n.*"));
    }

    @Test
    public void aBombThatRisesBackKeepsItsShadowOnTheGround() {
        ARPrimitiveProfile bombProfile = (ARPrimitiveProfile) level.getGlobalPrimProfiles().get("Bomb");
        bombProfile.getTags().add("BackToStartPos");
        ARGamePrimitive bomb = level.spawnPrimitiveAtPos(new Types.ARPointInt(3, 10), bombProfile);
        float ground = bomb.getLayerPosition().y;
        float highest = ground;
        for (int i = 0; i < 60 && bomb.isActive(); i++) {
            host.waitSeconds(0.05);
            highest = Math.max(highest, bomb.getLayerPosition().y);
        }
        assertTrue(!bomb.isActive());
        assertEquals(ground, highest, 0.01);
    }
}
