/*
 * Drives level 1 from a fresh start by tapping Play on the main menu and then tapping past the
 * loading dialog, and checks the result through the host's screen dump and the level controller.
 * Gummies are read from the controller's per-tag object lists, and their layer positions are
 * measured against the house point (240,120). Timing comes from host.waitSeconds, so the spawn
 * counts and distances asserted below depend on the seconds waited before them.
 * GameHost.freshProcess runs before each test, so no test sees another test's game.
 */
package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cocos2d.types.CGPoint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelOneTest {
    /**
     * Set by playFromMainMenu; the helpers below that tap or read the screen use it, so they must
     * run after that call.
     */
    private GameHost host;

    @Before
    public void freshProcess() throws Exception {
        GameHost.freshProcess();
    }

    /** From the main menu with no saved game: Play, then the loading screen. */
    private String playFromMainMenu() {
        host = new GameHost();
        // The 5 s wait lets the main menu come up before its Play callback (menuCallback) is
        // tapped.
        host.waitSeconds(5);
        host.tapOn("menuCallback");
        host.waitSeconds(2);
        return host.screen();
    }

    /** Play, wait for the loading screen, tap into level 1. */
    private ARGameLevelController intoLevelOne() {
        playFromMainMenu();
        // A tap in the screen centre dismisses the loading dialog, which asks for "Tap To
        // Continue".
        host.tap(240, 160);
        host.waitSeconds(0.5);
        // Read after the tap so that the play scene holding the level controller is the one
        // running.
        return ARGameController.gameController().getPlayScene().getGameLevelController();
    }

    private static List<ARGamePrimitive> gummies(ARGameLevelController level) {
        // The "Gummy" entry is null until the first gummy spawns, so the helper then returns an
        // empty list. Copying into a new list means the loops that tap and kill gummies never walk
        // the level's own list while it changes.
        List<?> list = (List<?>) level.getObjectListPerTag().get("Gummy");
        List<ARGamePrimitive> out = new ArrayList<ARGamePrimitive>();
        if (list != null) {
            for (Object o : list) {
                out.add((ARGamePrimitive) o);
            }
        }
        return out;
    }

    private static float distanceToHouse(ARGamePrimitive gummy) {
        CGPoint p = gummy.getLayerPosition();
        // Straight-line distance in layer points from the house point; for example, a gummy at
        // (300,200) gives hypot(60,80) = 100.
        return (float) Math.hypot(p.x - 240, p.y - 120);
    }

    private int houseBarWidth() {
        // Finds the house health bar in the dump and returns its width. The width is 120 at the
        // start (see the first test), so anything narrower means the house was bitten. The test
        // fails if no bar is found.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("size (\\d+)x10 image [^ ]*hud_house_hp")
                .matcher(host.screen());
        assertTrue(host.screen(), m.find());
        return Integer.parseInt(m.group(1));
    }

    private void tapGummy(ARGamePrimitive gummy) {
        CGPoint p = gummy.getLayerPosition();
        host.tap(p.x, p.y + 2);
    }

    @Test
    public void playShowsTheIntroThenATapStartsLevelOneWithTheActionMusic() {
        String loading = playFromMainMenu();
        assertTrue(loading, loading.startsWith("ARLoadingDialog"));
        assertTrue(loading, loading.contains("\"In 1997, a big tobacco executive"));
        assertTrue(loading, loading.contains("\"Tap To Continue\""));
        // The level number is already 1 while the loading dialog is still showing.
        assertEquals(1, (int) ARGameController.gameController().getCurrentLevelNum());
        host.tap(240, 160);
        host.waitSeconds(0.5);
        String level = host.screen();
        assertTrue(level, host.runningScene() instanceof ARGamePlayScene);
        assertTrue(level, level.contains("ARTiledMap at (0,0) size 480x240"));
        assertTrue(level, level.contains("frame house_idle.png"));
        assertTrue(level, level.contains("ARWeatherLayer"));
        assertTrue(level, level.contains("size 120x10 image resources/main_menu/hud_house_hp.png"));
        assertTrue(level, level.contains("CCLabel at (395,278) size 37x27 \" 0 \""));
        // soundsMap is keyed by resource path; the action track plays and the idle track does not.
        java.util.Map<String, android.media.MediaPlayer> music = ARSimpleAudioEngine.sharedEngine().soundsMap;
        assertTrue(music.get("resources/Music/game_action.mp3").isPlaying());
        assertFalse(music.get("resources/Music/game_idle.mp3").isPlaying());
    }

    @Test
    public void wavesSpawnGummiesAtThePlacementsThatWalkToTheHouseAndBiteIt() {
        ARGameLevelController level = intoLevelOne();
        host.waitSeconds(2);
        List<ARGamePrimitive> first = gummies(level);
        assertEquals(1, first.size());
        ARGamePrimitive gummy = first.get(0);
        // Placements 0, 14, 210, 224: the corners of the 15x15 field.
        int x = gummy.getMapPosition().x, y = gummy.getMapPosition().y;
        // Accepts a corner or a cell next to one. For example, (0,1) gives 0+1 = 1 and passes,
        // while (1,1) gives 1+1 = 2 and fails.
        assertTrue(x + "," + y, Math.min(x, 14 - x) + Math.min(y, 14 - y) <= 1);
        float start = distanceToHouse(gummy);
        host.waitSeconds(6.5);
        // Three gummies by 8.5 s and five by 16 s, with the first gummy at least 60 points closer
        // to the house.
        assertEquals(3, gummies(level).size());
        host.waitSeconds(7.5);
        assertEquals(5, gummies(level).size());
        assertTrue(distanceToHouse(gummy) < start - 60);
        host.waitSeconds(8);
        // After about 24 s the first gummy is alive within 40 points of the house, and the
        // narrower bar shows that it bites.
        assertTrue(gummy.getHitPoints() > 0 && distanceToHouse(gummy) < 40);
        assertTrue(host.screen(), houseBarWidth() < 120);
    }

    @Test
    public void tapsKillGummiesWithTheirDeathAnimationAndTheScoreRises() {
        ARGameLevelController level = intoLevelOne();
        host.waitSeconds(5.5);
        List<ARGamePrimitive> two = gummies(level);
        assertEquals(2, two.size());
        for (ARGamePrimitive gummy : two) {
            tapGummy(gummy);
            tapGummy(gummy);
            // Each tap takes 10 of a gummy's 30 hit points: 30, then 20, then 10, and the third
            // tap kills it.
            assertEquals(10f, gummy.getHitPoints(), 0);
            tapGummy(gummy);
            assertTrue(host.screen(), host.screen().contains("frame gummy_dead.png"));
            // The 1 s pause between the two kills keeps them inside the 3 s combo window.
            host.waitSeconds(1);
        }
        assertTrue(gummies(level).stream().noneMatch(two::contains));
        // Two kills within the 3 s combo window: the second scores twice its 10.
        int score = level.getLevelStartScore() + level.getLevelScore();
        assertTrue(String.valueOf(score), score >= 20);
        // The score label pads the number with a space on each side, as in the " 0 " shown at the
        // start.
        assertTrue(host.screen(), host.screen().contains("\" " + score + " \""));
    }

    @Test
    public void aSwipeFromAGummyThrowsItAndOffTheMapItDies() {
        ARGameLevelController level = intoLevelOne();
        host.waitSeconds(2.5);
        ARGamePrimitive gummy = gummies(level).get(0);
        CGPoint p = gummy.getLayerPosition();
        // Drags 60 points diagonally away from the house. The sign on each axis depends on which
        // side of (240,120) the gummy stands.
        host.drag(p.x, p.y + 2, p.x + (p.x < 240 ? -60 : 60), p.y + (p.y < 120 ? -60 : 60));
        host.waitSeconds(0.2);
        assertTrue(host.screen(), host.screen().contains("frame gummy_push.png"));
        host.waitSeconds(3);
        // Thrown, not beaten: it still has its hit points, yet it has left the level.
        assertEquals(30f, gummy.getHitPoints(), 0);
        assertFalse(gummies(level).contains(gummy));
    }

    @Test
    public void killingEveryGummyAfterTheLastWaveShowsTheWinDialog() {
        ARGameLevelController level = intoLevelOne();
        // Up to 40 rounds of tapping every gummy and waiting 0.5 s; the loop ends as soon as the
        // win dialog appears.
        for (int i = 0; i < 40 && !host.screen().contains("ARLevelWinDialog"); i++) {
            for (ARGamePrimitive gummy : gummies(level)) {
                tapGummy(gummy);
            }
            host.waitSeconds(0.5);
        }
        host.waitSeconds(3);
        String screen = host.screen();
        assertTrue(screen, screen.contains("ARLevelWinDialog"));
        // Matches the exact dump text, where the label after "Gummis Crushed" shows 5 kills.
        assertTrue(screen, screen.contains("\"Gummis Crushed\"\n      CCLabel at (360,205) size 10x22 \"5\""));
        assertTrue(screen, screen.contains("\"Tap To Continue\""));
        assertFalse(screen, screen.contains("ARLevelLoseDialog"));
    }

    /** A win or lose criterion without a Type or without Tags is dropped when the level loads. */
    @Test
    public void aCriterionWithoutTypeOrTagsIsDropped() {
        HashMap<String, Object> noTags = new HashMap<String, Object>();
        noTags.put("Type", "ALLKILLED");
        HashMap<String, Object> noType = new HashMap<String, Object>();
        noType.put("Tags", new ArrayList<String>(Arrays.asList("Gummy")));
        // initWithDict returns null when either the Type or the Tags key is missing.
        assertNull(ARConditionCriteria.initWithDict(noTags));
        assertNull(ARConditionCriteria.initWithDict(noType));
    }
}
