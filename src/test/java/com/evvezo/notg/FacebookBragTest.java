package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Facebook brag: a cancelled sign-in reaches the dialogue as a failure, a sign-in is kept for the next brag,
 * and a closed dialogue stops listening for results.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookBragTest {
    @Before
    public void freshProcess() throws Exception {
        GameHost.freshProcess();
    }

    private static GameHost enterLevel() {
        GameHost host = GameHost.atLevel(1);
        host.waitSeconds(0.9);
        return host;
    }

    /** The level is won (as its criteria check finds it) and the win dialog is tapped: the brag shows. */
    private static ARFacebookDialogue brag(GameHost host) {
        ARGameController.gameController().getPlayScene().getGameLevelController().cancelWaves();
        ARGameController.gameController().requestFinishLevelWithStatus(0);
        host.waitSeconds(1);
        host.tap(240, 160);
        host.waitSeconds(2);
        for (CCNode node : ARGameController.gameController().getPlayScene().getHolderLayer().getChildren()) {
            if (node instanceof ARFacebookDialogue) {
                return (ARFacebookDialogue) node;
            }
        }
        throw new AssertionError(host.screen());
    }

    @Test
    public void aCancelledSignInShowsTheErrorAndCloseEndsTheBrag() {
        GameHost host = enterLevel();
        ARFacebookDialogue dialogue = brag(host);
        dialogue.postToFB(null);
        // The player backs out of the sign-in dialogue before it completes.
        ARFaceBookController.getInstance().onCancel();
        host.waitSeconds(0.5);
        String screen = host.screen();
        assertTrue(screen, screen.contains("[menu item -> closeOnFail]"));
        assertFalse(screen, screen.contains("Facebooking"));
        host.tapOn("closeOnFail");
        host.waitSeconds(2);
        assertFalse(host.screen(), host.screen().contains("ARFacebookDialogue"));
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.equals("logEvent Facebook - totalFailed")));
    }

    @Test
    public void aSharedBragKeepsTheSignInAndLeavesNoObserverBehind() {
        GameHost host = enterLevel();
        brag(host);
        host.tapOn("postToFB");
        host.waitSeconds(3);
        host.tap(240, 160);
        host.waitSeconds(1);
        brag(host);
        host.tapOn("postToFB");
        host.waitSeconds(1);
        assertEquals(1, ShadowLog.getLogsForTag("Facebook").stream().filter(l -> l.msg.startsWith("authorize")).count());
        assertEquals(2, ShadowLog.getLogsForTag("FlurryAgent").stream()
                .filter(l -> l.msg.equals("logEvent Facebook - totalSuccess")).count());
        // The closed dialogues no longer hear later results.
        HashMap<?, ?> listeners = (HashMap<?, ?>) GameHost.field(ARNotificationCenter.getInstance(), "listeners");
        assertTrue(((ArrayList<?>) listeners.get(ARFaceBookController.gFbStatusOk)).isEmpty());
        assertTrue(((ArrayList<?>) listeners.get(ARFaceBookController.gFbStatusFail)).isEmpty());
    }
}
