/*
 * A manual runner: the screen name comes from a system property, is resolved within this package
 * and is handed to ScreenHost.
 */
package com.selvario.kou.samo_zaein;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen named by the system property "screen" (e.g. Audio566873) under Robolectric,
 * lets its playlist load and prints its title and the text of each list row. Not a test of
 * surefire's default includes: run it with mvn -B -q test -Dtest=StartScreen -Dscreen=Audio566873.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws ClassNotFoundException {
        String name = System.getProperty("screen");
        if (name == null) {
            throw new IllegalArgumentException("Name the screen: -Dscreen=Audio566873");
        }
        // The name is looked up inside this package; asSubclass throws ClassCastException if that
        // class is not an Activity.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        ScreenHost<? extends Activity> host = ScreenHost.start(screen);
        System.out.println(host.screen.getTitle());
        for (String row : host.rows()) {
            // Multi-line row text is joined with " | " so each row prints on one line.
            System.out.println("- " + row.replace("\n", " | "));
        }
    }
}
