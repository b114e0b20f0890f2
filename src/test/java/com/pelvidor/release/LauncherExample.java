/*
 * Starts the launcher under Robolectric just as startLauncher does. It prints the two progress
 * lines, the retry button's text if that button is shown, and every path under the launcher's data
 * folder. It then opens the game if the launcher started it. It makes no assertions and starts no
 * server itself, so the HTTP server must already be running.
 */
package com.pelvidor.release;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: Robolectric plays Android, against the server stand-in that runs apart. */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @Test
    public void start() throws Exception {
        MainActivity launcher = GameTest.startLauncher();
        System.out.println("launcher shows: " + launcher.textViewProgressOne.getText() + " | "
                + launcher.textViewProgressTwo.getText() + (launcher.buttonTwo.isShown() ? " | button " + launcher.buttonTwo.getText() : ""));
        System.out.println("data folder:");
        Files.walk(Paths.get(launcher.dirPath)).forEach(path -> System.out.println("  " + path));

        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next != null) {
            System.out.println("opened " + Robolectric.buildActivity(pelvidor.class, next).setup().get());
        }
    }
}
