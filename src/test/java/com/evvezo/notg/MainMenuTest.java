/*
 * Checks the main menu reached from a fresh start, the pause, resume and back lifecycle, and a
 * start with the target SDK set to N. Checks use the host's screen dump and Robolectric shadows
 * for sensor listeners, the task being moved to the back, and logs.
 */
package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Before
    public void freshProcess() throws Exception {
        GameHost.freshProcess();
    }

    @Test
    public void startsToTheMainMenuWithItsButtonsInPlace() {
        GameHost host = new GameHost();
        host.waitSeconds(5);
        assertTrue(host.runningScene() instanceof ARMainMenuScene);
        String screen = host.screen();
        assertTrue(screen, screen.contains("\"Play\""));
        // After the rise-in the buttons stand where they were laid out: half the bar's height above the menu.
        assertTrue(screen, screen.contains("ARMenuButton at (5,13) size 44x44 [menu item -> menuOptionsDialog]"));
        assertTrue(screen, screen.contains("ARMenuButton at (54,15) size 128x40 [menu item -> menuCallback]"));
        assertTrue(screen, screen.contains("CCMenuItemImage at (0,10) size 480x50"));
        host.tapOn("menuOptionsDialog");
        assertTrue(host.screen(), host.screen().contains("ARGameOptionsDialogue"));
        // The host's sound pool loads nothing (id 0): a preload keeps no such id, so a play loads the effect again.
        ARSimpleAudioEngine.sharedEngine().preloadEffect("resources/SoundFX/button_tap.wav");
        assertFalse(ARSimpleAudioEngine.sharedEngine().effectsMap.containsKey("resources/SoundFX/button_tap.wav"));
        // Startup must have logged this session-start message under the tag checked.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.equals("onStartSession FLURRY_API_KEY_PLACEHOLDER")));
    }

    @Test
    public void pauseHoldsTheMusicAndTheTitlesDropResumeGoesOnBackMovesTheTaskToBack() {
        GameHost host = new GameHost();
        host.waitSeconds(1);
        MediaPlayer music = ARSimpleAudioEngine.sharedEngine().soundsMap.get("resources/Music/mainMenu_bgMusic.mp3");
        host.pause();
        // The title line is captured right after the pause, while the title is still dropping.
        String dropping = title(host);
        host.waitSeconds(2);
        assertFalse(music.isPlaying());
        assertEquals(dropping, title(host));
        // The activity's sensor listener is removed on pause and registered again on resume.
        assertFalse(shadowOf(sensors(host)).hasListener(host.activity));
        host.resume();
        host.waitSeconds(2);
        assertTrue(music.isPlaying());
        assertTrue(shadowOf(sensors(host)).hasListener(host.activity));
        // After the resume the title has moved, so the drop runs again.
        assertNotEquals(dropping, title(host));
        host.back();
        // Back moves the task to the back instead of ending the activity.
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void theSettingsAreOpenedForTheGameAloneAsAndroidRequiresFromSdk24() {
        // From SDK 24 on, Android refuses preferences that other apps may write.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        GameHost host = new GameHost();
        host.waitSeconds(1);
        assertTrue(host.runningScene() instanceof ARMainMenuScene);
    }

    private static SensorManager sensors(GameHost host) {
        // The sensor manager is taken from the host's activity, the same object whose listener the
        // shadow checks.
        return (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
    }

    private static String title(GameHost host) {
        for (String line : host.screen().split("\n")) {
            if (line.contains("mainmenu_title.png")) {
                return line;
            }
        }
        // Failing with the whole dump shows what was on screen when no title line was found.
        throw new AssertionError(host.screen());
    }
}
