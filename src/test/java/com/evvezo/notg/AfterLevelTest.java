/*
 * Drives the whole game through GameHost under Robolectric, playing levels by taps and waits and
 * checking the outcome against the screen's text tree, the saved preferences, the log tags
 * "Facebook" and "FlurryAgent" and the touch dispatcher's delegates. Each test starts with
 * freshProcess, then builds a host with start or GameHost.atLevel. Shared helpers such as
 * playFromMainMenu, winLevel, loseLevel and tapToContinue poll the screen in bounded loops. When
 * an expected dialog never appears, they fail with the screen text.
 */
package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.cocos2d.events.CCTouchDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** After a level: the win with its Facebook brag, the lose dialog, the saved game, in-game options, levels above 10. */
@RunWith(RobolectricTestRunner.class)
public class AfterLevelTest {
    /**
     * Built anew by start or atLevel in each test; quitAndStartAgain replaces it after tearing the
     * old activity down.
     */
    private GameHost host;

    @Before
    public void freshProcess() throws Exception {
        GameHost.freshProcess();
    }

    @Test
    public void winShareBragsOnFacebookAndTheNextLevelKeepsTheScore() {
        start();
        playFromMainMenu();
        winLevel();
        // The win dialog is tapped at the design-space centre, half of 480x320, to move on to the
        // brag.
        host.tap(240, 160);
        host.waitSeconds(2);
        assertTrue(host.screen(), host.screen().contains("A new personal highscore."));
        // No unsubstituted placeholder may remain in the shown highscore text.
        assertFalse(host.screen(), host.screen().contains("%@"));
        host.tapOn("postToFB");
        host.waitSeconds(3);
        // The -1 default makes a missing key fail the score > 0 check below.
        int score = prefs().getInt("lastPlayedLevelScore", -1);
        assertTrue(score > 0);
        // The posted message carries the same saved score, followed by a space, and is matched by
        // containment within the log line.
        assertTrue(logged("Facebook", "POST me/feed I'm the master of splatting gummy bear brain. My high score is "
                + score + " "));
        assertTrue(logged("FlurryAgent", "logEvent Facebook - totalSuccess"));
        // Winning level 1 has already saved level 2 as the last played one while the loading
        // dialog is up.
        assertEquals(2, prefs().getInt("lastPlayedLevel", -1));
        tapToContinue("\"Level 2\"");
        // The next level's HUD shows the carried score as a label, printed by screen() inside
        // quotes with the label's own surrounding spaces.
        assertTrue(host.screen(), host.screen().contains("\" " + score + " \""));
        // Level 2 is expected to carry the snow weather layer in its scene tree.
        assertTrue(host.screen().contains("ARSnowWeatherLayer"));
    }

    @Test
    public void cancelDuringTheSignInClosesTheBragOnceAndTheNextLevelLoads() {
        start();
        playFromMainMenu();
        winLevel();
        host.tap(240, 160);
        host.waitSeconds(2);
        host.tapOn("postToFB");
        // The waiting text is checked right after the post tap, with no wait, so the cancel lands
        // while the sign-in is still open.
        assertTrue(host.screen().contains("Facebooking, please wait..."));
        host.tapOn("\"Cancel\"");
        host.waitSeconds(3);
        assertTrue(logged("FlurryAgent", "logEvent Facebook - totalCanceled"));
        assertFalse(logged("FlurryAgent", "logEvent Facebook - totalSuccess"));
        tapToContinue("\"Level 2\"");
        host.waitSeconds(2);
        assertEquals(2, (int) ARGameController.gameController().getCurrentLevelNum());
    }

    @Test
    public void theOtherFacebookChoiceSkipsTheBrag() {
        start();
        host.tapOn("menuOptionsDialog");
        host.waitSeconds(2);
        // Answering No in the options dialog is the choice that makes a later win skip the brag
        // dialogue.
        host.tapOn("\" No \"");
        host.tapOn("-> mainMenu]");
        host.waitSeconds(1);
        playFromMainMenu();
        winLevel();
        host.tap(240, 160);
        host.waitSeconds(1);
        assertFalse(host.screen().contains("ARFacebookDialogue"));
        tapToContinue("\"Level 2\"");
    }

