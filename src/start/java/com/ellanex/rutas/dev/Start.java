/*
 * Plays a scripted run. It launches the app and, if a keystore is named, signs it with that key.
 * It then reads the JSON-lines file one line at a time: lines with a pluginId go to the bridge as
 * web-layer calls, and play treats the rest as host actions. Echo is on, so each thing the app
 * shows is printed as it appears.
 */
package com.ellanex.rutas.dev;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start: launches MainActivity under Robolectric and plays the JSON-lines file named by the
 * system property "run", printing whatever the app shows as it appears.
 */
public class Start extends Host {
    @Test
    public void run() throws Exception {
        echo = true;
        launch();
        if (System.getProperty("keystore") != null) signedBy(System.getProperty("keystore"), System.getProperty("storepass", "android"));
        for (String text : Files.readAllLines(Paths.get(System.getProperty("run")))) {
            if (text.isBlank()) continue;
            JSONObject line = new JSONObject(text);
            if (line.has("pluginId")) call(line);
            else play(line);
        }
        // Runs the app until a full second passes with nothing new shown, so output caused by the
        // last line is still printed.
        settle(1000);
    }

    private void play(JSONObject line) throws Exception {
        switch (line.getString("host")) {
            case "tap": tap(line.getString("button")); break;
            case "allowInstalls": allowInstalls(); break;
            case "back": back(android.app.Activity.RESULT_CANCELED); break;
            case "install": install(); break;
            case "grant": grant(); break;
            // A fix line without a time is stamped with the device clock's current time.
            case "fix": fix(line.getDouble("lat"), line.getDouble("lng"), (float) line.getDouble("accuracy"), line.optLong("time", now())); break;
            case "pause": pause(); break;
            case "resume": resume(); break;
            case "wait": pass(line.getLong("seconds")); break;
            default: throw new IllegalArgumentException("Unknown host line: " + line);
        }
    }
}
