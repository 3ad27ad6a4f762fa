/*
 * Runs a timed pressure test screen: a three-second countdown dialog, then a live plot of smoothed
 * sensor readings across a row of bollard slots, then a result dialog that saves or discards a
 * session record. onStart resets the test and shows the countdown, whose worker thread calls
 * startTest when time runs out. A PressureTimer, built once the chart container is laid out, reads
 * one sample per tick from GeneralClient, smooths, clamps and plots it and plays zone sounds. A
 * TestRunnable thread polls every 125 ms until pointIndex reaches the slot count, then posts to
 * the main-thread handler. The result buttons write a PlaybackConfig and navigate, or restart the
 * cycle; threads share plain fields and the static AppState.
 */
package com.sx.sxtrainer.view.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.sx.sxtrainer.Constants;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.BollardLayout;
import com.sx.sxtrainer.chart.ChartConfig;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.settings.GainSettings;
import com.sx.sxtrainer.database.dao.CycleDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.data.PlaybackConfig;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.sound.SoundPlayer;
import com.sx.sxtrainer.view.Items.VerticalSeekBar;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle order matters here: onCreate opens the stores and settings, onCreateView builds views
 * and starts layout-driven setup, onStart resets the test and shows the countdown on the first
 * start, and onResume restarts the tick timer and the test thread after a pause.
 */
public class TrainingSessionFragment extends Fragment {
    private static final String TAG = TrainingSessionFragment.class.getName();

    private Button resultsButton;
    private Button manualButton;
    private Button startButton;
    private Button movieButton;
    private Button stopButton;
    private View touchView;

    private LinearLayout graphLayout;
    private BollardLayout bollards;
    private GraphView graph;
    private TextView strengtheningText;
    /**
     * Stays 0 until onPause sets it to 1, and nothing resets it. While it is 0, onStart resets the
     * test and shows the countdown, and the countdown starts the looped background sound.
     */
    private int wasPaused = 0;
    private LinearLayout statusLine;
    private PressureTimer drawTask;
    /**
     * Every scaled sample read by PressureTimer is appended and nothing here trims the list, so
     * the smoothing windows always read its tail. onDestroy clears it and sets it to null.
     */
    private LinkedList<Integer> pressureHistory = new LinkedList<>();
    /**
     * Count and sum of the pressures that fall in the bollards' third zone; computeAveragePressure
     * divides one by the other. resetTest sets both to 0 before each run.
     */
    private int sampleCount = 1;
    private int pressureSum = 0;
    /**
     * A new Timer is stored here each time the hidden volume bar is shown by a touch; it fires
     * once, 3 s later, to hide the bar again.
     */
    static Timer hideTimer;
    private TestRunnable testRunnable;
    /**
     * Number of consecutive failed reads; a successful read sets it back to 0.
     */
    private int disconnectCount;
    /**
     * Turns false once more than 65 reads in a row have failed, so disconnectBluetooth is called
     * once per outage, and turns true on the next successful read.
     */
    private boolean connected = true;
    /**
     * soundStarted records that the player was resumed since the last stop or pause; soundPending
     * records that an outage stopped the sound and it should resume on the next good read.
     */
    private boolean soundStarted = false;
    private boolean soundPending = false;


    private int currentUser;
    private int currentSeries = 1;
    private int targetCount;
    private int completedCount;
    private int recommendedLevel;

    //dialogs
    private AlertDialog progressDialog;
    private AlertDialog resultDialog;
    private LinearLayout dialogTimeLine;
    /**
     * Countdown bar state: stepWidth is the pixels removed per 100 ms step, remainingWidth the
     * current width, and elapsedMillis the time counted by the animation thread.
     */
    private float stepWidth;
    private int elapsedMillis;
    private float remainingWidth;
    private Handler handler;
    private VerticalSeekBar volumeSeekBar;
    private AudioManager audioManager;
    private SoundPlayer soundPlayer;

    // Settings
    private SessionDao sessionDatabase;
    private CycleDao progressDatabase;
    private AppSettings userPreferences;
    private PlaybackConfig sessionRecord;
    private ActivityCallback sessionCallbacks;
    private GainSettings limitPreferences;

    // graph frame
    private int dataOffset;
    /**
     * X coordinate of the next plotted point; the test ends when TestRunnable sees it equal to the
     * slot count.
     */
    private int pointIndex;
    /**
     * Pixels of status line height per unit of smoothed pressure, set once the status block has
     * been laid out.
     */
    private float heightScale;
    private FrameLayout graphContainer;
    private ProgressBar statusProgress;
    /**
     * Set by startTest and cleared by resetTest and at the end of the plot; PressureTimer ticks do
     * nothing while it is false, so no samples are read during the countdown.
     */
    private boolean testRunning;

