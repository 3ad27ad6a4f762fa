package com.sx.sxtrainer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sx.sxtrainer.view.activity.MainAppActivity;
import com.sx.sxtrainer.view.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric stands in for Android. Runs the app from SplashActivity with the
 * sensor stand-in attached, taps Start, and saves a screenshot of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppStart {
    @Test
    public void run() throws Exception {
        Host host = new Host().start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        host.run(8000, 30);
        Host.screenshot(splash, "1-splash");

        splash.findViewById(R.id.splash_start_text_view).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class, next).setup().get();
        host.sensor.sendBattery(80);
        host.run(4000, 10);
        Host.screenshot(main, "2-main-low-pressure");
        host.run(3000, 25);
        Host.screenshot(main, "3-main-higher-pressure");
    }
}
