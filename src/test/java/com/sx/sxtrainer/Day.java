package com.sx.sxtrainer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.sx.sxtrainer.database.dao.CycleDao;
import com.sx.sxtrainer.view.activity.MainAppActivity;
import com.sx.sxtrainer.view.fragments.ShowMediaFragment;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The user's part of a training day in MainAppActivity: taps on the real views and the pressure held on the
 * sensor stand-in (through the Host). TrainingDayTest and AppStart both go through it.
 */
public class Day {
    private final Host host;
    private final MainAppActivity main;

    public Day(Host host, MainAppActivity main) {
        this.host = host;
        this.main = main;
    }

    /** What the user does at the relax media between two bar cycles; cycle is the one just done. */
    public interface Relax {
        void at(int cycle) throws Exception;
    }

    /** Taps the view, then lets the main looper run what the tap posted. */
    public void tap(int id) {
        View view = main.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment the navigator shows. */
    public Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame_container);
    }

    /** From the start screen (7) to the pressure test (1): the user's button, Start, Next, start the test. */
    public void toTest(int user) {
        tap(user == 1 ? R.id.main_info_user_one_button : R.id.main_info_user_two_button);
        tap(R.id.main_info_start_button);
        tap(R.id.before_training_next_button);
        tap(R.id.test_info_start_button);
    }

    /** Runs the pressure test (countdown, then the timed windows) at a level until its result dialog shows. */
    public AlertDialog runTest(int level) throws Exception {
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.saveResultButton) != null, level);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** On the bar session's screen (2): a second of pressure at the level, then Start. */
    public void startBars(int level) {
        host.run(1000, level);
        tap(R.id.left_menu_start_button);
    }

    /**
     * The started bar session at the level through the given cycles of the user's series; between two cycles
     * the relax media shows and relax does the user's part there.
     */
    public void barCycles(int user, int series, int cycles, int level, Relax relax) throws Exception {
        for (int cycle = 1; cycle <= cycles; cycle++) {
            final int done = cycle;
            host.until(() -> new CycleDao(main).getMaxCycleNumber(user, series, 1) == done, level);
            if (cycle < cycles)
                relax.at(cycle);
        }
    }

    /**
     * From the film session's info screen (9): its start, a second at the level, Start, then the level until
     * the first hit opens the media (15). The host gives the bundled film ten minutes.
     */
    public void startFilm(int level) throws Exception {
        Host.media("android.resource://com.sx.sxtrainer/" + R.raw.video, 600000);
        tap(R.id.startSessionButton);
        host.run(1000, level);
        tap(R.id.left_menu_start_button);
        host.until(() -> shown() instanceof ShowMediaFragment, level);
    }
}