    /**
     * A CountDownTimer given Long.MAX_VALUE as its total, so it keeps ticking until cancelled;
     * each tick handles one sample, at an interval equal to the bollard window width in
     * milliseconds.
     */
    private class PressureTimer extends CountDownTimer {
        PressureTimer(long totalMillis, long intervalMillis) {
            super(totalMillis, intervalMillis);
        }
        @Override
        public void onFinish() {}
        @Override
        public void onTick(long millis) {
            // A tick can arrive after the fragment is detached, or before startTest or after the
            // test ends; both cases are ignored.
            if(getActivity() == null) return;
            if (!testRunning) return;
            int measuredPressure;
            try {
                // An IllegalStateException from the read is handled below as a missed sample.
                measuredPressure = getClient().popHistory();
                log("pressure " + measuredPressure);
                // Integer scaling by gain_limit_2 / 4: with gain_limit_2 at 10 the factor is 2, so
                // a raw 30 becomes 60; with gain_limit_2 below 4 the factor is 0 and every sample
                // becomes 0.
                measuredPressure = measuredPressure * (limitPreferences.readInt("gain_limit_2") / 4);
                connected = true;
                disconnectCount = 0;
                // A good read after an outage restarts the sound that the outage stopped, if the
                // client allows media.
                if (getClient().isMediaEnabled() && soundPending) {

                    if(soundPlayer != null)soundPlayer.resume();
                    soundPending = false;
                }
                // First good read after a start or after onPause: resume the player once and
                // remember it.
                if (soundPlayer != null && getClient().isMediaEnabled() && !soundStarted) {
                    soundStarted = true;

                    soundPlayer.resume();
                }

            } catch (IllegalStateException ex) {
                // The counter keeps growing across failed reads; only the 66th in a row, while
                // still marked connected, triggers the disconnect callback.
                disconnectCount++;
                if (connected) {
                    if (disconnectCount > 65) {
                        connected = false;
                        log("bar disconectBluetooth()");
                        if (sessionCallbacks != null) {
                            sessionCallbacks.disconnectBluetooth();
                        }
                    }
                }
                // Sound is paused and stopped once per outage; soundPending then makes the next
                // good read resume it.
                if (!soundPending && soundPlayer != null) {
                    soundPlayer.pause();
                    soundPlayer.stop();
                    soundStarted = false;
                    soundPending = true;
                }
                // A failed read plots nothing and leaves dataOffset and pointIndex unchanged.
                return;
            }
            // These parameters are changed further down; the height set there is applied by the
            // next layout pass, such as the requestLayout call of a later tick.
            ViewGroup.LayoutParams params = statusLine.getLayoutParams();

            pressureHistory.addLast(measuredPressure);
            int valuePressure;
            // Smoothing over the newest samples. Taking a window of 9 as an example: the first 2
            // samples draw nothing, samples 3 to 8 use the mean of the last 3, and from the 9th on
            // the mean of the last 9. Integer division truncates each mean.
            if (pressureHistory.size() >= Constants.SMOOTHING_WINDOW.intValue()) {
                int start = pressureHistory.size() - Constants.SMOOTHING_WINDOW.intValue();
                int sum = 0;
                for (int i = start; i < pressureHistory.size(); i++) {
                    sum += pressureHistory.get(i);
                }

                valuePressure = sum / Constants.SMOOTHING_WINDOW.intValue();

                // The mean is clamped to the range from 0 to gain_limit_1 times AppState.gainLimit
                // / 4; both factors are read on every tick, so a change to AppState.gainLimit
                // moves the ceiling at once.
                if (valuePressure < 0)
                    valuePressure = 0;
                else if (valuePressure > (limitPreferences.readInt("gain_limit_1")) * (AppState.gainLimit / 4))
                    valuePressure = (limitPreferences.readInt("gain_limit_1")) * (AppState.gainLimit / 4);

            } else if (pressureHistory.size() < (Constants.SMOOTHING_WINDOW.intValue() / 3)) {
                return;
            } else {
                int start = pressureHistory.size() - (Constants.SMOOTHING_WINDOW.intValue() / 3);
                int sum = 0;
                for (int i = start; i < pressureHistory.size(); i++) {
                    sum += pressureHistory.get(i);
                }

                valuePressure = sum / (Constants.SMOOTHING_WINDOW.intValue() / 3);

                if (valuePressure < 0)
                    valuePressure = 0;
                else if (valuePressure > (limitPreferences.readInt("gain_limit_1")) * (AppState.gainLimit / 4))
                    valuePressure = (limitPreferences.readInt("gain_limit_1")) * (AppState.gainLimit / 4);
            }
            statusLine.requestLayout();
            // While the test thread is paused, samples still enter pressureHistory, but nothing is
            // played, accumulated or plotted.
            if (testRunnable == null || testRunnable.paused) {
                return;
            }
            // Both calls use the offset of the point about to be drawn. When no point is appended
            // below, dataOffset stays put and the same zone is checked again on the next tick.
            playPhaseSound(dataOffset);
            accumulatePressure(dataOffset, valuePressure);

            // Points are added only while the client reports a connection and slots remain. Index
            // 1 is skipped: the x values run 0, 2, 3, and so on, so with 5 slots four points are
            // drawn and the progress bar stops at 4 of 5 when pointIndex reaches 5.
            if (pointIndex < bollards.getSlotCount() ) {
                if(getClient().isConnected()){
                    if (pointIndex == 1) {
                        pointIndex++;
                    }
                    ((BaseSeries) graph.getSeries().get(0)).appendData(new DataPoint(pointIndex, valuePressure), false, bollards.getSlotCount());
                    params.height = (int) (valuePressure * heightScale);
                    statusProgress.incrementProgressBy(1);
                    // dataOffset grows by the same value that is used as the tick interval, so it
                    // advances by one window per plotted point.
                    dataOffset += bollards.getWindowWidth();

                    pointIndex++;
                }
            }
        }
    }

