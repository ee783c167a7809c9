package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.cocos2d.types.CGPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HUD inventory and the items placed from it (level 2: spikes, air strike, bombs; level 3: bullets, lures, fences). */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    private GameHost host;

    @Before
    public void freshProcess() throws Exception {
        GameHost.freshProcess();
    }


    /** Drags the item of a first-row HUD cell so that it lands on map cell (x,y); the HUD lifts it 20 up-left of the finger. */
    private void dragToCell(int hudCell, int x, int y) {
        host.drag(29 + 48 * hudCell, 296, 240 + 16 * (x - y) + 20, 8 * (x + y + 1) - 20);
        host.waitSeconds(0.5);
    }

    private String cell(int hudCell, String count) {
        return "CCLabel at (" + (29 + 48 * hudCell) + ",280) size 18x18 \"" + count + "\"";
    }

    @Test
    public void inventoryShowsItemsOpensClosesAndPlacesASpikeTrapThatHurtsGummies() {
        host = GameHost.atLevel(2);
        String screen = host.screen();
        assertTrue(screen, screen.contains("CCSprite at (9,276) size 40x40 frame icon_spikes.png"));
        assertTrue(screen, screen.contains("CCSprite at (57,276) size 40x40 frame icon_airstrike.png"));
        assertTrue(screen, screen.contains(cell(0, "3")) && screen.contains(cell(1, "1")) && screen.contains(cell(2, "2")));
        // The toggle strip under the first row opens the slider; it closes by itself after 5 s.
        host.tap(75, 252);
        host.waitSeconds(0.5);
        assertTrue(host.screen(), host.screen().contains("hud_slider.png"));
        assertFalse(host.screen(), host.screen().contains("CCSprite at (0,248) size 154x172"));
        host.waitSeconds(5);
        assertTrue(host.screen(), host.screen().contains("CCSprite at (0,248) size 154x172"));
        // A drop over the HUD slides back and keeps the count.
        host.drag(29, 296, 300, 300);
        host.waitSeconds(0.5);
        assertTrue(host.screen(), host.screen().contains(cell(0, "3")));
        assertTrue(host.screen(), host.screen().contains("CCSprite at (9,276) size 40x40 frame icon_spikes.png"));
        // Spikes on three sides of the house.
        dragToCell(0, 6, 7);
        dragToCell(0, 7, 6);
        assertTrue(host.screen(), host.screen().contains(cell(0, "1")));
        assertEquals(2, host.prims("Trap").size());
        int gummiesHurt = 0;
        for (int i = 0; i < 40 && gummiesHurt == 0; i++) {
            host.waitSeconds(0.5);
            closeMessages();
            for (ARGamePrimitive g : host.prims("Gummy"))
                if (g.getHitPoints() < 30)
                    gummiesHurt++;
        }
        assertTrue(gummiesHurt > 0);
        // The traps live 30 s of the device's clock.
        for (int i = 0; i < 70 && !host.prims("Trap").isEmpty(); i++) {
            host.waitSeconds(0.5);
            closeMessages();
        }
        assertTrue(host.prims("Trap").isEmpty());
    }

    private int count(String tag) {
        return host.prims(tag).size();
    }

    private void closeMessages() {
        if (host.screen().contains("ARAlertDialog"))
            host.tap(240, 160);
    }

    @Test
    public void airStrikeAndBombsHurtGummiesAndAMessageHoldsTheLevelAndBringsBombs() {
        host = GameHost.atLevel(2);
        // A tap on the air strike fires it; its emptied cell takes the bombs.
        host.tap(77, 296);
        host.waitSeconds(0.5);
        assertTrue(host.screen(), host.screen().contains("CCSprite at (57,276) size 40x40 frame icon_bomb.png"));
        assertTrue(host.screen(), host.screen().contains(cell(1, "2")));
        HashSet<ARGamePrimitive> bombs = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            host.waitSeconds(0.1);
            bombs.addAll(host.prims("Bomb"));
        }
        assertEquals(3, bombs.size());
        // The message dialog holds the level until it is tapped; its wave brings two bombs.
        for (int i = 0; i < 30 && !host.screen().contains("ARAlertDialog"); i++)
            host.waitSeconds(0.5);
        String during = host.screen();
        assertTrue(during, during.contains("\"More bombs\""));
        assertTrue(during, during.contains(cell(1, "4")));
        String level = during.substring(0, during.indexOf("ARAlertDialog"));
        host.waitSeconds(2);
        assertTrue(host.screen(), host.screen().startsWith(level));
        host.tap(240, 160);
        host.waitSeconds(1);
        assertFalse(host.screen(), host.screen().contains("ARAlertDialog"));
        // A bomb dropped on a gummy falls and kills it.
        ARGamePrimitive target = null;
        for (int i = 0; i < 40 && target == null; i++) {
            host.waitSeconds(0.25);
            for (ARGamePrimitive g : host.prims("Gummy"))
                if (g.getMapPosition().x > 0 && g.getMapPosition().x < 14 && g.getMapPosition().y > 0
                        && g.getMapPosition().y < 14)
                    target = g;
        }
        dragToCell(1, target.getMapPosition().x, target.getMapPosition().y);
        assertTrue(host.screen(), host.screen().contains(cell(1, "3")));
        host.waitSeconds(2);
        assertTrue(target.getHitPoints() <= 0);
    }

    /** Blue gummies with no other gummy within two cells, so that a tap hits them alone. */
    private ArrayList<ARGamePrimitive> blueGummies() {
        ArrayList<ARGamePrimitive> blues = new ArrayList<>();
        for (ARGamePrimitive g : host.prims("Gummy")) {
            boolean alone = g.getProfile().getName().equals("GummyBlue") && g.isActive();
            for (ARGamePrimitive o : host.prims("Gummy"))
                alone &= o == g || Math.abs(o.getMapPosition().x - g.getMapPosition().x)
                        + Math.abs(o.getMapPosition().y - g.getMapPosition().y) > 2;
            if (alone)
                blues.add(g);
        }
        return blues;
    }

    @Test
    public void killingBlueGummiesQuicklyScoresShowsTheComboAndAddsABomb() {
        host = GameHost.atLevel(2);
        for (int i = 0; i < 60 && blueGummies().isEmpty(); i++) {
            host.waitSeconds(0.5);
            closeMessages();
        }
        int score = ARGameController.gameController().getPlayScene().getGameLevelController().getLevelScore();
        String before = host.screen();
        assertTrue(before, before.contains(cell(2, "4")));
        assertFalse(before, before.contains("combo"));
        // A blue gummy and then, within the 3 s combo window, another gummy are tapped to death.
        ARGamePrimitive blue = blueGummies().get(0);
        for (int t = 0; t < 6 && blue.isActive(); t++)
            host.tap(blue.getLayerPosition().x, blue.getLayerPosition().y + 10);
        assertFalse(blue.isActive());
        int gummies = host.prims("Gummy").size();
        host.waitSeconds(0.5);
        for (int i = 0; i < 10 && host.prims("Gummy").size() >= gummies - 1; i++) {
            ARGamePrimitive next = host.prims("Gummy").get(0);
            for (int t = 0; t < 3 && next.isActive(); t++)
                host.tap(next.getLayerPosition().x, next.getLayerPosition().y + 10);
        }
        host.waitSeconds(1.5);
        String after = host.screen();
        assertTrue(after, after.contains("\"combo 2x\""));
        assertTrue(after, after.contains(cell(2, "5")));
        assertTrue(ARGameController.gameController().getPlayScene().getGameLevelController().getLevelScore() > score);
    }

    @Test
    public void bulletExplodesOnTheRockFencesTakeCornerShapesAndALureDrawsTheGummies() {
        host = GameHost.atLevel(3);
        host.waitSeconds(1.5);
        // A bullet left of the rock (11,3) flies along +x (8 cells a second to the edge) and explodes on the
        // rock after 5 cells, before it could reach the map edge.
        host.drag(29, 296, 240 + 16 * 3 + 20, 8 * 10 - 20);
        host.waitSeconds(0.5);
        assertTrue(host.screen(), host.screen().contains(cell(0, "2")));
        assertTrue(host.screen(), host.screen().contains("bullet_idle"));
        host.waitSeconds(0.25);
        assertTrue(host.screen(), host.screen().contains("bullet_blast"));
        assertEquals(1, count("Rock"));
        // The bullet left its cell as it flew: a fence takes that cell.
        host.waitSeconds(1);
        dragToCell(2, 6, 3);
        assertEquals(1, count("Fence"));
        // Fences next to each other: a straight piece along y, a corner, and straight pieces along x.
        dragToCell(2, 3, 4);
        dragToCell(2, 4, 4);
        dragToCell(2, 4, 5);
        dragToCell(2, 5, 4);
        String fences = host.screen();
        assertTrue(fences, fences.contains("fence_corner") && fences.contains("fence_x") && fences.contains("fence_y"));
        assertTrue(fences, fences.contains(cell(2, "3")));
        // A lure beside the house: gummies that come near turn to bite it.
        dragToCell(1, 7, 5);
        ARGamePrimitive lure = host.prims("Lure").get(0);
        for (int i = 0; i < 60 && lure.getHitPoints() == 60; i++)
            host.waitSeconds(0.5);
        assertTrue(lure.getHitPoints() < 60);
        // A throw stopped in the tick pass that still ticks it leaves its primitive where it is.
        ARGamePrimitive gummy = host.prims("Gummy").get(0);
        ARPrimThrowHandler flight = new ARPrimThrowHandler(gummy, 0);
        flight.throwToMapPos(new Types.ARPointInt(7, 7), 1f);
        flight.stopHandler();
        CGPoint at = gummy.getLayerPosition();
        flight.gameTick(0.05);
        assertEquals(at.x, gummy.getLayerPosition().x, 0);
        assertEquals(at.y, gummy.getLayerPosition().y, 0);
    }

    @Test
    public void itemsWhoseProfilesNameNoPrimitiveHoldNoWeaponOrMakeNoObjectiveStartAndTick() {
        host = GameHost.atLevel(2);
        ARGameLevelController level = ARGameController.gameController().getPlayScene().getGameLevelController();
        HashMap<?, ?> profiles = level.getGlobalPrimProfiles();
        // An air strike whose Profiles name no primitive drops nothing and ends.
        HashMap<String, Object> action = new HashMap<>();
        action.put("ObjectiveName", "Action");
        action.put("Range", 4);
        action.put("Delay", 0.5);
        action.put("Profiles", new HashMap<>(java.util.Map.of("Balloon", 3)));
        ARPrimitiveProfile strike = (ARPrimitiveProfile) profiles.get("AirStrike");
        strike.getObjectives().set(0, ARActionProfile.initWithDictionary(action));
        ARGamePrimitive dud = level.primitiveFromProfile(strike);
        level.startPrimitive(dud, null);
        // Spikes with an empty weapon list, and a chest whose one objective cannot be made for it.
        ARPrimitiveProfile spikes = (ARPrimitiveProfile) profiles.get("Spikes");
        spikes.getWeapons().clear();
        ARGamePrimitive blunt = level.spawnPrimitiveAtPos(new Types.ARPointInt(4, 4), spikes);
        ARPrimitiveProfile chest = (ARPrimitiveProfile) profiles.get("Chest");
        chest.setObjectives(new ArrayList<>(java.util.List.of(ARObjectiveProfile.initWithDictionary(null))));
        ARGamePrimitive idle = level.spawnPrimitiveAtPos(new Types.ARPointInt(2, 4), chest);
        host.waitSeconds(1);
        assertFalse(dud.isActive());
        assertTrue(blunt.isActive() && idle.isActive());
    }

    @Test
    public void aBulletWithNoBlastAnimationExplodesOnTheRockOnce() {
        host = GameHost.atLevel(3);
        ARGameLevelController level = ARGameController.gameController().getPlayScene().getGameLevelController();
        ARPrimitiveProfile bullet = (ARPrimitiveProfile) level.getLevelPrimProfiles().get("Bullet");
        // A weapon the bullet's skin has no attack animation for.
        bullet.getWeapons().values().iterator().next().setName("Shot");
        host.waitSeconds(1.5);
        ARGamePrimitive rock = host.prims("Rock").get(0);
        level.spawnPrimitiveAtPos(new Types.ARPointInt(6, 3), bullet);
        host.waitSeconds(1.5);
        float hit = rock.getHitPoints();
        assertTrue(hit < rock.getHitPointsMax());
        host.waitSeconds(1);
        assertEquals(hit, rock.getHitPoints(), 0);
    }
}
