package com.sx.sxtrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceView;
import android.widget.ProgressBar;

import com.sx.sxtrainer.data.PlaybackConfig;
import com.sx.sxtrainer.data.TrainingTimings;
import com.sx.sxtrainer.database.dao.CycleDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.view.activity.MainAppActivity;
import com.sx.sxtrainer.view.activity.SplashActivity;
import com.sx.sxtrainer.view.fragments.AboutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric stands in for Android. Runs the app from SplashActivity with the sensor
 * stand-in attached through one training day as a user goes through it (user 1: the pressure test, the bar
 * session, the film session, the session results), saves a screenshot of each screen under target/screens
 * and prints the rows the day left in the database.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = Host.TextToast.class)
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

        // The pressure test: user 1, Start, Next, start the test, pressure held at 50, Save.
        Day day = new Day(host, main);
        day.toTest(1);
        ProgressBar time = (ProgressBar) main.findViewById(R.id.status_time_line);
        host.until(() -> time.getProgress() > time.getMax() / 2, 50);
        Host.screenshot(main, "4-test-halfway");
        AlertDialog result = day.runTest(50);
        Host.screenshot(result, "5-test-result");
        result.findViewById(R.id.saveResultButton).performClick();
        host.run(500, 0);
        Host.screenshot(main, "6-start-training");

        // The bar session: Start, presses at 50 through its cycles, the relax media between them.
        day.tap(R.id.start_training_button_start);
        day.startBars(50);
        host.run(5000, 50);
        Host.screenshot(main, "7-bars");
        day.barCycles(1, 1, 3, 50, cycle -> {
            Host.screenshot(main, "8-relax-media-" + cycle);
            day.tap(R.id.canselButton);
        });

        // The film session from its info screen: pressure at 20 until it ends at the session results.
        Host.screenshot(main, "9-film-info");
        day.startFilm(20);
        Host.play((SurfaceView) main.findViewById(R.id.surfaceView));
        host.run(5000, 20);
        Host.screenshot(main, "10-film-session");
        host.until(() -> day.shown() instanceof AboutFragment, 20);
        Host.screenshot(main, "11-session-results");

        printRows(new SessionDao(main).getSession(1, 1), new CycleDao(main));
    }

    private static void printRows(PlaybackConfig session, CycleDao cycles) {
        int user = session.getUserId(), series = (int) session.getSessionNumber();
        System.out.println("session: user " + user + ", level " + session.getAmplification()
                + ", test pressure " + session.getTestResult() + ", series " + series);
        for (int type = 1; type <= 2; type++)
            for (TrainingTimings cycle : cycles.getCycles(user, series, type))
                System.out.println((type == 1 ? "bars" : "film") + " cycle " + cycle.getCycleNumber()
                        + ": average pressure " + cycle.getAveragePressure() + ", efficiency " + cycle.getEfficiency());
    }
}
