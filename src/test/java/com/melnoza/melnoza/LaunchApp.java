/*
 * Runs the app from a cold start for a person to look at rather than to assert on. It starts the
 * backend, takes the splash screen through its whole lifecycle, and once the sign-in choices show
 * and a pause has passed, prints the view tree and writes a PNG.
 */
package com.melnoza.melnoza;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start: runs the replacement backend, then the app as the launcher does (SplashActivity), prints the screen's
 * view tree with its texts and saves a PNG of the window. Run with {@code mvn test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The server has to be up before the splash is built, because setup() runs onCreate and
        // onResume at once and the splash talks to the server from its first steps.
        StubServer.ensureStarted();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Ui.until("the sign-in choices", 15000, () -> Ui.shown(splash.findViewById(R.id.splash_select_sign_in_method_layout)));
        // The extra 2500 ms lets pictures and late layout passes finish, so the dump and the PNG
        // show the settled screen.
        Ui.settle(2500);
        System.out.println(Ui.dump(splash.getWindow().getDecorView()));
        System.out.println("[launch] screenshot: " + Ui.screenshot(splash, "launch"));
    }
}
