/*
 * Drives the app's training day end to end under Robolectric: MainAppActivity is built, it
 * connects to the SensorStandIn device, and taps, dialog buttons and pressure levels fed through
 * Host and Day move it across its screens. Each test then checks the screen id FragmentNavigator
 * reports, the fragment shown, the session and cycle rows in the database and the values kept in
 * AppSettings. Some tests write rows through SessionDao and CycleDao first, so the app finds a
 * series partly done. Host is started before and stopped after each test, and the activity is torn
 * down if a test built one.
 */
package com.sx.sxtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.data.PlaybackConfig;
import com.sx.sxtrainer.data.TrainingTimings;
import com.sx.sxtrainer.database.dao.CycleDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.device.SensorStandIn;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.util.ble.BleUuids;
import com.sx.sxtrainer.view.activity.MainAppActivity;
import com.sx.sxtrainer.view.fragments.AboutFragment;
import com.sx.sxtrainer.view.fragments.BarsSessionFragment;
import com.sx.sxtrainer.view.fragments.MovieInfoFragment;
import com.sx.sxtrainer.view.fragments.ShowMediaFragment;
import com.sx.sxtrainer.view.fragments.StartTrainingFragment;
import com.sx.sxtrainer.view.fragments.TrainingSessionFragment;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The training day through MainAppActivity and its fragments, with the sensor stand-in feeding pressure. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = Host.TextToast.class)
public class TrainingDayTest {
    /**
     * The settings below are written through this same application, so values set by a test are
     * the ones the activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final AppSettings prefs = new AppSettings(app);
    /**
     * Null until a test builds the activity; tearDown checks for that.
     */
    private ActivityController<MainAppActivity> main;
    /**
     * Made in start() once the activity exists, because it needs that activity.
     */
    private Day day;

    @Before
    public void setUp() {
        // the sensor is the one the user saved
        prefs.writeString("device_address", SensorStandIn.ADDRESS);
        host.start();
    }

    /**
     * The activity is paused, stopped and destroyed before the host stops.
     */
    @After
    public void tearDown() {
        if (main != null)
            main.pause().stop().destroy();
        host.stop();
    }

    @Test
    public void startScreenStoresTheUserAndLeadsToTheTest() throws Exception {
        start();
        day.tap(R.id.main_info_user_two_button);
        assertEquals(2, prefs.readInt("cur_user"));
        assertEquals(R.drawable.start_button_blue_selector, drawableOf(R.id.main_info_start_button));
        assertEquals(R.drawable.start_button_blue_selector_passive, drawableOf(R.id.left_menu_start_button));
        day.tap(R.id.main_info_user_one_button);
        assertEquals(1, prefs.readInt("cur_user"));
        assertEquals(R.drawable.start_button_red_selector, drawableOf(R.id.main_info_start_button));
        assertEquals(R.drawable.start_button_red_selector_passive, drawableOf(R.id.left_menu_start_button));

        // The start button leads through screens 6 and 17, and the test screen's start button to
        // 1, which is the TrainingSessionFragment.
        day.tap(R.id.main_info_start_button);
        assertEquals(6, (int) FragmentNavigator.getInstance().currentFragmentId());
        day.tap(R.id.before_training_next_button);
        assertEquals(17, (int) FragmentNavigator.getInstance().currentFragmentId());
        day.tap(R.id.test_info_start_button);
        assertEquals(1, (int) FragmentNavigator.getInstance().currentFragmentId());
        assertTrue(day.shown() instanceof TrainingSessionFragment);
    }

