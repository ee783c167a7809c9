/*
 * Wraps a MainActivity built by Robolectric and gives it host-side inputs and a readable view of
 * the game. Taps and drags are mapped from the 480x320 design space, with y up, to view pixels,
 * and time advances only by idling the main looper. The accelerometer is a shadow sensor fed by
 * shake. screen renders the cocos2d scene tree through reflection on private fields, and centreOf
 * and tapOn find a node by a substring of its line and tap its centre.
 */
package com.evvezo.notg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.cocos2d.nodes.CCDirector;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part of the game under Robolectric, shared by the start (GameConsole) and the tests: a touch screen
 * in the 480x320 design space, a clock, an accelerometer and a text view of the running scene.
 */
public class GameHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final SensorManager sensors;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    public GameHost() {
        // A device decodes any file: Robolectric gets media info for every data source. Long, so that a looping
        // track does not pile up completion events.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Added before setup so the accelerometer already exists when the activity's lifecycle
        // runs.
        shadowOf(sensors).addSensor(accelerometer);
        // setup drives the activity through create, start, resume and becoming visible.
        controller.setup();
    }

    public void waitSeconds(double seconds) {
        // Advances the main looper's clock and runs every task that falls due in that span; for
        // example, 0.05 s becomes 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
    }

    private View view() {
        return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private void touch(int action, long downTime, float x, float y) {
        View content = view();
        // The content view's first child is the surface that the game draws on and that receives
        // the touches.
        View surface = ((android.view.ViewGroup) content).getChildAt(0);
        float vx = x * surface.getWidth() / 480f;
        // Design y grows upward and view y downward, so y is flipped; on a 960x640 surface, design
        // (240,160) becomes view (480,320).
        float vy = surface.getHeight() - y * surface.getHeight() / 320f;
        // Every event of one gesture shares the same downTime, so the game sees them as one touch.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, vx, vy, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        // A 50 ms gap after down and again after up gives the game's frames time to handle each
        // event.
        waitSeconds(0.05);
        touch(MotionEvent.ACTION_UP, down, x, y);
        waitSeconds(0.05);
    }

    public void drag(float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x1, y1);
        // Ten moves 20 ms apart; move i sits at i/10 of the way, so i = 5 is the midpoint.
        for (int i = 1; i <= 10; i++) {
            waitSeconds(0.02);
            touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        waitSeconds(0.02);
        touch(MotionEvent.ACTION_UP, down, x2, y2);
        waitSeconds(0.05);
    }

    /** Accelerometer readings that make two jumps within a second. */
    public void shake() {
        // At rest the reading is gravity on z; the middle reading adds 12 on x, and going up and
        // back down makes the two jumps, 100 ms apart.
        float[][] readings = {{0, 0, 9.8f}, {12, 0, 9.8f}, {0, 0, 9.8f}};
        for (float[] values : readings) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values)
                            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            waitSeconds(0.1);
        }
    }

    public void back() {
        // Calls the activity's back handling directly rather than sending a key event.
        activity.onBackPressed();
        waitSeconds(0.05);
    }

    public void pause() {
        controller.pause();
    }

    public void resume() {
        controller.resume();
        waitSeconds(0.05);
    }

    public Object runningScene() {
        // A private field of the director, read by reflection; it is null until a scene runs.
        return field(CCDirector.sharedDirector(), "runningScene_");
    }

    /** The running scene as an indented tree of visible nodes, in design-space coordinates. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Object scene = runningScene();
        if (scene != null) {
            // Ratios of the design size to the director's window size, so every coordinate comes
            // out in 480x320 units.
            float sx = 480f / CCDirector.sharedDirector().winSize().width;
            float sy = 320f / CCDirector.sharedDirector().winSize().height;
            describe(scene, 0, new float[] {sx, sy, 0, 0}, out);
        }
        ARSimpleAudioEngine audio = ARSimpleAudioEngine.sharedEngine();
        // Only the last played sound id is reported, as playing or stopped.
        android.media.MediaPlayer music = audio.soundsMap.get(audio.lastSndId);
        if (music != null) {
            out.append("music ").append(audio.lastSndId).append(music.isPlaying() ? " playing" : " stopped").append('\n');
        }
        return out.toString();
    }

    // transform = {scaleX, scaleY, offsetX, offsetY}: design = local * scale + offset
    private void describe(Object node, int depth, float[] parent, StringBuilder out) {
        // A node that is not visible hides its whole subtree.
        if (!Boolean.TRUE.equals(field(node, "visible_"))) {
            return;
        }
        org.cocos2d.types.CGPoint pos = (org.cocos2d.types.CGPoint) field(node, "position_");
        org.cocos2d.types.CGSize size = (org.cocos2d.types.CGSize) field(node, "contentSize_");
        org.cocos2d.types.CGPoint anchor = (org.cocos2d.types.CGPoint) field(node, "anchorPoint_");
        float scaleX = ((Number) field(node, "scaleX_")).floatValue() * parent[0];
        float scaleY = ((Number) field(node, "scaleY_")).floatValue() * parent[1];
        float ax = anchor.x * size.width, ay = anchor.y * size.height;
        // The local origin in design space is the parent's offset plus the scaled position, minus
        // the scaled anchor; for example, parent {1,1,0,0}, position (240,160), size 100x50 and
        // anchor (0.5,0.5) give an origin of (190,135).
        float[] own = {scaleX, scaleY, parent[2] + pos.x * parent[0] - ax * scaleX,
            parent[3] + pos.y * parent[1] - ay * scaleY};
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        String name = node.getClass().getSimpleName();
        // Anonymous subclasses have an empty simple name, so the superclass name is printed in its
        // place.
        line.append(name.isEmpty() ? node.getClass().getSuperclass().getSimpleName() : name);
        line.append(String.format(" at (%.0f,%.0f) size %.0fx%.0f", own[2], own[3], size.width * scaleX,
                size.height * scaleY));
        // field returns null when no class in the hierarchy declares the name, so text, image,
        // frame and selector appear only for node types that have them.
        Object text = field(node, "string_");
        if (text != null) {
            line.append(" \"").append(text).append('"');
        }
        Object image = field(node, "imagePath_");
        if (image != null) {
            line.append(" image ").append(image);
        }
        Object frame = field(node, "displayFrame_");
        if (frame != null) {
            line.append(" frame ").append(field(frame, "name_"));
        }
        Object selector = field(node, "selector_");
        if (selector != null) {
            line.append(" [menu item -> ").append(selector).append(']');
        }
        out.append(line).append('\n');
        List<?> children = (List<?>) field(node, "children_");
        if (children != null) {
            // Iterates over a copy of the children, taken by toArray.
            for (Object child : children.toArray()) {
                describe(child, depth + 1, own, out);
            }
        }
    }

    /** The centre, in the design space, of the first node whose screen line contains the needle. */
    public float[] centreOf(String needle) {
        // Nodes are searched in the order screen prints them, with parents before their children.
        for (String line : screen().split("\n")) {
            if (line.contains(needle)) {
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("at \\((-?\\d+),(-?\\d+)\\) size (\\d+)x(\\d+)").matcher(line);
                if (m.find()) {
                    return new float[] {Float.parseFloat(m.group(1)) + Float.parseFloat(m.group(3)) / 2,
                        Float.parseFloat(m.group(2)) + Float.parseFloat(m.group(4)) / 2};
                }
            }
        }
        throw new AssertionError("no node with " + needle + " in\n" + screen());
    }

    public void tapOn(String needle) {
        float[] c = centreOf(needle);
        tap(c[0], c[1]);
    }

    /** Starts the app with level n saved as the last played one and plays it: Play, (Yes,) tap to continue. */
    public static GameHost atLevel(int n) {
        GameHost host = new GameHost();
        // Three seconds for the main menu to appear before the saved level is set.
        host.waitSeconds(3);
        ARGameController.gameController().setLastPlayedLevel(n);
        host.tapOn("menuCallback");
        host.waitSeconds(1);
        // Level 1 asks nothing; any higher level brings the saved game question, which is answered
        // Yes.
        if (n > 1) {
            host.tapOn("\"Yes\"");
        }
        host.waitSeconds(3);
        // Taps the loading dialog's centre to start the level.
        host.tap(240, 160);
        host.waitSeconds(0.1);
        return host;
    }

    /** The running level's primitives with the tag. */
    public java.util.ArrayList<ARGamePrimitive> prims(String tag) {
        java.util.ArrayList<ARGamePrimitive> list = ARGameController.gameController().getPlayScene()
                .getGameLevelController().primitiveListWithTags(new java.util.HashSet<>(java.util.Arrays.asList(tag)));
        // A null list from the level controller becomes an empty one, so callers can loop without
        // a check.
        return list == null ? new java.util.ArrayList<>() : list;
    }

    /** Waits up to 30 s for a live gummy of the profile that has walked in from the map's border cells. */
    public ARGamePrimitive gummyInside(String profileName) {
        // 120 rounds of 0.25 s make the 30 s limit; a gummy counts once its map cell lies strictly
        // between 0 and 14 on both axes.
        for (int i = 0; i < 120; i++) {
            waitSeconds(0.25);
            for (ARGamePrimitive g : prims("Gummy")) {
                Types.ARPointInt at = g.getMapPosition();
                if (g.getProfile().getName().equals(profileName) && g.isActive() && at.x > 0 && at.x < 14
                        && at.y > 0 && at.y < 14) {
                    return g;
                }
            }
        }
        throw new AssertionError("no " + profileName + " inside the map in\n" + screen());
    }

    /** Static singletons live on between tests in one sandbox: a test that starts as a new process drops them. */
    public static void freshProcess() throws Exception {
        Class<?>[] singletons = {ARGameController.class, ARNotificationCenter.class, ARSimpleAudioEngine.class,
            ARFaceBookController.class, ARFlurryAnalytics.class, CCDirector.class,
            org.cocos2d.actions.CCScheduler.class, org.cocos2d.events.CCTouchDispatcher.class,
            org.cocos2d.nodes.CCSpriteFrameCache.class, org.cocos2d.nodes.CCTextureCache.class,
            org.cocos2d.opengl.GLResourceHelper.class};
        for (Class<?> c : singletons) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields whose type is the class itself are set to null, which leaves
                // other static state in these classes alone.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // CCAction keeps its running actions in a static list, which is emptied as well.
        Field running = org.cocos2d.actions.base.CCAction.class.getDeclaredField("running_");
        running.setAccessible(true);
        ((List<?>) running.get(null)).clear();
    }

    static Object field(Object target, String name) {
        // Walks up the class hierarchy so inherited private fields are found; it returns null when
        // no class declares the name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
