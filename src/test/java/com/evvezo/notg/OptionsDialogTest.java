/*
 * Drives the options dialog through a GameHost under Robolectric: it opens the dialog by tapping
 * the main menu, reads the rendered screen dump as text, and finds the slider thumbs with a
 * regular expression over that text. The first test drags both sliders and ticks No. It then
 * checks the volumes on the audio engine and on the game controller, reopens the dialog to compare
 * its menu, and destroys the activity before a second host must show the same dialog. The second
 * test checks that the box drawn with the tick is the one whose isChecked is true. Both tests
 * start from GameHost.freshProcess.
 */
package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.cocos2d.nodes.CCNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsDialogTest {
    @Before
    public void freshProcess() throws Exception {
        GameHost.freshProcess();
    }

    @Test
    public void volumesAndFacebookChoiceAreSetSavedAndShownAgainAfterARestart() {
        GameHost host = new GameHost();
        host.waitSeconds(5);
        String dialog = openOptions(host);
        for (String part : new String[] {"\"Game Options\"", "\"Effect Volume\"", "\"Music Volume\"", "\" Yes \"",
            "\" No \"", "[menu item -> mainMenu]"}) {
            assertTrue(dialog, dialog.contains(part));
        }
        List<float[]> thumbs = thumbs(dialog);
        float[] effect = thumbs.get(0), music = thumbs.get(1);
        ARSimpleAudioEngine engine = ARSimpleAudioEngine.sharedEngine();
        host.drag(music[0] - 45, music[1], music[0] + 30, music[1]); // starts on the track, beside the thumb
        // A drag begun beside the thumb leaves the music value at 0.5. The next drag starts on the
        // thumb itself and moves the value by 0.3 for 30 px, so 100 px span the whole range and
        // the thumb started at its middle.
        assertEquals(0.5f, engine.getSoundsVolume(), 0.001);
        // Dragging 100 px left from a thumb at 0.5 goes past the 50 px to the start, so the effect
        // volume stops at 0.
        host.drag(effect[0], effect[1], effect[0] - 100, effect[1]);
        host.drag(music[0], music[1], music[0] + 30, music[1]);
        assertEquals(0f, engine.getEffectsVolume(), 0.001);
        assertEquals(0.8f, engine.getSoundsVolume(), 0.001);
        host.tapOn("\" No \"");
        // Kept after ticking No, so the reopened dialog's menu, ticks included, can be compared
        // with it.
        dialog = dialogPart(host.screen());

        host.tapOn("mainMenu");
        host.waitSeconds(1);
        assertFalse(host.screen(), host.screen().contains("ARGameOptionsDialogue"));
        ARGameController game = ARGameController.gameController();
        assertEquals(0f, game.getSoundVolume(), 0.001);
        assertEquals(0.8f, game.getMusicVolume(), 0.001);
        String reopened = openOptions(host); // the main menu takes touches again
        List<float[]> shown = thumbs(reopened);
        assertEquals(effect[0] - 50, shown.get(0)[0], 0.5); // value 0 puts the thumb at the track's start
        assertEquals(music[0] + 30, shown.get(1)[0], 0.5);
        assertEquals(dialog.substring(dialog.indexOf("CCMenu")), reopened.substring(reopened.indexOf("CCMenu")));
        host.tapOn("mainMenu");
        host.waitSeconds(1);

        // Shuts the activity down and boots a second host, so the last equality checks that the
        // volumes and the tick come back after a restart.
        host.controller.pause().stop().destroy();
        GameHost again = new GameHost();
        again.waitSeconds(5);
        assertEquals(reopened, openOptions(again));
    }

    @Test
    public void theFacebookBoxThatShowsTheTickIsTheCheckedOne() {
        GameHost host = new GameHost();
        host.waitSeconds(5);
        openOptions(host);
        host.tapOn("\" No \"");
        String dialog = dialogPart(host.screen());
        assertTrue(dialog, dialog.matches("(?s).*\" No \"\n[^\n]*scroll_tap.*"));
        ArCheckBox no = null;
        // Looks for the dialog among the children of the running scene's holderLayer. If none is
        // there, no stays null and the isChecked call fails.
        for (CCNode node : ((CCNode) GameHost.field(host.runningScene(), "holderLayer")).getChildren()) {
            if (node instanceof ARGameOptionsDialogue) {
                no = (ArCheckBox) GameHost.field(node, "checkBoxNo");
            }
        }
        assertTrue(no.isChecked());
        // The stored flag keeps its meaning: true skips the brag.
        assertTrue(ARGameController.gameController().getFacebookReport());
    }

    private static String openOptions(GameHost host) {
        host.tapOn("menuOptionsDialog");
        host.waitSeconds(0.5);
        return dialogPart(host.screen());
    }

    private static String dialogPart(String screen) {
        // indexOf gives -1 when no dialog is on screen, and substring(-1) then throws.
        return screen.substring(screen.indexOf("ARGameOptionsDialogue"));
    }

    /** Centres of the slider thumbs, effect first. */
    private static List<float[]> thumbs(String dialog) {
        List<float[]> centres = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("ARSlider.*\\n.*\\n.*\\n.* at \\((-?\\d+),(-?\\d+)\\) size (\\d+)x(\\d+) image .*scroll_tap")
                .matcher(dialog);
        while (m.find()) {
            // The centre is the reported position plus half the size: at (100,40) size 30x20 gives
            // (115,50). Each match is one thumb, in dump order.
            centres.add(new float[] {Float.parseFloat(m.group(1)) + Float.parseFloat(m.group(3)) / 2,
                Float.parseFloat(m.group(2)) + Float.parseFloat(m.group(4)) / 2});
        }
        return centres;
    }
}
