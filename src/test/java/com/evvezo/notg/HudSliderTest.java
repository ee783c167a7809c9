package com.evvezo.notg;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HUD's inventory slider: a tap on a lower cell moves its item to the front, and using up the last item of a
 * lower cell keeps the other items in their order.
 */
@RunWith(RobolectricTestRunner.class)
public class HudSliderTest {
    private GameHost host;

    @Before
    public void enterLevelOne() throws Exception {
        GameHost.freshProcess();
        host = GameHost.atLevel(1);
    }

    private static String cells() {
        ARGameHUDLayer hud = ARGameController.gameController().getPlayScene().getHudLayer();
        StringBuilder out = new StringBuilder();
        for (Object p : (Object[]) GameHost.field(hud, "cellProfiles")) {
            out.append(p == null ? "-" : ((ARPrimitiveProfile) p).getName()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void aTapOnAnOpenSlidersCellMovesItFirstAndDroppingTheLastItemOfALowerCellKeepsTheOthers() {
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
}