    private void log(String info) {
        // Every message from this class goes to the same log tag with the class name as a prefix.
        Log.i("Esfer0", getClass().getSimpleName() + " " + info);
    }

    //region Setup Chain
    private void setMenuButtonsEnabled(boolean enabled, Button... buttons) {
        // Each button gets its enabled state, background and text color in one pass; onResume
        // passes false for all five left-menu buttons, so they look passive during the test.
        for (Button b : buttons) {
            b.setEnabled(enabled);

            // The start button follows user 1 (red) or the blue scheme. Every other
            // button uses the common menu selectors.
            if (b.getId() == R.id.left_menu_start_button) {
                // This branch reads the user from AppState, not the currentUser field read from
                // settings.
                if (AppState.currentUser == 1) {
                    if (enabled) {
                        b.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
                        b.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        b.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                        b.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }

                } else {
                    if (enabled) {
                        b.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
                        b.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        b.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                        b.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                }
            } else {
                if (enabled) {
                    b.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
                    b.setTextColor(getResources().getColor(R.color.font_black));
                } else {
                    b.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
                    b.setTextColor(getResources().getColor(R.color.font_passive_grey));
                }
            }
        }
    }

    /**
     * The bar starts hidden and spans the full music stream range, starting at the current volume;
     * each change is written straight to the stream with no flags, so no system volume panel
     * appears.
     */
    private void setupVolumeControl() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setVisibility(View.GONE);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean userChanged) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        volumeSeekBar.setOnSeekBarChangeListener(listener);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only a touch while the bar is hidden schedules a hide, so touches while it is
                // shown do not extend the 3 s. Returning false lets the touch reach other
                // listeners.
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    hideTimer = new Timer();
                    hideTimer.schedule(createHideVolumeTask(), 3000);
                }
                return false;
            }
        });
    }

    /**
     * The task runs on the Timer's thread, so it posts the hide to the UI thread. If the fragment
     * has been detached, getActivity() returns null and the resulting exception is caught and
     * printed.
     */
    private TimerTask createHideVolumeTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            volumeSeekBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    //create dialog with timer
    private void showProgressDialog() {
        if (getActivity() == null) return;
        // The dialog is not cancelable, so the back key cannot skip the countdown; the bar's width
        // is only known after layout, so the animation starts from the layout listener below.
        final AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogRootView = layoutInflater.inflate(R.layout.dialig_progress_training_session, null);
        progressDialogBuilder.setView(dialogRootView);
        progressDialogBuilder.setCancelable(false);
        progressDialog = progressDialogBuilder.create();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.show();

        dialogTimeLine = (LinearLayout) progressDialog.findViewById(R.id.dialog_time_line);
        ViewTreeObserver viewTreeObserver = dialogTimeLine.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                remainingWidth = dialogTimeLine.getWidth();
                // The bar shrinks by one thirtieth of its width every 100 ms, so it empties with
                // the 3 s countdown. A 480 px bar loses 16 px per tick.
                stepWidth = dialogTimeLine.getWidth() / 3.0F / 10.0F;
                ViewTreeObserver viewTreeObserver = dialogTimeLine.getViewTreeObserver();
                // Older platforms offer only the deprecated removal method; the listener removes
                // itself so the bar is measured and animated once per dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }
                startProgressAnimation();
            }
        });
    }

    //create dialog with results
    private void showResultDialog() {
        // Builds the result dialog; the average and recommended level shown come from
        // computeAveragePressure, which also changes AppState.gainLimit, the graph_resolution
        // setting and the saved strength as soon as the dialog opens.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogRootView = layoutInflater.inflate(R.layout.dialog_result_training_session, null);
        dialogBuilder.setView(dialogRootView);
        dialogBuilder.setCancelable(false);
        resultDialog = dialogBuilder.create();
        resultDialog.getWindow().setGravity(Gravity.CENTER);
        resultDialog.show();
        TextView textMediumPressure = (TextView) resultDialog.findViewById(R.id.txtMediumPressure);
        TextView textRecommendedsStrengthening = (TextView) resultDialog.findViewById(R.id.txtRecommendedsStrengthening);
        // computeAveragePressure must run before the next line, since it is what sets
        // recommendedLevel.
        textMediumPressure.setText(getString(R.string.dialog_medium_pressure) + " " + String.valueOf(computeAveragePressure()) + " " + getString(R.string.microvolt));
        textRecommendedsStrengthening.setText(getString(R.string.dialog_recommendeds_level) + " " + String.valueOf(recommendedLevel));


        Button buttonRepeatTest = (Button) resultDialog.findViewById(R.id.repeatTestButton);
        // All three buttons share one listener, which tells them apart by view id.
        buttonRepeatTest.setOnClickListener(dialogButtonListener);
        Button buttonSaveButton = (Button) resultDialog.findViewById(R.id.saveResultButton);
        buttonSaveButton.setOnClickListener(dialogButtonListener);
        Button buttonNotSaveExit = (Button) resultDialog.findViewById(R.id.exitNotSaveButton);
        buttonNotSaveExit.setOnClickListener(dialogButtonListener);
    }

    /**
     * Save and exit both store a session record for the user's current series and then navigate;
     * repeat restarts the countdown and the test in place.
     */
    private final View.OnClickListener dialogButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.saveResultButton:
                    resultDialog.cancel();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sessionCallbacks != null) {
                                sessionCallbacks.hideSystemUi();
                            }
                        }
                    });
                    // User and series are read fresh from settings here, and the series key
                    // depends on the user, 1 selecting the first key and any other value the
                    // second.
                    currentUser = userPreferences.readInt("cur_user");

                    if(currentUser == 1){
                        currentSeries = userPreferences.readInt("cur_series_one");
                    }else {
                        currentSeries = userPreferences.readInt("cur_series_two");
                    }

                    // completedCount and targetCount decide the navigation target further down.
                    completedCount = progressDatabase.getMaxCycleNumber(currentUser, currentSeries, 1);
                    targetCount = getClient().getBarCycleCount(currentSeries);
                    sessionRecord = new PlaybackConfig();
                    sessionRecord.setUserId(currentUser);
                    sessionRecord.setAmplification(recommendedLevel);
                    // The average is computed again from the same sum and count, so its side
                    // effects on AppState, settings and the saved strength run a second time.
                    sessionRecord.setTestResult(computeAveragePressure());
                    sessionRecord.setSessionNumber(currentSeries);
                    sessionRecord.setTimestamp(System.currentTimeMillis());
                    if(currentUser == 1){
                        sessionRecord.setSlideshowPath(userPreferences.readString("cur_image_path_one"));
                        sessionRecord.setVideoUri(userPreferences.readString("cur_video_one"));
                    }
                    if(currentUser == 2){
                        sessionRecord.setSlideshowPath(userPreferences.readString("cur_image_path_two"));
                        sessionRecord.setVideoUri(userPreferences.readString("cur_video_two"));
                    }
                    // Series 1 starts playback from the beginning; later series copy the slide
                    // index and start offset of the previous series' stored session so playback
                    // continues from there.
                    if (currentSeries == 1) {
                        sessionRecord.setSlideIndex(0);
                        sessionRecord.setStartOffset(0L);
                    } else {
                        log("currentSession" + currentSeries);
                        sessionRecord.setSlideIndex(sessionDatabase.getSession(currentUser, currentSeries - 1).getSlideIndex());

                        sessionRecord.setStartOffset(sessionDatabase.getSession(currentUser, currentSeries - 1).getStartOffset());
                    }
                    sessionDatabase.insertSession(sessionRecord);

                    // Marks that this test's result was stored; onCreate sets it back to false.
                    AppState.resultSaved = true;
                    // In entry mode 0 the target depends on progress: if completedCount has
                    // reached targetCount the fragment for 9 is shown, otherwise series above 5
                    // lead to 2 and the rest to 16. Entry mode 1 always leads to 9 and switches
                    // the mode back to 0.
                    if (AppState.testEntryMode == 0) {
                        if (completedCount >= targetCount)
                            getNavigator().replaceFragment(getActivity(), 9);
                        else if (currentSeries > 5)
                            getNavigator().replaceFragment(getActivity(), 2);
                        else if (currentSeries <= 5)
                            getNavigator().replaceFragment(getActivity(), 16);
                    }
                    else if (AppState.testEntryMode == 1){
                        getNavigator().replaceFragment(getActivity(), 9);
                        AppState.testEntryMode = 0;
                    }

                    getNavigator().removeFromBackStack(17);
                    getNavigator().removeFromBackStack(6);
                    getNavigator().removeFromBackStack(1);
                    break;
                // The test thread cancelled the old PressureTimer when the plot ended, so a new
                // one is started; the countdown then calls startTest, which creates a new test
                // thread.
                case R.id.repeatTestButton:
                    resultDialog.cancel();
                    resultDialog.dismiss();
                    resetTest();
                    drawTask = new PressureTimer(Long.MAX_VALUE, bollards.getWindowWidth());
                    drawTask.start();
                    showProgressDialog();
                    break;
                // Exit stores a record with test result -2.0, then puts the strength back to level
                // 2 and gainLimit back to gain_limit_2, undoing what computeAveragePressure set
                // when the dialog opened.
                case R.id.exitNotSaveButton:
                    resultDialog.cancel();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sessionCallbacks != null) {
                                sessionCallbacks.hideSystemUi();
                            }
                        }
                    });

                    // A new SessionDao replaces the one opened in onCreate.
                    sessionDatabase = new SessionDao(getActivity().getApplicationContext());

                    currentUser = userPreferences.readInt("cur_user");

                    if(currentUser == 1){
                        currentSeries = userPreferences.readInt("cur_series_one");
                    }else {
                        currentSeries = userPreferences.readInt("cur_series_two");
                    }

                    completedCount = progressDatabase.getMaxCycleNumber(currentUser, currentSeries, 1);
                    targetCount = getClient().getBarCycleCount(currentSeries);
                    sessionRecord = new PlaybackConfig();
                    sessionRecord.setUserId(currentUser);
                    sessionRecord.setAmplification(recommendedLevel);
                    sessionRecord.setTestResult(-2.0);
                    sessionRecord.setSessionNumber(currentSeries);
                    sessionRecord.setTimestamp(System.currentTimeMillis());
                    if(currentUser == 1){
                        sessionRecord.setSlideshowPath(userPreferences.readString("cur_image_path_one"));
                        sessionRecord.setVideoUri(userPreferences.readString("cur_video_one"));
                    }
                    if(currentUser == 2){
                        sessionRecord.setSlideshowPath(userPreferences.readString("cur_image_path_two"));
                        sessionRecord.setVideoUri(userPreferences.readString("cur_video_two"));
                    }
                    if (currentSeries == 1) {
                        sessionRecord.setSlideIndex(0);
                        sessionRecord.setStartOffset(0L);
                    } else {
                        sessionRecord.setSlideIndex(sessionDatabase.getSession(currentUser, currentSeries - 1).getSlideIndex());

                        sessionRecord.setStartOffset(sessionDatabase.getSession(currentUser, currentSeries - 1).getStartOffset());
                    }
                    sessionDatabase.insertSession(sessionRecord);
                    if (AppState.testEntryMode == 0) {
                        if (completedCount >= targetCount)
                            getNavigator().replaceFragment(getActivity(), 9);
                        else if (currentSeries > 5)
                            getNavigator().replaceFragment(getActivity(), 2);
                        else if (currentSeries <= 5)
                            getNavigator().replaceFragment(getActivity(), 16);
                    }
                    else if (AppState.testEntryMode == 1){
                        getNavigator().replaceFragment(getActivity(), 9);
                        AppState.testEntryMode = 0;
                    }
                    getClient().saveStrength(2, currentUser, getActivity());
                    AppState.gainLimit = limitPreferences.readInt("gain_limit_2");
                    userPreferences.writeInt("graph_resolution", AppState.getThresholdLevel(AppState.gainLimit, 2, getActivity().getApplicationContext()));

                    getNavigator().removeFromBackStack(17);
                    getNavigator().removeFromBackStack(6);
                    getNavigator().removeFromBackStack(1);
                    break;
                default:
                    break;
            }
        }
    };

    //timer animation
    private void startProgressAnimation() {
        // A worker thread posts one 100 ms step to the UI thread per loop and sleeps 100 ms.
        // elapsedMillis starts at 1 after resetTest, so after 30 applied steps it is 3001 and 3001
        // / 1000 = 3 ends the loop. The check may run before the latest posted step is applied, so
        // the end can come one loop late.
        final ViewGroup.LayoutParams params = dialogTimeLine.getLayoutParams();
        Thread t;
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                remainingWidth -= stepWidth;
                                params.width = (int) remainingWidth;
                                dialogTimeLine.requestLayout();
                                elapsedMillis += 100;

                            }
                        });
                        if ((elapsedMillis / 1000) >= 3) {
                            params.width = 0;
                            progressDialog.cancel();
                            // startTest runs on this worker thread; it only sets flags and starts
                            // the test thread.
                            startTest();
                            // The looped background sound starts only while wasPaused is 0, that
                            // is, before the fragment has ever been paused.
                            if (wasPaused == 0)
                                soundPlayer.playLooped(R.raw.sound01);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (sessionCallbacks != null) {
                                        sessionCallbacks.hideSystemUi();
                                    }
                                }
                            });
                            return;
                        }
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                } catch (Exception e) {
                    // Any exception, such as getActivity() returning null after detach, ends the
                    // loop and is only logged.
                    Log.e(TAG, "" + e.getMessage());
                }
            }
        });
        t.start();
    }
    //end region

    //region Running Test
    class TestRunnable implements Runnable {
        /**
         * Holds the test thread while paused; paused is also read directly by PressureTimer ticks,
         * outside the lock, to skip drawing.
         */
        private final Object lock = new Object();
        private boolean paused = false;
        private boolean finished = false;

        /**
         * Only sets the flag; the thread blocks when it next reaches the wait loop, within about
         * 125 ms.
         */
        void pause() {
            synchronized (lock) {
                paused = true;
            }
        }

        /**
         * Clearing the flag under the lock and notifying wakes a thread waiting in run; startTest
         * also calls it on a new instance, where paused is already false.
         */
        void resume() {
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            // Every 125 ms the thread checks whether the plot is full. bollards stays null until
            // the chart container has been laid out, and until then the check is skipped.
            while (!finished) {
                try {
                    if (bollards != null && pointIndex == bollards.getSlotCount()) {
                        log("TestRunnable run()");

                        // The handler was created on the main thread in onCreateView, so the
                        // result dialog is built there whatever the message.
                        handler.sendEmptyMessage(1);
                        log("InitializationComponents() OnStartTest = false");
                        // Clearing the flag and cancelling the timer stop sampling; the repeat
                        // button creates a new timer.
                        testRunning = false;
                        drawTask.cancel();
                        break;
                    }
                    synchronized (lock) {
                        // The loop re-checks the flag after each wake-up, and an interrupt during
                        // the wait is only logged, so the thread keeps waiting while paused.
                        while (paused) {
                            try {
                                lock.wait();
                            } catch (InterruptedException ex) {
                                log(ex.getMessage());
                            }
                        }
                    }
                    Thread.sleep(125);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread.
                    finished = true;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The zones are checked in order and the first match wins. The last branch also fires at the
     * slot before the last, which stops the working sound and plays the rest prompt. It runs on
     * every unpaused tick, so a call repeats for as long as dataOffset stays inside a zone.
     */
    private void playPhaseSound(int dataOffset) {
        if (getActivity() == null)
            return;

        if (bollards.isInFirstZone(dataOffset)) {
            soundPlayer.playResource(R.raw.begin);
            Log.d(TAG, "Begin");
        } else if (bollards.isInLeftZone(dataOffset)) {
            soundPlayer.playLooped(R.raw.work);
            Log.d(TAG, "Work");
        } else if (bollards.isInSecondZone(dataOffset) || pointIndex == bollards.getSlotCount() - 1) {
            Log.d(TAG, "End");
            soundPlayer.stop();
            soundPlayer.playResource(R.raw.plzrest);
        }
    }

    /**
     * Only samples whose offset lies in the third zone count toward the average shown in the
     * result dialog.
     */
    private void accumulatePressure(int dataOffset, int pressure) {
        if (getActivity() == null)
            return;
        if (bollards.isInThirdZone(dataOffset)) {
            sampleCount++;
            pressureSum += pressure;
        }
    }

    /**
     * Called by onStart on a first start and by the repeat button. It clears the plot and progress
     * and zeroes the counters, then returns the strength and gainLimit to level 2 values before
     * the next run.
     */
    private void resetTest() {
        if (graph != null) {
            ((BaseSeries) graph.getSeries().get(0)).resetData(new DataPoint[0]);
        }
        if (statusProgress != null)
            statusProgress.setProgress(0);

        pointIndex = 0;
        // Starting at 1 instead of 0 makes the countdown end after 30 applied steps, as traced in
        // startProgressAnimation.
        elapsedMillis = 1;
        remainingWidth = 0;
        dataOffset = 0;
        pressureSum = 0;
        sampleCount = 0;

        getClient().setMediaEnabled(true);
        log("InitializationComponents() OnStartTest = false");
        testRunning = false;

        getClient().saveStrength(2, currentUser, getActivity());
        AppState.gainLimit = limitPreferences.readInt("gain_limit_2");
        userPreferences.writeInt("graph_resolution", AppState.getThresholdLevel(AppState.gainLimit, 2, getActivity().getApplicationContext()));
    }

    /**
     * testRunning lets PressureTimer ticks pass their guard; the new thread starts unpaused.
     */
    private void startTest() {
        log("startTest()");
        testRunning = true;
        testRunnable = new TestRunnable();
        new Thread(testRunnable).start();

        testRunnable.resume();
    }

    /**
     * The mean of the third-zone samples is divided by gain_limit_2 / 4 to undo the scaling
     * applied on read. For example, a sum of 1200 over 10 samples with gain_limit_2 of 8 gives 120
     * / 2 = 60. Below gain_limit_3 the level is 1, below gain_limit_2 it is 2, otherwise 3, and
     * AppState.gainLimit takes the matching limit value.
     */
    private int computeAveragePressure() {
        log("summPressure = " + pressureSum);
        log("count = " + sampleCount);
        int averagePressure = (pressureSum / sampleCount) / (limitPreferences.readInt("gain_limit_2")/ 4);
        if (averagePressure < limitPreferences.readInt("gain_limit_3")) {
            recommendedLevel = 1;
            AppState.gainLimit = limitPreferences.readInt("gain_limit_3");
        } else if (averagePressure < limitPreferences.readInt("gain_limit_2")) {
            recommendedLevel = 2;
            AppState.gainLimit = limitPreferences.readInt("gain_limit_2");
        } else {
            recommendedLevel = 3;
            AppState.gainLimit = limitPreferences.readInt("gain_limit_1");
        }
        // Side effects: the graph_resolution setting, the client's stored strength and
        // AppState.averagePressure are all updated on each call.
        userPreferences.writeInt("graph_resolution", AppState.getThresholdLevel(averagePressure, recommendedLevel, getActivity().getApplicationContext()));
        getClient().saveStrength(recommendedLevel, currentUser, getActivity());
        AppState.averagePressure = averagePressure;
        return averagePressure;
    }

    private void createBollards() {
        // The bollard layout needs the container's measured size, so it is built in the first
        // layout pass and the listener then removes itself, so it runs once per view.
        graphContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bollards = new BollardLayout();
                ChartConfig settings = new ChartConfig();
                settings.setLeadCount(3);
                settings.setTrailCount(2);
                settings.setBollardCount(28);
                settings.setContext(getActivity());
                settings.setLayout(graphContainer);
                bollards.setup(settings);
                log("createBollards() " + (drawTask != null));
                // The progress bar is scaled to the slot count, and the PressureTimer starts here,
                // before the countdown ends; its ticks do nothing until startTest sets
                // testRunning.
                statusProgress.setMax(bollards.getSlotCount());
                drawTask = new PressureTimer(Long.MAX_VALUE, bollards.getWindowWidth());
                drawTask.start();
                log("createBollards() drawTask != null " + (drawTask != null));
                graphLayout.bringToFront();
                graphLayout.invalidate();
                graphContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Both helpers return shared singletons, so the client's state and the navigator outlive this
     * fragment.
     */
    private GeneralClient getClient() {
        return GeneralClient.getInstance();
    }

    private FragmentNavigator getNavigator() {
        return FragmentNavigator.getInstance();
    }
    //end region

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The screen is kept on for the duration of the test; stores and settings are opened with
        // the application context.
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        sessionDatabase = new SessionDao(getActivity().getApplicationContext());
        progressDatabase = new CycleDao(getActivity().getApplicationContext());
        userPreferences = new AppSettings(getActivity().getApplicationContext());
        limitPreferences = new GainSettings(getActivity().getApplicationContext());
        // currentUser is read once here and used by resetTest and onStart; the result buttons read
        // it again from settings.
        currentUser = userPreferences.readInt("cur_user");
        AppState.resultSaved = false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The left-menu buttons are looked up in the activity's layout, not in this fragment's
        // view.
        Log.d(TAG, "OnCreateView");

        // Define the layout
        View mainContentView = layoutInflater.inflate(R.layout.fragment_training_session, container, false);

        // graph frame
        graphContainer = (FrameLayout) mainContentView.findViewById(R.id.graph_test);
        graphLayout = (LinearLayout) mainContentView.findViewById(R.id.graphLinesContainer);
        volumeSeekBar = (VerticalSeekBar) mainContentView.findViewById(R.id.volumeSeekBar);
        touchView = mainContentView.findViewById(R.id.touchView);

        resultsButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);
        manualButton = (Button) getActivity().findViewById(R.id.left_menu_manual_button);
        startButton = (Button) getActivity().findViewById(R.id.left_menu_start_button);
        movieButton = (Button) getActivity().findViewById(R.id.left_menu_movie_button);
        stopButton = (Button) getActivity().findViewById(R.id.left_menu_stop_button);

        TextView bollardLabel = (TextView) mainContentView.findViewById(R.id.bollardTestLabel);
        // The heading shows the current series number, taken from the key that belongs to the
        // current user.
        if(userPreferences.readInt("cur_user") == 1){
            bollardLabel.setText((getString(R.string.test_button) + " " + getString(R.string.session_bars_session_txt) + " " + userPreferences.readInt("cur_series_one")));
        }else{
            bollardLabel.setText((getString(R.string.test_button) + " " + getString(R.string.session_bars_session_txt) + " " + userPreferences.readInt("cur_series_two")));
        }

        strengtheningText = (TextView) mainContentView.findViewById(R.id.strengthening);
        strengtheningText.setEnabled(false);

        createBollards();
        setupVolumeControl();
        // A Handler created here is bound to the main thread, so the test thread can hand the end
        // of the test over to the UI.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showResultDialog();
            }
        };

        graph = new GraphView(getActivity());
        GridLabelRenderer glr = graph.getGridLabelRenderer();
        glr.setGridStyle(GridLabelRenderer.GridStyle.NONE);
        glr.setVerticalLabelsVisible(false);
        glr.setHorizontalLabelsVisible(false);
        glr.setPadding(0);

        int fillColor = getResources().getColor(R.color.bollardTestColor);
        LineGraphSeries<DataPoint> series = new LineGraphSeries<>();
        // The line itself is transparent and only the filled area below it is drawn, giving a
        // bar-like plot.
        series.setColor(Color.TRANSPARENT);
        series.setDrawBackground(true);
        series.setBackgroundColor(fillColor);

        graph.addSeries(series);
        Viewport vp = graph.getViewport();
        vp.setXAxisBoundsManual(true);
        vp.setYAxisBoundsManual(true);
        // The y range tops out at gain_limit_2 times gain_limit_2 / 4, the same ceiling used for
        // heightScale below; the x range is fixed at 224.
        vp.setMaxY((limitPreferences.readInt("gain_limit_2")) * (limitPreferences.readInt("gain_limit_2") / 4));
        vp.setMaxX(224);

        graphLayout.addView(graph);
        final FrameLayout statusBlock = (FrameLayout) mainContentView.findViewById(R.id.statusBlockTestBollards);
        statusLine = (LinearLayout) mainContentView.findViewById(R.id.statusLine);
        statusProgress = (ProgressBar) mainContentView.findViewById(R.id.status_time_line);
        soundPlayer = new SoundPlayer(getContext());
        statusBlock.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Pixels per unit of pressure: a 400 px block with gain_limit_2 of 8 gives 8 * 2 =
                // 16 units, so 25 px per unit.
                heightScale = statusBlock.getHeight()
                        / (float) (limitPreferences.readInt("gain_limit_2") * (limitPreferences.readInt("gain_limit_2") / 4));
                ViewTreeObserver viewTreeObserver = statusLine.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }
            }
        });

        // The activity is expected to implement ActivityCallback; the call below uses the
        // reference without a null check.
        if (getActivity() instanceof ActivityCallback) {
            sessionCallbacks = (ActivityCallback) getActivity();
        }
        sessionCallbacks.setRedLineVisible(false);

        return mainContentView;
    }

    @Override
    public void onDestroy() {
        // Open dialogs are cancelled so they do not outlive the fragment.
        super.onDestroy();
        log("onDestroy");
        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.cancel();

        if (resultDialog != null)
            if (resultDialog.isShowing())
                resultDialog.cancel();

        if (pressureHistory != null) {
            pressureHistory.clear();
            pressureHistory = null;
        }
        // A test thread paused by onPause would wait for ever; woken as finished, it ends.
        if (testRunnable != null) {
            testRunnable.finished = true;
            testRunnable.resume();
        }
        // The player is stopped and released, so it is not used again after this point.
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.release();
            soundStarted = false;
        }
    }


    @Override
    public void onPause() {
        // Sampling and the test thread are held, not ended; onResume restarts both. wasPaused = 1
        // keeps onStart from resetting the test or showing the countdown again.
        super.onPause();
        log("onPause");
        if (drawTask != null)
            drawTask.cancel();
        if (testRunnable != null)
            testRunnable.pause();

        wasPaused = 1;
        soundPlayer.pause();
        // Clearing soundStarted makes the next good read resume the player again.
        soundStarted = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
        // The client's history is reset before ticking resumes; CountDownTimer.start after cancel
        // restarts the timer from its full duration.
        AppState.currentScreen = 4;
        getClient().resetHistory();

        log("drawTask != null " + (drawTask != null));
        if (drawTask != null)
            drawTask.start();
        if (testRunnable != null)
            testRunnable.resume();
        if(soundPlayer != null)
            if (getClient().isMediaEnabled()) {

                soundPlayer.resume();
            }

        // The left menu stays disabled while this screen is shown.
        setMenuButtonsEnabled(false, manualButton, movieButton,
                resultsButton, startButton, stopButton);
    }

    @Override
    public void onStart() {
        // Runs before onResume. Every start stores strength level 2 and shows 2 as the recommended
        // level, but only a start before any pause resets the test and shows the countdown.
        super.onStart();
        AppState.currentScreen = 4;
        if (wasPaused == 0) {
            resetTest();
        }
        getClient().saveStrength(2, currentUser, getActivity());
        recommendedLevel = 2;
        strengtheningText.setText("" + String.valueOf(recommendedLevel));
        if (wasPaused == 0)
            showProgressDialog();
        log("OnStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop");

    }
}
