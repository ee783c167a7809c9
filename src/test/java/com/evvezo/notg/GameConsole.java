/*
 * Runs the game as one Robolectric test that reads commands from standard input line by line,
 * echoes each one, and sends it to a GameHost, with the game's logs printed in between.
 * Preferences are loaded from a properties file before the host is built and written back on quit
 * or at the end of input, so saved games carry over between runs. main runs this test through
 * JUnit and exits with 0 only when it passes.
 */
package com.evvezo.notg;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric and plays it from commands typed on standard input
 * (tap X Y, drag X1 Y1 X2 Y2, wait S, shake, back, pause, resume, screen, quit).
 */
@RunWith(RobolectricTestRunner.class)
public class GameConsole {
    public static void main(String[] args) {
        // JUnitCore runs play under the Robolectric runner, which sets up the Android environment
        // it needs; each failure prints its trace and the exit code becomes 1.
        Result result = JUnitCore.runClasses(GameConsole.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Game logs go to standard output, interleaved with the echoed commands.
        ShadowLog.stream = System.out;
        // Loaded before the host is built so the game reads the stored values when it starts.
        loadPreferences();
        GameHost host = new GameHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("> ready: tap X Y | drag X1 Y1 X2 Y2 | wait S | shake | back | pause | resume | screen | quit");
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // A blank line splits to a single empty word, which the empty case ignores.
            String[] w = line.trim().split("\\s+");
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "tap": host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
                case "drag":
                    host.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]),
                            Float.parseFloat(w[4]));
                    break;
                case "wait": host.waitSeconds(Double.parseDouble(w[1])); break;
                case "shake": host.shake(); break;
                case "back": host.back(); break;
                case "pause": host.pause(); break;
                case "resume": host.resume(); break;
                case "screen": System.out.print(host.screen()); break;
                // Quit saves and returns at once; the end of input saves after the loop.
                case "quit": savePreferences(); return;
                case "": break;
                default: System.out.println("> unknown command: " + w[0]);
            }
        }
        savePreferences();
    }

    // The device's storage: the game's preferences outlive a run, as on a device.
    private static final File STORE = new File("target/device/GummyPrefs.properties");

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GummyPrefs", Context.MODE_PRIVATE);
    }

    private static void loadPreferences() throws IOException {
        if (!STORE.exists()) {
            return;
        }
        Properties stored = new Properties();
        try (FileReader in = new FileReader(STORE)) {
            stored.load(in);
        }
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : stored.stringPropertyNames()) {
            // Each value is stored as its type name, a colon and its text, such as Integer:3; the
            // limit of 2 keeps any further colons inside a string value.
            String[] typed = stored.getProperty(key).split(":", 2);
            switch (typed[0]) {
                case "Boolean": editor.putBoolean(key, Boolean.parseBoolean(typed[1])); break;
                case "Float": editor.putFloat(key, Float.parseFloat(typed[1])); break;
                case "Integer": editor.putInt(key, Integer.parseInt(typed[1])); break;
                case "Long": editor.putLong(key, Long.parseLong(typed[1])); break;
                // Any other type name, String included, is put back as a string.
                default: editor.putString(key, typed[1]);
            }
        }
        editor.commit();
    }

    private static void savePreferences() throws IOException {
        Properties stored = new Properties();
        for (Map.Entry<String, ?> e : preferences().getAll().entrySet()) {
            // getSimpleName gives exactly the tags loadPreferences switches on, such as Float:1.5.
            stored.setProperty(e.getKey(), e.getValue().getClass().getSimpleName() + ":" + e.getValue());
        }
        // Creates the target/device directory on the first save.
        STORE.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(STORE)) {
            stored.store(out, "GummyPrefs");
        }
    }
}