    @Test
    public void loseThenRestartTheLevelOrGoToTheMainMenu() {
        start();
        playFromMainMenu();
        // Kept so the restart can be shown to build a new play scene rather than reuse this one.
        ARGamePlayScene first = ARGameController.gameController().getPlayScene();
        // The house's warning at 20% is a sound effect: the level's music goes on.
        ARGamePrimitive house = host.prims("House").get(0);
        // Waits at most 80 s for the gummies to bring the house down to 20% of its maximum; for
        // example, with a maximum of 800 the loop stops once hit points reach 160 or less.
        for (int i = 0; i < 80 && house.getHitPoints() > 0.2f * house.getHitPointsMax(); i++) {
            host.waitSeconds(1);
        }
        host.waitSeconds(0.1);
        // (?s) lets .* cross newlines, and the music line must be the last one, where screen()
        // appends it after the tree.
        assertTrue(host.screen(), host.screen().matches("(?s).*music resources/Music/game_\\w+\\.mp3 playing\n"));
        loseLevel();
        String lost = host.screen();
        // Once lost, the house no longer shows its idle frame and its HP bar is drawn at zero
        // width.
        assertFalse(lost, lost.contains("frame house_idle.png"));
        assertTrue(lost, lost.contains("size 0x10 image resources/main_menu/hud_house_hp.png"));
        host.tapOn("buttonRestartLevelPressed");
        tapToContinue("Tap To Continue");
        // Identity check: the restart must have made a different ARGamePlayScene.
        assertTrue(host.runningScene() instanceof ARGamePlayScene && host.runningScene() != first);
        assertEquals(1, (int) ARGameController.gameController().getCurrentLevelNum());
        loseLevel();
        host.tapOn("buttonMainMenuPressed");
        host.waitSeconds(2);
        assertTrue(host.runningScene() instanceof ARMainMenuScene);
        assertTrue(host.screen().contains("music resources/Music/mainMenu_bgMusic.mp3 playing"));
    }

    @Test
    public void playAsksAboutTheSavedGameYesContinuesAndNoStartsAgain() throws Exception {
        start();
        // Stores a saved game at level 3 with 120 points, which the new process below finds
        // because freshProcess clears singletons and leaves preferences alone.
        ARGameController.gameController().setLastPlayedLevel(3);
        ARGameController.gameController().setLastPlayedLevelScore(120);
        quitAndStartAgain();
        host.tapOn("menuCallback");
        host.waitSeconds(2);
        assertTrue(host.screen().contains("\"Saved game found\""));
        host.tapOn("resultYes");
        tapToContinue("\"Level 3\"");
        assertTrue(host.screen().contains("\" 120 \""));
        quitAndStartAgain();
        host.tapOn("menuCallback");
        host.waitSeconds(2);
        // No starts level 1 again and resets the saved score to 0, checked both in preferences and
        // on the HUD.
        host.tapOn("resultNo");
        tapToContinue("Tap To Continue");
        assertEquals(1, (int) ARGameController.gameController().getCurrentLevelNum());
        assertEquals(0, prefs().getInt("lastPlayedLevelScore", -1));
        assertTrue(host.screen().contains("\" 0 \""));
    }

