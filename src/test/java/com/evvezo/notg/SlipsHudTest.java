package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.cocos2d.events.CCTouchDispatcher;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The HUD's inventory slider and leaving a level from its options (D10, D14, D24, D35, D38). */
@RunWith(RobolectricTestRunner.class)
public class SlipsHudTest {
    private GameHost host;

    @Before
    public void start() throws Exception {
        GameHost.freshProcess();
        host = new GameHost();
        host.waitSeconds(5);
    }

    private void enterLevel() {
        host.tapOn("menuCallback");
        host.waitSeconds(3);
        host.tap(240, 160);
        host.waitSeconds(1);
    }

    private static String cells() {
        ARGameHUDLayer hud = ARGameController.gameController().getPlayScene().getHudLayer();
        StringBuilder out = new StringBuilder();
        for (Object p : (Object[]) GameHost.field(hud, "cellProfiles")) {
            out.append(p == null ? "-" : ((ARPrimitiveProfile) p).getName()).append(' ');
        }
        return out.toString().trim();
    }

    private static long hudDelegates() {
        List<?> entries = (List<?>) GameHost.field(CCTouchDispatcher.sharedDispatcher(), "entries_");
        return entries.stream().filter(e -> GameHost.field(e, "delegate") instanceof ARGameHUDLayer).count();
    }

    @Test
    public void aTapOnAnOpenSlidersCellMovesItFirstAndDroppingTheLastItemOfALowerCellKeepsTheOthers() {
        enterLevel();
        ARGameHUDLayer hud = ARGameController.gameController().getPlayScene().getHudLayer();
        hud.updateConstruction("AirStrike", 1);
        hud.updateConstruction("Bomb", 2);
        hud.updateConstruction("Spikes", 1);
        hud.updateConstruction("Lure", 1);
        host.tap(75, 258);
        host.waitSeconds(0.5);
        // A tap on cell 3 of the open slider, with the small slip a finger makes.
        host.drag(29, 240, 31, 241);
        assertEquals("Lure AirStrike Bomb Spikes - - - - -", cells());
        // The last Spikes, from cell 3, onto the field.
        host.drag(29, 240, 352, 112);
        host.waitSeconds(0.5);
        assertEquals("Lure AirStrike Bomb - - - - - -", cells());
    }

    @Test
    public void leavingALevelFromItsOptionsDropsTheHudAndEndsTheLevelsTimedEvent() {
        assertSame(ARFlurryAnalytics.flurryAnalytics(), Thread.getDefaultUncaughtExceptionHandler());
        enterLevel();
        assertEquals(1, hudDelegates());
        host.tapOn("optionsButtonToched");
        host.waitSeconds(0.5);
        host.tapOn("restartLevel");
        host.waitSeconds(3);
        assertEquals(0, hudDelegates());
        host.tap(240, 160);
        host.waitSeconds(1);
        host.tapOn("optionsButtonToched");
        host.waitSeconds(0.5);
        host.tapOn("mainMenu");
        host.waitSeconds(1);
        assertTrue(host.runningScene() instanceof ARMainMenuScene);
        assertEquals(0, hudDelegates());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.equals("endTimedEvent PlayTime - Level1")));
        assertFalse(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.equals("logEvent PlayTime - Level1")));
    }
}
