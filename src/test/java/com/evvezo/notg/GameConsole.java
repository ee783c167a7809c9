package com.evvezo.notg;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric and plays it from commands typed on standard input
 * (tap X Y, drag X1 Y1 X2 Y2, wait S, shake, back, pause, resume, screen, quit).
 */
@RunWith(RobolectricTestRunner.class)
public class GameConsole {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameConsole.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        GameHost host = new GameHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("> ready: tap X Y | drag X1 Y1 X2 Y2 | wait S | shake | back | pause | resume | screen | quit");
        for (String line = in.readLine(); line != null; line = in.readLine()) {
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
                case "quit": return;
                case "": break;
                default: System.out.println("> unknown command: " + w[0]);
            }
        }
    }
}