    @Test
    public void pressureTestRecommendsAStrengthAndSavesTheSession() throws Exception {
        toTest(1);
        // Taken before the test runs, so the saved row's timestamp can be checked to lie between
        // this moment and the moment of the check.
        long before = System.currentTimeMillis();
        AlertDialog result = day.runTest(50);
        FrameLayout windows = (FrameLayout) main.get().findViewById(R.id.graph_test);
        assertEquals(1 + 3 * 2, windows.getChildCount());
        GraphView graph = (GraphView) ((ViewGroup) main.get().findViewById(R.id.graphLinesContainer)).getChildAt(0);
        assertEquals(223.0, graph.getSeries().get(0).getHighestValueX(), 0);
        assertTrue(text(result, R.id.txtMediumPressure).contains(" 50 "));
        assertTrue(text(result, R.id.txtRecommendedsStrengthening).endsWith(" 3"));

        // Save's effects are read only after the main looper has run what the click left on it.
        result.findViewById(R.id.saveResultButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row for user 1, series 1 carries the strength the dialog recommended (3 at level 50)
        // and the level 50 as its test result.
        PlaybackConfig row = new SessionDao(app).getSession(1, 1);
        assertEquals(3, row.getAmplification());
        assertEquals(50.0, row.getTestResult(), 0);
        assertEquals("android.resource://com.sx.sxtrainer/raw/video", row.getVideoUri());
        assertEquals("android.resource://com.sx.sxtrainer/raw", row.getSlideshowPath());
        assertEquals(0, row.getSlideIndex());
        assertEquals(0, row.getStartOffset());
        assertTrue(row.getTimestamp() >= before && row.getTimestamp() <= System.currentTimeMillis());
        assertEquals(3, prefs.readInt("strengthening_one"));
        assertEquals(2, prefs.readInt("strengthening_two"));
        assertEquals(4, prefs.readInt("graph_resolution"));
        assertEquals(16, (int) FragmentNavigator.getInstance().currentFragmentId());
        assertTrue(day.shown() instanceof StartTrainingFragment);
    }

    /**
     * The saved series 6 and film path, together with the row for series 5, let the exit row be
     * checked: video from the settings, slide index and start offset from series 5's row.
     */
    @Test
    public void repeatRunsTheTestAgainAndExitStoresNoPressureCarryingTheLastSeries() throws Exception {
        prefs.writeInt("cur_series_two", 6);
        prefs.writeString("cur_video_two", "/films/two.mp4");
        PlaybackConfig last = new PlaybackConfig();
        last.setUserId(2);
        last.setSessionNumber(5);
        last.setSlideIndex(3);
        last.setStartOffset(1234);
        new SessionDao(app).insertSession(last);
        toTest(2);
        AlertDialog result = day.runTest(10);
        assertTrue(text(result, R.id.txtMediumPressure).contains(" 10 "));
        assertTrue(text(result, R.id.txtRecommendedsStrengthening).endsWith(" 1"));
        result.findViewById(R.id.repeatTestButton).performClick();
        // Repeat closes the result dialog and the test is run again in the same screen.
        assertFalse(result.isShowing());

        // The second run at 20 recommends 2, where the first at 10 recommended 1.
        result = day.runTest(20);
        assertTrue(text(result, R.id.txtMediumPressure).contains(" 20 "));
        assertTrue(text(result, R.id.txtRecommendedsStrengthening).endsWith(" 2"));
        result.findViewById(R.id.exitNotSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlaybackConfig row = new SessionDao(app).getSession(2, 6);
        assertEquals(-2.0, row.getTestResult(), 0);
        assertEquals("/films/two.mp4", row.getVideoUri());
        assertEquals(3, row.getSlideIndex());
        assertEquals(1234, row.getStartOffset());
        assertEquals(8, prefs.readInt("graph_resolution"));
        // Past series 5 the day goes straight to the bar session.
        assertEquals(2, (int) FragmentNavigator.getInstance().currentFragmentId());
    }

    /**
     * One launch without a session row leaves series 1 open; the next launch, after a row and one
     * cycle exist, moves the user on to series 2.
     */
    @Test
    public void seriesIsClosedAndAdvancedOnlyAfterASessionRow() throws Exception {
        main = Robolectric.buildActivity(MainAppActivity.class).setup();
        // The first activity is destroyed so that the next setup launches a fresh one, which reads
        // the rows written in between.
        main.pause().stop().destroy();
        assertEquals(1, prefs.readInt("cur_series_one"));

        // Only one cycle of the first kind is stored, so the counts read back after the launch
        // must come from the app.
        int cycleKey = saveSession(1, 1);
        cycle(cycleKey, 1, 1, 1);
        main = Robolectric.buildActivity(MainAppActivity.class).setup();
        assertEquals(2, prefs.readInt("cur_series_one"));
        assertEquals(1, prefs.readInt("cur_series_two"));
        CycleDao cycles = new CycleDao(app);
        assertEquals(3, cycles.getCycles(1, 1, 1).size());
        assertEquals(4, cycles.getCycles(1, 1, 2).size());
        // The fourth row of the second list is one the app added, since the helper only ever
        // writes 40 and 80.
        TrainingTimings filled = cycles.getCycles(1, 1, 2).get(3);
        assertEquals(4, filled.getCycleNumber());
        assertEquals(-2, filled.getAveragePressure());
        assertEquals(-3, filled.getEfficiency());
    }

    /**
     * Screen 2 comes back while no cycles exist, 9 after three type-1 cycles, and 16 after four
     * type-2 cycles as well.
     */
    @Test
    public void startTrainingSendsToTheBarsUntilDoneThenToTheFilms() throws Exception {
        start();
        int cycleKey = saveSession(1, 1);
        assertEquals(2, startTraining());
        for (int i = 1; i <= 3; i++)
            cycle(cycleKey, 1, i, 1);
        assertEquals(9, startTraining());
        for (int i = 1; i <= 4; i++)
            cycle(cycleKey, 2, i, 1);
        assertEquals(16, startTraining());
    }

    /**
     * All three cycles run at level 50, and each stored row is expected to show 50 and 100.
     */
    @Test
    public void barSessionRunsTheSeriesCyclesWithRelaxMediaBetween() throws Exception {
        start();
        saveSession(1, 1);
        assertEquals(2, startTraining());
        day.startBars(50);
        day.barCycles(1, 1, 3, 50, cycle -> {
            // Relax media between cycles; its cancel goes back to the next cycle, which starts by itself.
            assertEquals(15, (int) FragmentNavigator.getInstance().currentFragmentId());
            assertTrue(day.shown() instanceof ShowMediaFragment);
            day.tap(R.id.canselButton);
            assertTrue(day.shown() instanceof BarsSessionFragment);
        });
        for (TrainingTimings row : new CycleDao(app).getCycles(1, 1, 1)) {
            assertEquals(50, row.getAveragePressure());
            assertEquals(100, row.getEfficiency());
        }
        assertEquals(3, prefs.readInt("strengthening_one"));
        assertEquals(4, prefs.readInt("graph_resolution"));
        assertEquals(9, (int) FragmentNavigator.getInstance().currentFragmentId());
        assertTrue(day.shown() instanceof MovieInfoFragment);
    }

    /** Android's sound pool, noting whether autoPause or autoResume came last. */
    @Implements(SoundPool.class)
    public static class PausingSoundPool extends ShadowSoundPool {
        /**
         * Static because Robolectric makes the shadow instance itself, so the test reads the flag
         * through the class; each autoPause or autoResume call overwrites it.
         */
        static boolean paused;

        @Implementation
        protected void autoPause() {
            paused = true;
        }

        @Implementation
        protected void autoResume() {
            paused = false;
        }
    }

    /** Start after a pause in the cycle resumes the sounds the pause paused, and they stay on. */
    @Test
    @Config(shadows = PausingSoundPool.class)
    public void barSessionStartAfterAPauseResumesItsSounds() throws Exception {
        // Unlike most tests, this one runs with the PausingSoundPool shadow given in its own
        // Config.
        start();
        saveSession(1, 1);
        assertEquals(2, startTraining());
        day.startBars(50);
        host.run(2000, 50);
        // The first tap on the start button during a cycle must pause the sounds, and the second
        // must resume them.
        day.tap(R.id.left_menu_start_button);
        assertTrue(PausingSoundPool.paused);
        day.tap(R.id.left_menu_start_button);
        assertFalse(PausingSoundPool.paused);
    }

    /** Stop answered No before the first cycle: the start prompt (the start button's flicker) comes back. */
    @Test
    public void barSessionStopAnsweredNoBeforeTheStartPromptsAgain() throws Exception {
        // flickers() is true before the stop, and must be true again after the No answer.
        start();
        saveSession(1, 1);
        assertEquals(2, startTraining());
        assertTrue(flickers());
        day.tap(R.id.left_menu_stop_button);
        Thread.sleep(1000);
        // The bar session's stop question is a platform AlertDialog, found through
        // ShadowAlertDialog; the film session's is a support-library one, found through
        // ShadowDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(flickers());
    }

    /** The same in the film session, from its info screen's start. */
    @Test
    public void filmSessionStopAnsweredNoBeforeTheStartPromptsAgain() throws Exception {
        start();
        int cycleKey = saveSession(1, 1);
        for (int i = 1; i <= 3; i++)
            cycle(cycleKey, 1, i, 1);
        // With three type-1 cycles stored, the test opens the film info screen 9 directly.
        FragmentNavigator.getInstance().replaceFragment(main.get(), 9);
        shadowOf(Looper.getMainLooper()).idle();
        day.tap(R.id.startSessionButton);
        assertTrue(flickers());
        day.tap(R.id.left_menu_stop_button);
        Thread.sleep(1000);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(flickers());
    }

    @Test
    public void filmSessionOpensTheMediaOnTheFirstHitAndStopFillsTheSeries() throws Exception {
        // Threads already running from earlier tests are taken away below, so only this session's
        // new threads are counted.
        Set<Thread> before = sessionThreads();
        toFilmMedia();
        Set<Thread> threads = sessionThreads();
        threads.removeAll(before);
        // Two new threads: the session's cycle loop and its rest broadcaster.
        assertEquals(2, threads.size());
        assertEquals(0f, main.get().findViewById(R.id.alphaView).getAlpha(), 0);
        host.run(3000, 0);
        assertEquals(1f, main.get().findViewById(R.id.alphaView).getAlpha(), 0);
        // The first rest (after 40 s of samples) stores the first film cycle.
        host.until(() -> new CycleDao(app).getMaxCycleNumber(1, 1, 2) == 1, 20);
        TrainingTimings first = new CycleDao(app).getCycles(1, 1, 2).get(0);
        // Samples at 0 and at 20 both fall in this first cycle, so its average and efficiency are
        // expected to sit strictly between the extremes.
        assertTrue(first.getAveragePressure() > 0 && first.getAveragePressure() < 20);
        assertTrue(first.getEfficiency() > 0 && first.getEfficiency() < 100);

        // Leaving for screen 3 through the graph button stores the playback position, so the row's
        // start offset becomes positive.
        day.tap(R.id.graph_button);
        assertEquals(3, (int) FragmentNavigator.getInstance().currentFragmentId());
        assertTrue(new SessionDao(app).getSession(1, 1).getStartOffset() > 0);
        // Stop answered Yes closes the film series: four film rows, the last filled with the same
        // values a series close writes.
        day.tap(R.id.left_menu_stop_button);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<TrainingTimings> films = new CycleDao(app).getCycles(1, 1, 2);
        assertEquals(4, films.size());
        assertEquals(-2, films.get(3).getAveragePressure());
        assertEquals(-3, films.get(3).getEfficiency());
        assertEquals(12, (int) FragmentNavigator.getInstance().currentFragmentId());
        assertTrue(day.shown() instanceof AboutFragment);
        // the session's cycle and rest-broadcast threads end with it
        for (Thread thread : threads)
            thread.join(2000);
        threads.retainAll(sessionThreads());
        assertTrue(threads.isEmpty());
    }

    /**
     * Holding level 0 while cycle 2 runs gives the second row 0 pressure and 0 efficiency, while
     * the rows held at 20 get 20 and 100.
     */
    @Test
    public void filmSessionRestsBetweenCyclesAndEndsOnItsOwn() throws Exception {
        toFilmMedia();
        // cycle 2 held under the target, the others on it
        host.until(() -> new CycleDao(app).getMaxCycleNumber(1, 1, 2) == 1, 20);
        host.until(() -> new CycleDao(app).getMaxCycleNumber(1, 1, 2) == 2, 0);
        host.until(() -> day.shown() instanceof AboutFragment, 20);
        List<TrainingTimings> films = new CycleDao(app).getCycles(1, 1, 2);
        assertEquals(4, films.size());
        int[] pressures = {20, 0, 20, 20};
        int[] efficiencies = {100, 0, 100, 100};
        for (int i = 0; i < 4; i++) {
            assertEquals(pressures[i], films.get(i).getAveragePressure());
            assertEquals(efficiencies[i], films.get(i).getEfficiency());
        }
        assertEquals(12, (int) FragmentNavigator.getInstance().currentFragmentId());
    }

    /**
     * The player must be paused, the client no longer connected, and no open client subscribed to
     * CURRENT notifications.
     */
    @Test
    public void aLostSensorPausesTheSessionAndIsReportedThroughTheActivity() throws Exception {
        ShadowMediaPlayer player = toFilmMedia();
        host.run(10000, -1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertFalse(GeneralClient.getInstance().isConnected());
        assertFalse(host.sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID));
    }

    /**
     * Back from screen 3 must return to 9 with exactly one fragment in the main frame container,
     * not the info screen stacked twice.
     */
    @Test
    public void backFromTheFilmSessionShowsItsInfoScreenAlone() throws Exception {
        start();
        FragmentNavigator.getInstance().replaceFragment(main.get(), 9);
        shadowOf(Looper.getMainLooper()).idle();
        day.tap(R.id.startSessionButton);
        assertEquals(3, (int) FragmentNavigator.getInstance().currentFragmentId());
        main.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, (int) FragmentNavigator.getInstance().currentFragmentId());
        int inFrame = 0;
        for (android.support.v4.app.Fragment fragment : main.get().getSupportFragmentManager().getFragments())
            if (fragment.getId() == R.id.main_frame_container)
                inFrame++;
        assertEquals(1, inFrame);
        assertTrue(day.shown() instanceof MovieInfoFragment);
    }

    // ---- helpers ----

    /**
     * Bars done, the film session started from its info screen (9) at level 20 until the first hit
     * opens the media in work mode; Android's part: the surface is created and the bundled film prepared.
     */
    private ShadowMediaPlayer toFilmMedia() throws Exception {
        // Three type-1 cycles stand for a finished bar part before the film info screen is opened.
        start();
        int cycleKey = saveSession(1, 1);
        for (int i = 1; i <= 3; i++)
            cycle(cycleKey, 1, i, 1);
        AppState.isBarsEnd = true; // as the day's bar session leaves it
        FragmentNavigator.getInstance().replaceFragment(main.get(), 9);
        shadowOf(Looper.getMainLooper()).idle();
        day.startFilm(20);
        // The graph button is checked as visible before the media is set up.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.graph_button).getVisibility());
        ShadowMediaPlayer player = Host.play((SurfaceView) main.get().findViewById(R.id.surfaceView));
        // The player must hold the bundled film resource and already be started.
        assertEquals(R.raw.video, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        host.run(1000, 20);
        return player;
    }

    /** Opens the start of the training (16) as the test's Save does, taps its start and returns the screen shown. */
    private int startTraining() {
        // Opening 16 directly skips the pressure test, whose Save would otherwise lead there.
        FragmentNavigator.getInstance().replaceFragment(main.get(), 16);
        shadowOf(Looper.getMainLooper()).idle();
        day.tap(R.id.start_training_button_start);
        return FragmentNavigator.getInstance().currentFragmentId();
    }

    /** A session row as the pressure test's Save stores it; returns the key its cycles carry. */
    private int saveSession(int user, int series) {
        // The row sets only user and series; the cycle key is read back by user and series because
        // the object built here sets none.
        PlaybackConfig row = new PlaybackConfig();
        row.setUserId(user);
        row.setSessionNumber(series);
        new SessionDao(app).insertSession(row);
        return new SessionDao(app).getSession(user, series).getCycleKey();
    }

    /**
     * Inserts one cycle with pressure 40 and efficiency 80, values unlike the -2 and -3 the app
     * writes, so inserted rows and filled rows can be told apart.
     */
    private void cycle(int cycleKey, int type, int number, int series) {
        TrainingTimings cycle = new TrainingTimings();
        cycle.setCycleKey(cycleKey);
        cycle.setType(type);
        cycle.setAveragePressure(40);
        cycle.setEfficiency(80);
        cycle.setCycleNumber(number);
        cycle.setSessionNumber(series);
        new CycleDao(app).insertCycle(cycle);
    }

    /** From the start screen to the pressure test, for the given user. */
    private void toTest(int user) throws Exception {
        start();
        day.toTest(user);
    }

    /**
     * Assumes the view with that id in the dialog is a TextView.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The main activity, connected to the sensor. */
    private void start() throws Exception {
        // The activity is built and resumed before Day is made, and the test waits until
        // GeneralClient reports the connection before any tap.
        main = Robolectric.buildActivity(MainAppActivity.class).setup();
        day = new Day(host, main.get());
        host.until(() -> GeneralClient.getInstance().isConnected(), 20);
    }

    /** Two seconds at level 50: whether the start button's text turned both red and black. */
    private boolean flickers() throws Exception {
        // A steady colour leaves one entry in the set; only a flicker puts both red and black into
        // it.
        Set<Integer> colors = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            // Each of the 20 samples waits 100 ms of real time, then runs the host 125 ms at level
            // 50, then reads the button's text colour.
            Thread.sleep(100);
            host.run(125, 50);
            colors.add(((TextView) main.get().findViewById(R.id.left_menu_start_button)).getCurrentTextColor());
        }
        return colors.contains(Color.RED) && colors.contains(Color.BLACK);
    }

    /** Threads running the film session's cycle or rest-broadcast loop. */
    private static Set<Thread> sessionThreads() {
        // A thread counts while a frame of MovieSessionFragment's nested CycleRunnable or
        // TimeBroadcaster class is on its stack, so a thread that has left those loops drops out.
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : entry.getValue())
                if (frame.getClassName().matches(".*MovieSessionFragment\\$(CycleRunnable|TimeBroadcaster)"))
                    threads.add(entry.getKey());
        return threads;
    }

    /**
     * Returns the drawable resource the view's background was created from, as Robolectric's
     * drawable shadow records it.
     */
    private int drawableOf(int id) {
        return shadowOf(main.get().findViewById(id).getBackground()).getCreatedFromResId();
    }

}