    @Test
    public void inGameOptionsBackToGameRestartLevelAndMainMenu() {
        start();
        // Once the app has started, the analytics singleton is installed as the default uncaught
        // exception handler.
        assertSame(ARFlurryAnalytics.flurryAnalytics(), Thread.getDefaultUncaughtExceptionHandler());
        playFromMainMenu();
        // While a level plays, exactly one HUD is registered with the touch dispatcher.
        assertEquals(1, hudDelegates());
        host.waitSeconds(6);
        ARGameLevelController level = ARGameController.gameController().getPlayScene().getGameLevelController();
        host.tapOn("optionsButtonToched");
        host.waitSeconds(1);
        // Snapshot of the gummies' lines, frame and position; while paused they must stay the same
        // for two seconds, and after resuming they must change.
        String paused = gummies();
        host.waitSeconds(2);
        assertEquals(paused, gummies());
        host.tapOn("backTogame");
        host.waitSeconds(2);
        assertFalse(paused.equals(gummies()));
        host.tapOn("optionsButtonToched");
        host.waitSeconds(1);
        host.tapOn("-> restartLevel]");
        tapToContinue("Tap To Continue");
        // The restarted level runs under its own level controller.
        assertTrue(ARGameController.gameController().getPlayScene().getGameLevelController() != level);
        // The left level's HUD no longer takes touches.
        assertEquals(1, hudDelegates());
        host.tapOn("optionsButtonToched");
        host.waitSeconds(1);
        host.tapOn("-> mainMenu]");
        host.waitSeconds(2);
        assertTrue(host.runningScene() instanceof ARMainMenuScene);
        // Going back to the main menu unregisters the last HUD too, so none remains.
        assertEquals(0, hudDelegates());
        // The level's timed play event is ended, not logged as a plain event.
        assertTrue(logged("FlurryAgent", "endTimedEvent PlayTime - Level1"));
        // An exact match, unlike logged, so only a plain logEvent of the same name would fail
        // this.
        assertFalse(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("logEvent PlayTime - Level1")));
    }

    @Test
    public void aClawThatARedGummyDropsIsTakenByATapAndCountedInTheWinDialog() {
        // Starts directly at level 7; the red gummy is taken once it is inside the map, where taps
        // can reach it.
        host = GameHost.atLevel(7);
        ARGamePrimitive red = host.gummyInside("GummyRed");
        // Up to 8 taps, 2 units above its layer position, stopping as soon as the red gummy is no
        // longer active.
        for (int t = 0; t < 8 && red.isActive(); t++) {
            host.tap(red.getLayerPosition().x, red.getLayerPosition().y + 2);
        }
        host.waitSeconds(1);
        // The dropped claw shows as a paw frame, and tapping it must remove it from the screen.
        host.tapOn("frame paw_idle.png");
        host.waitSeconds(1);
        assertFalse(host.screen(), host.screen().contains("paw_idle"));
        winLevel();
        // The count label must be the screen line right after "Claws Collected" and read a single
        // digit from 1 to 9.
        assertTrue(host.screen(), host.screen().matches("(?s).*\"Claws Collected\"\n +CCLabel at [^\n]* \"[1-9]\"\n.*"));
    }

    @Test
    public void levelThirteenReadsLevel11WithTheAttackMultiplierScaledStatsAndRain() throws Exception {
        start();
        // Saved level 13 lies above 10, and the checks below show it reads another level's setup
        // file.
        ARGameController.gameController().setLastPlayedLevel(13);
        host.tapOn("menuCallback");
        host.waitSeconds(2);
        host.tapOn("resultYes");
        tapToContinue("\"Level 13\"");
        ARGameLevelController level = ARGameController.gameController().getPlayScene().getGameLevelController();
        ARGameLevelSetup setup = level.getLevelSetup();
        // Level11.plist's inventory, and the multiplier 1 + 10 * (13/20)^2.
        assertEquals(3, (int) (Integer) setup.getUserObjects().get("Bomb"));
        assertTrue(setup.getUserObjects().containsKey("AirStrike"));
        // 13/20 = 0.65, squared 0.4225, times 10 is 4.225, plus 1 gives 5.225.
        assertEquals(5.225f, setup.getAttackMult(), 1e-4);
        assertTrue(host.screen().contains("ARRainWeatherLayer"));
        ARGameLvlObjectSetup gummy = (ARGameLvlObjectSetup) setup.getObjectsSettings().get("Gummy");
        // The setup's gummy stats must differ from a plain 20 hit points at speed 1, showing they
        // were scaled.
        assertFalse(gummy.getHitPoint() == 20f && gummy.getSpeed() == 1f);
        host.waitSeconds(20);
        ARGamePrimitive house = host.prims("House").get(0);
        // Each bite takes 5 * 5.225 = 26.125 from the 800 hit point house, so after 20 s the loss
        // must be a whole, nonzero number of bites within 1e-3; for example, 2 bites leave 747.75.
        float bites = (800f - house.getHitPoints()) / (5f * 5.225f);
        assertTrue(bites >= 1 && Math.abs(bites - Math.round(bites)) < 1e-3);
        // Every gummy in the level must carry the setup's scaled hit points and speed.
        for (Object o : level.getObjectList()) {
            ARGamePrimitive prim = (ARGamePrimitive) o;
            if (prim.getProfile().getName().equals("Gummy")) {
                assertEquals(gummy.getHitPoint(), prim.getHitPointsMax(), 1e-4);
                assertEquals(gummy.getSpeed(), prim.getSpeed(), 1e-4);
            }
        }
    }

    /**
     * Five seconds lets startup reach the main menu before the first tap.
     */
    private void start() {
        host = new GameHost();
        host.waitSeconds(5);
    }

    private void quitAndStartAgain() throws Exception {
        // Pausing, stopping and destroying the activity, then clearing singletons, ends the app as
        // a process would, while preferences stay for the new host.
        host.controller.pause().stop().destroy();
        GameHost.freshProcess();
        start();
    }

    private SharedPreferences prefs() {
        // The same preferences name and mode that GameConsole persists to disk between runs.
        return host.activity.getSharedPreferences("GummyPrefs", Context.MODE_PRIVATE);
    }

    private void playFromMainMenu() {
        host.tapOn("menuCallback");
        tapToContinue("Tap To Continue");
    }

    private void tapToContinue(String loadingText) {
        // Two seconds for the loading dialog to appear; it must be the running scene and show the
        // given text, such as a level title, before the centre tap dismisses it.
        host.waitSeconds(2);
        assertTrue(host.screen(), host.runningScene() instanceof ARLoadingDialog && host.screen().contains(loadingText));
        host.tap(240, 160);
        host.waitSeconds(1);
    }

    /** Taps the gummies to death as they come until the win dialog takes touches. */
    private void winLevel() {
        // At most 300 rounds: each either taps the first gummy found on screen or waits half a
        // second while none is shown.
        for (int i = 0; i < 300 && !host.screen().contains("ARLevelWinDialog"); i++) {
            if (host.screen().contains("frame gummy")) {
                host.tapOn("frame gummy");
            } else {
                host.waitSeconds(0.5);
            }
        }
        // Three more seconds after the dialog appears, so it is ready to take touches.
        host.waitSeconds(3);
        assertTrue(host.screen(), host.screen().contains("ARLevelWinDialog"));
    }

    private void loseLevel() {
        // Up to 60 waits of 2 s, 120 s in all, for the gummies to destroy the house.
        for (int i = 0; i < 60 && !host.screen().contains("ARLevelLoseDialog"); i++) {
            host.waitSeconds(2);
        }
        host.waitSeconds(3);
        assertTrue(host.screen(), host.screen().contains("ARLevelLoseDialog"));
    }

    private String gummies() {
        StringBuilder out = new StringBuilder();
        // Keeps only gummy lines, with their indentation trimmed, so two snapshots compare gummy
        // frames and positions alone.
        for (String line : host.screen().split("\n")) {
            if (line.contains("frame gummy")) {
                out.append(line.trim()).append('\n');
            }
        }
        return out.toString();
    }

    private static long hudDelegates() {
        // Reads the touch dispatcher's private entry list by reflection and counts the entries
        // whose delegate is an ARGameHUDLayer.
        List<?> entries = (List<?>) GameHost.field(CCTouchDispatcher.sharedDispatcher(), "entries_");
        return entries.stream().filter(e -> GameHost.field(e, "delegate") instanceof ARGameHUDLayer).count();
    }

    private static boolean logged(String tag, String text) {
        // Substring match, so extra text around the message in the log line still counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }
}
