/*
 * Runs one bar-training cycle and records it. A countdown timer polls pressure readings from the
 * GeneralClient singleton, smooths them and draws them on a GraphView. It also passes them to
 * handleSample, which plays cue sounds by time zone and builds per-bollard averages. A background
 * TestRunnable waits while paused; once pointCount reaches the bollard slot count it stops the
 * timer and messages cycleHandler. The handler stores the cycle through CycleDao, then either
 * navigates on to the next cycle or finishes the session. The static flags isRunning and
 * sessionPaused, plus AppState fields, coordinate the flicker and reminder threads with the UI.
 * startTest is reached only from the status block's first global layout pass.
 */
package com.sx.sxtrainer.view.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.BarGraphSeries;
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
import com.sx.sxtrainer.data.TrainingTimings;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.session.MediaMode;
import com.sx.sxtrainer.sound.SoundPlayer;
import com.sx.sxtrainer.view.Items.VerticalSeekBar;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class BarsSessionFragment extends Fragment {

    /**
     * Loop condition for the flicker thread. It is true while the screen waits for a start press,
     * and false once a cycle runs, is paused, or a dialog is open. Being static, it is shared by
     * every instance.
     */
    public static boolean isRunning = true;
    /**
     * Loop condition for the reminder-toast thread: setting it true ends that loop after its
     * current 6 s sleep.
     */
    public static boolean sessionPaused = false;
    /**
     * Each touch that reveals the volume bar creates a fresh Timer here, which hides the bar again
     * after 3000 ms.
     */
    static Timer volumeHideTimer;
    /**
     * One listener serves the host activity's start, stop, movie, manual and exit buttons and
     * dispatches on the clicked view's id.
     */
    private final View.OnClickListener buttonListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_menu_start_button:
                    startButton.setTextColor(getResources().getColor(R.color.font_black));
                    // The start button's label doubles as run state: Pause means a cycle is
                    // running, so pause it. Start resumes, but only while the sensor connection
                    // reports connected.
                    if (startButton.getText().toString().equals(BarsSessionFragment.this.getString(R.string.button_pause))) {
                        pauseTest();
                    } else {
                        if (getConnection().isConnected()) {
                            resumeTest();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), BarsSessionFragment.this.getString(R.string.snorDisconnect), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
                case R.id.left_menu_stop_button:
                    startButton.setTextColor(getResources().getColor(R.color.font_black));
                    log("2");
                    // Stop first halts the flicker and reminder loops, the sound and the worker,
                    // so nothing advances while the confirmation dialog is open.
                    isRunning = false;
                    sessionPaused = true;
                    soundPlayer.pause();
                    // Next cycle number is the largest stored cycle number plus one. With cycles 1
                    // and 2 stored this gives 3.
                    currentCycle = cycleRepository.getMaxCycleNumber(currentUser, seriesNumber, 1) + 1;
                    if (testRunnable != null) {
                        testRunnable.pause();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.exit_dialog_session_txt));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.exit_dialog_yes),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    stopSounds();

                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (activityCallback != null) {

                                                activityCallback.hideSystemUi();
                                            }
                                        }
                                    });

                                    // Yes branch. A cycle record is written only when exactly five
                                    // bollards were completed, using the same fields as
                                    // cycleHandler. Any other count ends the session without a
                                    // record.
                                    AppState.cycleState = 0;
                                    if ((currentCycle >= 1)) {
                                        if (completedBollards == 5) {
                                            TrainingTimings dbcycle = new TrainingTimings();
                                            dbcycle
                                                    .setCycleKey(sessionDao.getSession(currentUser, seriesNumber).getCycleKey());
                                            dbcycle.setType(1);
                                            dbcycle.setAveragePressure(computeCycleResult());
                                            dbcycle.setEfficiency(getMediumPressure());
                                            dbcycle.setCycleNumber(currentCycle);
                                            dbcycle.setSessionNumber(seriesNumber);
                                            cycleRepository.insertCycle(dbcycle);
                                            // Re-read after the insert so currentCycle already
                                            // points past the record just written.
                                            currentCycle = cycleRepository.getMaxCycleNumber(currentUser, seriesNumber, 1) + 1;
                                            getConnection().setActive(false);
                                            if (soundPlayer != null) {
                                                soundPlayer.pause();
                                                soundPlayer.stop();
                                            }
                                            AppState.autoStartCycle = false;
                                            log("3");
                                            isRunning = false;
                                            resultsButton.setClickable(true);
                                            finishSession();
                                        } else {
                                            getConnection().setActive(false);
                                            if (soundPlayer != null) {
                                                stopSounds();
                                            }
                                            AppState.autoStartCycle = false;
                                            log("4");
                                            isRunning = false;
                                            resultsButton.setClickable(true);

                                            finishSession();
                                        }
                                    } else {
                                        getConnection().setActive(false);
                                        AppState.autoStartCycle = false;
                                        if (soundPlayer != null) {
                                            soundPlayer.pause();
                                            soundPlayer.stop();
                                        }
                                        log("5");
                                        isRunning = false;
                                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.txtNotFullyCompleted),
                                                Toast.LENGTH_SHORT).show();
                                        finishSession();
                                    }
                                }
                            });
                    builder.setNegativeButton(getString(R.string.dialog_button_no),
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialog, int id) {

                                    // No branch. pauseTest puts the label back to Start so
                                    // getStartState can check the progress bar. Flicker and
                                    // reminders restart only in state 1, when nothing has been
                                    // drawn yet, although isRunning is set true in every case.
                                    pauseTest();

                                    isRunning = true;
                                    log("buttonFlicker();");
                                    if (getStartState() == 1) {
                                        isRunning = true;
                                        sessionPaused = false;

                                        startButtonFlicker();
                                        startReminderToasts();
                                    }
                                    dialog.cancel();
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (activityCallback != null) {

                                                activityCallback.hideSystemUi();
                                            }
                                        }
                                    });

                                }
                            });
                    // The stop and exit handlers both keep their latest dialog in this one field.
                    dialog = builder.create();
                    dialog.show();

                    break;
                case R.id.left_menu_movie_button:
                    // The guard stops a second movie screen opening. The other screen flags are
                    // cleared, auto start is turned off, and the test is paused before navigating
                    // with back-stack entry.
                    if (!AppState.movieShown) {
                        AppState.manualShown = false;
                        AppState.resultsShown = false;
                        AppState.movieShown = true;
                        AppState.autoStartCycle = false;
                        resetStartTextColor();
                        pauseTest();
                        getNavigator().replaceFragmentAddToBackStack(
                                getActivity(),
                                10);

                    }
                    break;
                case R.id.left_menu_manual_button:
                    // Same pattern as the movie button, for the manual screen.
                    if (!AppState.manualShown) {
                        AppState.manualShown = true;
                        AppState.resultsShown = false;
                        AppState.movieShown = false;
                        AppState.autoStartCycle = false;
                        resetStartTextColor();
                        pauseTest();
                        getNavigator().replaceFragmentAddToBackStack(getActivity(),
                                8);

                    }
                    break;
                case R.id.left_menu_exit_button:
                    // Exit pauses everything before asking. Confirming deactivates the connection
                    // and stops sound, then leaves through the activity callback, or finishes the
                    // activity if there is none.
                    isRunning = false;
                    sessionPaused = true;
                    soundPlayer.pause();
                    if (testRunnable != null) {
                        testRunnable.pause();
                    }
                    AlertDialog.Builder exitBuilder = new AlertDialog.Builder(
                            getActivity());
                    exitBuilder.setTitle(getString(R.string.dialog_exit));
                    exitBuilder.setCancelable(false)
                            .setPositiveButton(getString(
                                    R.string.dialog_button_exit),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            getConnection().setActive(false);
                                            stopSounds();
                                            if (activityCallback != null) {
                                                activityCallback.exitToSplash();
                                            } else {
                                                getActivity().finish();
                                            }
                                        }
                                    })
                            .setNegativeButton(getString(
                                    R.string.dialog_button_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            // Declining exit restores the waiting state the same
                                            // way as declining stop.
                                            pauseTest();

                                            if (getStartState() == 1) {
                                                isRunning = true;
                                                sessionPaused = false;

                                                startButtonFlicker();
                                                startReminderToasts();
                                            }

                                            dialog.cancel();
                                            getActivity().runOnUiThread(
                                                    new Runnable() {
                                                        public void run() {
                                                            if (activityCallback != null) {

                                                                activityCallback
                                                                        .hideSystemUi();
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                    dialog = exitBuilder.create();
                    dialog.show();

            }
        }
    };
    /**
     * Runs on the first layout of the status block, when its height is known. It maps full scale
     * to pixels, unregisters itself, and then starts the test.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        public void onGlobalLayout() {
            // Pixels per raw unit. Example: a 400 px block with graphResolution 40 gives full
            // scale 40 * 10 = 400, so pixelScale is 1.0 and a pressure of 200 draws 200 px.
            pixelScale = statusBlock.getHeight()
                    / (float) (AppState.graphResolution * (AppState.graphResolution / 4));
            ViewTreeObserver vto = statusLine.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists from API 16; older versions only have the
            // deprecated spelling.
            if (Build.VERSION.SDK_INT >= 16) {
                vto.removeOnGlobalLayoutListener(this);
            } else {
                vto.removeGlobalOnLayoutListener(this);
            }
            startTest();
            Log.d("TrainerLog", "onGlobalLayoutListener");
        }
    };
    /**
     * Receives the message TestRunnable sends when every slot is filled, and runs on the looper of
     * the thread that created the fragment. It stores the finished cycle, then decides between the
     * next cycle and the end of the session.
     */
    private final Handler cycleHandler = new Handler() {

        public void handleMessage(Message msg) {
            AppState.cycleState = 1;
            // computeCycleResult calls initGraphSettings, which reloads borderLevel from the newly
            // stored level. The copy lets the final cycle put back the level the session ran with.
            int borderLevelCopy = AppState.borderLevel;
            log("tempCycle");

            // Cycle numbering comes from the database both before and after the insert. Example:
            // totalCycles 3 and the third cycle just stored gives currentCycle 4, which is greater
            // than 3, so the session finishes.
            currentCycle = cycleRepository.getMaxCycleNumber(currentUser, seriesNumber, 1) + 1;

            TrainingTimings dbcycle = new TrainingTimings();
            dbcycle.setCycleKey(sessionDao.getSession(currentUser, seriesNumber).getCycleKey());
            dbcycle.setType(1);
            dbcycle.setAveragePressure(computeCycleResult());
            dbcycle.setEfficiency(getMediumPressure());
            dbcycle.setCycleNumber(currentCycle);
            dbcycle.setSessionNumber(seriesNumber);

            cycleRepository.insertCycle(dbcycle);
            currentCycle = cycleRepository.getMaxCycleNumber(currentUser, seriesNumber, 1) + 1;

            // Clearing the window makes the next cycle's moving average start from its own
            // readings.
            pressureWindow.clear();
            soundPlayer.pause();
            soundPlayer.stop();
            if (currentCycle > totalCycles) {
                AppState.autoStartCycle = false;
                AppState.borderLevel = borderLevelCopy;
                finishSession();
            } else {
                // autoStartCycle true makes startTest resume at once instead of waiting for a
                // start press. savedBorderLevel takes the level just derived from this cycle.
                AppState.autoStartCycle = true;
                Log.e("TrainerLog", " bollardsHandler else");
                AppState.savedBorderLevel = AppState.borderLevel;
                resetSession();
                getNavigator().replaceFragment(getActivity(), 15);

            }
        }
    };
    private GraphView graphView;
    /**
     * Every y value drawn in this cycle; initGraphView replays them when the view is rebuilt.
     */
    private List<Double> graphValues;
    /**
     * Sum of smoothed values inside the third zone. The second zone compares it with a threshold
     * and resets it.
     */
    private int sessionPressure;
    /**
     * Sum of samples for the current bollard, divided by the slot count and cleared in the fourth
     * zone.
     */
    private int pressureTotal;
    private boolean flickerState;
    /**
     * Raw scaled readings, newest last, used for the moving average in onTick.
     */
    private LinkedList<Integer> pressureWindow;
    /**
     * Every third-zone sample of the cycle; computeCycleResult averages them.
     */
    private ArrayList<Integer> pressureValues;
    /**
     * Number of samples above the border line; with pressureSamples it gives the percentage
     * returned by getMediumPressure.
     */
    private int mediumPressureCount;
    private int pressureSamples;
    private int pressureCount;
    /**
     * Incremented once per fourth-zone tick; the stop dialog stores a cycle only when it equals 5.
     */
    private int completedBollards;
    private View touchView;
    private List<Integer> bollardAverages;
    /**
     * True while the work loop is playing, so resumeTest can restart that loop after a pause.
     */
    private boolean inPressPhase;
    private float pixelScale;
    private LinearLayout graphLinesContainer;
    private Button resultsButton;
    private SoundPlayer soundPlayer;
    /**
     * Set by stopSounds. A later connected tick or flicker pass resumes the player once and clears
     * it.
     */
    private boolean needsResume = false;
    private AlertDialog dialog;
    /**
     * Time position handed to handleSample; it advances by the bollard window width with each
     * drawn point.
     */
    private int graphTime;
    private Thread flickerThread;
    private VerticalSeekBar volumeSeekBar;
    private AudioManager audioManager;
    private FrameLayout graphContainer;
    private FrameLayout statusBlock;
    private LinearLayout statusLine;

    private Button stopButton;
    private Button movieButton;
    private Button manualButton;
    private Button startButton;
    private Button exitButton;

    private View leftMenuLayout;
    private TextView titleLabel;
    private AppSettings preferences;
    private SessionDao sessionDao;
    private CycleDao cycleRepository;
    private int currentUser;
    private int seriesNumber;
    private int currentCycle;
    private GainSettings settings;
    private int totalCycles;
    private int averagePressure;
    private CountDownTimer graphTimer;
    /**
     * Points drawn so far. The worker ends the cycle when it equals the bollard slot count, and
     * the progress bar mirrors it.
     */
    private int pointCount = 0;
    /**
     * onTick ignores readings until startTest sets this; the worker clears it when the cycle is
     * complete.
     */
    private boolean testActive;
    private ActivityCallback activityCallback;
    /**
     * Consecutive failed reads; at 65 the activity is told to disconnect, once, until a read
     * succeeds and bluetoothOk is set again.
     */
    private int disconnectCount = 0;
    private ProgressBar timeProgress;
    private boolean bluetoothOk = true;
    private BollardLayout bollards;
    private int strengtheningLevel;
    private TestRunnable testRunnable;



    /**
     * Collections start empty, and strengtheningLevel starts at 2 until initGraphSettings loads
     * the stored value.
     */
    public BarsSessionFragment() {
        pressureTotal = 0;
        pressureValues = new ArrayList<Integer>();
        inPressPhase = false;
        sessionPressure = 0;
        pressureWindow = new LinkedList<Integer>();
        completedBollards = 0;
        bollardAverages = new ArrayList<Integer>();
        graphValues = new ArrayList<Double>();
        flickerState = false;
        strengtheningLevel = 2;

    }

    private void log(String message) {
        Log.i("TrainerLog", String.format("%s %s",
                getClass().getSimpleName(), message));
    }

    /**
     * Counts how many samples lie above the red border line; getMediumPressure turns the count
     * into a percentage. Example: borderLevel 5, gainStep 40 gives a threshold of 200.
     */
    private void countMediumPressure(int pressure) {
        log("getPlayerOpasity pressure " + pressure);
        log("getPlayerOpasity pressure " + AppState.borderLevel * AppState.gainStep);
        // Count the samples above the border line
        if (pressure > AppState.borderLevel * AppState.gainStep) {
            mediumPressureCount++;
        }
        // Every sample is counted, whether above the line or not, so the ratio is taken over all
        // third-zone samples.
        pressureSamples++;
        log("movieEffect " + mediumPressureCount);
    }

    /**
     * The start button has its own red or blue drawables chosen by AppState.currentUser; all
     * other buttons share the menu drawables.
     */
    private void setButtonsEnabled(boolean enabled, Button... buttons) {
        for (Button button : buttons) {
            button.setEnabled(enabled);
            if (button.getId() == R.id.left_menu_start_button) {
                if (AppState.currentUser == 1) {
                    if (enabled) {

                        button.setBackground(getResources().getDrawable(
                                R.drawable.start_button_red_selector));
                        button.setTextColor(getResources().getColor(
                                R.color.font_black));
                    } else {

                        button.setBackground(getResources().getDrawable(
                                R.drawable.start_button_red_selector_passive));
                        button.setTextColor(getResources().getColor(
                                R.color.font_passive_grey));
                    }
                } else {

                    if (enabled) {

                        button.setBackground(getResources().getDrawable(
                                R.drawable.start_button_blue_selector));
                        button.setTextColor(getResources().getColor(
                                R.color.font_black));
                    } else {

                        button.setBackground(getResources().getDrawable(
                                R.drawable.start_button_blue_selector_passive));
                        button.setTextColor(getResources().getColor(
                                R.color.font_passive_grey));
                    }
                }
            } else {
                if (enabled) {

                    button.setBackground(getResources().getDrawable(
                            R.drawable.main_left_menu_button_selector));
                    button.setTextColor(getResources().getColor(
                            R.color.font_black));
                } else {
                    button.setBackground(getResources().getDrawable(
                            R.drawable.main_left_menu_button_passive));
                    button.setTextColor(getResources().getColor(
                            R.color.font_passive_grey));
                }
            }
        }
    }


    private void initVolumeControl() {
        // The seek bar's range is the music stream's own volume range, so progress can be written
        // straight back as a volume index.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setVisibility(View.GONE);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        SeekBar.OnSeekBarChangeListener seek = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flags 0 changes the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        volumeSeekBar.setOnSeekBarChangeListener(seek);

        // A touch shows the hidden bar and schedules its hiding. Returning false leaves the touch
        // unconsumed for views underneath.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    volumeHideTimer = new Timer();
                    volumeHideTimer.schedule(createVolumeHideTask(), 3000);
                }
                return false;
            }
        });
    }

    private void initGraphSettings() {
        log("initializeGraphSettings()");

        // Strength and limit names run in opposite directions: strength 1 reads gain_limit_3 and
        // strength 3 reads gain_limit_1. Any other strength leaves graphResolution unchanged.
        strengtheningLevel = GeneralClient.getInstance().loadStrength(getActivity(), currentUser);
        if (strengtheningLevel == 1) {
            AppState.graphResolution = (settings.readInt("gain_limit_3"));
        } else if (strengtheningLevel == 2) {
            AppState.graphResolution = (settings.readInt("gain_limit_2"));
        } else if (strengtheningLevel == 3) {
            AppState.graphResolution = (settings.readInt("gain_limit_1"));

        }
        // The border level comes from the preference that computeCycleResult writes after each
        // cycle. It is clamped to 3..9, so a stored 12 becomes 9 and a stored 1 becomes 3.
        AppState.borderLevel = preferences.readInt("graph_resolution");

        if (AppState.borderLevel < 3) {
            AppState.borderLevel = 3;
        } else if (AppState.borderLevel > 9) {
            AppState.borderLevel = 9;
        }

        // One tenth of full scale, so borderLevel * gainStep is the border as a raw value.
        // Example: resolution 40 gives 400 / 10 = 40, and level 5 puts the border at 200.
        AppState.gainStep = (AppState.graphResolution * (AppState.graphResolution / 4)) / 10;
        Log.e("TrainerLog", "resolution: " + AppState.graphResolution + " strengthening: "+ strengtheningLevel + " border: " + AppState.borderLevel);
    }

    private void initGraphView() {
        log("initGraphView()");
        // Three series are added, and their order matters: index 0, the transparent line with a
        // filled background, is the one onTick and the replay below append pressure data to.
        graphView = new GraphView(getActivity());

        GridLabelRenderer renderer = graphView.getGridLabelRenderer();
        renderer.setGridStyle(GridLabelRenderer.GridStyle.NONE);
        renderer.setVerticalLabelsVisible(false);
        renderer.setHorizontalLabelsVisible(false);
        renderer.setPadding(0);

        int goodLimitColor = getResources().getColor(R.color.bollardPressureColor);
        LineGraphSeries<DataPoint> background = new LineGraphSeries<>();
        background.setColor(Color.TRANSPARENT);
        background.setDrawBackground(true);
        background.setBackgroundColor(goodLimitColor);

        LineGraphSeries<DataPoint> border = new LineGraphSeries<>();
        // Border height in display units. Example: resolution 40 and level 5 give 20, and 20 * (40
        // / 4) = 200 on the graph's scale. That is the same value countMediumPressure uses.
        int yLine = AppState.graphResolution * AppState.borderLevel / 10;

        // 424 is the fixed x range used for the border points, the centre bar at 212, the viewport
        // and the replay limit.
        int xMax = 424;

        log("xMax " + xMax);
        log("yLine " + yLine);
        log("yLine ((Util.graphResolution)/ 4)" + yLine * (AppState.graphResolution / 4));
        log("Util.graphResolution " + AppState.graphResolution * (AppState.graphResolution / 4));
        DataPoint[] borderPoints = new DataPoint[424];
        // The border is a horizontal red line drawn at the same height in every x position.
        for (int i = 0; i < 424; i++) {
            borderPoints[i] = new DataPoint(i, (yLine*(AppState.graphResolution/4)));
        }
        border.setColor(getResources().getColor(R.color.red));
        border.resetData(borderPoints);


        // A single very wide translucent bar centred at x 212 shades the area from the axis up to
        // the border height.
        BarGraphSeries<DataPoint> barPoints = new BarGraphSeries<DataPoint>();
        DataPoint[] barValues = {new DataPoint(212, yLine * (AppState.graphResolution/ 4))};
        barPoints.setColor(Color.parseColor("#33DCDCDC"));
        barPoints.resetData(barValues);
        barPoints.setDataWidth(1500);
        barPoints.setSpacing(0);

        graphView.addSeries(background);
        graphView.addSeries(border);
        graphView.addSeries(barPoints);

        // Both axes are fixed, so the y range is full scale (resolution 40 gives 400) regardless
        // of the data.
        Viewport viewport = graphView.getViewport();
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        viewport.setMaxY(AppState.graphResolution * (AppState.graphResolution / 4));
        viewport.setMaxX(424);


        @SuppressWarnings("unchecked")
        BaseSeries<DataPoint> series = (BaseSeries<DataPoint>) graphView
                .getSeries().get(0);

        // Replays points kept from before the view was recreated, without scrolling, capped at 424
        // points.
        for (int i = 0; i < graphValues.size(); i++) {
            series.appendData(
                    new DataPoint(i, graphValues.get(i)),
                    false,
                    424);
        }

        graphLinesContainer.addView(graphView);
    }

    private void createBollards() {
        log("createBollards()");
        // BollardLayout needs the container's measured size, so it is built on the container's
        // first layout pass. The listener removes itself only when an activity is present, so it
        // retries on a later pass otherwise.
        graphContainer.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() != null) {
                    bollards = new BollardLayout();
                    ChartConfig chartConfig = new ChartConfig();
                    chartConfig.setContext(getActivity());
                    chartConfig.setLayout(graphContainer);
                    bollards.setup(chartConfig);
                    // The progress bar counts slots; restoring pointCount keeps it in step after
                    // the view is rebuilt.
                    timeProgress.setMax(bollards.getSlotCount());
                    timeProgress.setProgress(pointCount);
                    graphLinesContainer.bringToFront();
                    graphLinesContainer.invalidate();

                    log("Long.MAX_VALUE " + (Long.MAX_VALUE) + "bollardsDrawer.getDrawPeriod()"
                            + bollards.getWindowWidth());
                    // One timer per fragment: its total of Long.MAX_VALUE ms means it effectively
                    // never finishes. It ticks every window width in milliseconds. Later rebuilds
                    // reuse it, and onResume restarts it after a cancel.
                    if (graphTimer == null) {
                        graphTimer = new GraphTimer(Long.MAX_VALUE,
                                bollards.getWindowWidth());
                        graphTimer.start();
                    }

                    // Labels for bollards finished before the rebuild are filled in again from
                    // their stored averages.
                    for (int i = 0; i < bollardAverages.size(); i++) {
                        showBollardValue(i + 1, bollardAverages.get(i) / (AppState.graphResolution / 4));
                    }

                    graphContainer.getViewTreeObserver().removeOnGlobalLayoutListener(
                            this);
                }
            }
        });
    }

    private TimerTask createVolumeHideTask() {
        // The Timer thread cannot touch views, so hiding is posted to the UI thread. Any failure,
        // such as a detached fragment, is only printed.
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

    /**
     * Averages the cycle's samples in display units and derives strength and border level from
     * that average.
     */
    private int computeCycleResult() {
        for (int i = 0; i < pressureValues.size(); i++) {
            averagePressure += pressureValues.get(i);
        }
        // Undo the graphResolution / 4 scaling, then divide by the sample count. Example: with
        // averagePressure at 0, samples 200 and 240 at resolution 40 give (440 / 10) / 2 = 22.
        averagePressure = (averagePressure / (AppState.graphResolution / 4) / pressureValues.size());
        averagePressure = AppState.scaleByDivisor(averagePressure);

        int strengthening = 0;
        // Three bands by stored limits. If gain_limit_3 were 20 and gain_limit_2 were 30, an
        // average of 22 would give strength 2.
        if (averagePressure < settings.readInt("gain_limit_3")) {
            strengthening = 1;
        } else if (averagePressure < settings.readInt("gain_limit_2")) {
            strengthening = 2;
        } else {
            strengthening = 3;
        }
        // Store the border level derived from the average pressure
        preferences.writeInt("graph_resolution",
                AppState.getThresholdLevel(averagePressure, strengthening, getActivity().getApplicationContext()));

        // saveStrength runs before initGraphSettings, which reloads the strength level through
        // GeneralClient.
        getConnection().saveStrength(strengthening, currentUser, getActivity());
        AppState.averagePressure = averagePressure;
        // initGraphSettings immediately switches graphResolution, borderLevel and gainStep to the
        // new strength, so everything drawn afterwards uses the new scale.
        initGraphSettings();

        return averagePressure;
    }

    private int getMediumPressure() {
        // Percentage of samples above the border line, in integer arithmetic. Example: 30 of 120
        // gives 25. Returns 0 when nothing was counted.
        int mediumPressure = 0;
        if (mediumPressureCount != 0 && pressureSamples != 0) {
            log("(mediumPressure * 100) / Util.graphResolution "
                    + (mediumPressureCount * 100) / pressureSamples);
            mediumPressure = (mediumPressureCount * 100) / pressureSamples;
            // Counters reset here, so each call covers only the samples since the previous call.
            mediumPressureCount = 0;
            pressureSamples = 0;
        }
        return mediumPressure;
    }

    private void resumeTest() {
        log("pressStart()");

        if (soundPlayer != null) {
            soundPlayer.resume();
            // Pausing stops the work loop, so it is started again if the cycle was paused inside
            // the press phase.
            if (inPressPhase) {
                soundPlayer.stop();
                soundPlayer.playLooped(R.raw.work);
            }
        }
        // While running, the manual, movie and results buttons are disabled, and the Pause label
        // makes getStartState return 3.
        setButtonsEnabled( false, manualButton, movieButton, resultsButton );
        startButton.setText(getString(R.string.button_pause));
        // onTick appends graph points only while the connection is active, so this is what lets
        // the cycle advance.
        getConnection().setActive(true);
        testRunnable.resume();

        log("1");
        // Ending both loops stops the flicker sounds and reminder toasts once the cycle runs.
        isRunning = false;
        sessionPaused = true;
    }

    private void pauseTest() {
        log("pressPause");

        startButton.setText(getString(R.string.button_start));
        setButtonsEnabled( true, manualButton, movieButton );
        setButtonsEnabled( false, resultsButton );
        // Deactivating the connection and pausing the worker stops handleSample and point appends
        // in onTick.
        getConnection().setActive(false);

        if (testRunnable != null) {
            testRunnable.pause();
        }
        if (soundPlayer != null) {
            soundPlayer.pause();
        }
    }

    private void resetStartTextColor() {
        startButton.setTextColor(Color.BLACK);
    }

    private void startTest() {
        log("startTest()");

        // The layout callback can arrive after the fragment has lost its activity; nothing starts
        // then.
        if (getActivity() == null) {
            return;
        }

        testActive = true;


        // Only one worker thread per TestRunnable. resetSession and onDestroy drop it, so a later
        // start makes a new thread.
        if (testRunnable == null) {
            testRunnable = new TestRunnable();
            log("runnable = new TestRunnable();");
            new Thread(testRunnable).start();
        }
        testRunnable.resume();


        // After cycleHandler moves on to the next cycle, the test resumes without a press.
        // Otherwise it pauses and waits.
        if (AppState.autoStartCycle) {

            log("6");
            isRunning = false;
            resumeTest();
            AppState.autoStartCycle = true;
        } else {
            pauseTest();

            // Flicker and reminders start only when no cycle is being stored and the progress bar
            // is still empty.
            if ((AppState.cycleState == 0) && (getStartState() == 1)) {

                isRunning = true;
                startButtonFlicker();
                sessionPaused = false;
                startReminderToasts();
            }

        }

    }

    private void finishSession() {

        // Stops input and clears cycle data before navigating, and marks the bars stage as ended
        // in AppState for the screens that follow.
        getConnection().setActive(false);
        AppState.autoStartCycle = false;
        resetSession();
        AppState.cycleState = 0;
        AppState.isOneServiceEnd = false;
        AppState.isBarsEnd = true;

        getConnection().setMode(MediaMode.WORK_SHOW_MEDIA);
        mediumPressureCount = 0;
        pressureSamples = 0;

        // Shows screen 9 and removes back-stack entry 2; the meaning of both numbers is kept in
        // FragmentNavigator.
        getNavigator().replaceFragment(getActivity(), 9);
        getNavigator().removeFromBackStack(2);

        return;
    }

    /**
     * Clears all per-cycle data. The worker is ended and dropped, so startTest makes a new one.
     */
    private void resetSession() {
        graphValues.clear();
        bollardAverages.clear();
        pointCount = 0;
        graphTime = 0;
        completedBollards = 0;
        isRunning = true;


        if (testRunnable != null) {
            // Setting interrupted and then resuming wakes a worker blocked on its lock, so it
            // reaches the loop check and exits.
            testRunnable.interrupted = true;
            testRunnable.resume();
            testRunnable = null;
        }

        if (graphTimer != null) {
            // The timer is cancelled but kept, so createBollards does not build a second one and
            // onResume can start it again.
            graphTimer.cancel();
        }

    }

    private GeneralClient getConnection() {
        return GeneralClient.getInstance();
    }

    private int getStartState() {
        // 1 means Start is shown and nothing is drawn. 2 means Start is shown with progress, so
        // the cycle is paused midway. 3 means any other label, which is Pause while running.
        // Example: label Start with progress 12 gives 2.
        if ((startButton.getText().toString().equals(getString(R.string.button_start)))
                && timeProgress.getProgress() <= 0) {
            return 1;
        } else if ((startButton.getText().toString()
                .equals(getString(R.string.button_start)))
                && timeProgress.getProgress() > 0) {
            return 2;
        } else {
            return 3;
        }
    }

    private FragmentNavigator getNavigator() {
        return FragmentNavigator.getInstance();
    }
    
    public void stopSounds() {
        if (soundPlayer != null) {
            // needsResume records that sound was stopped, so the flicker loop or onTick resumes
            // the player once the connection is back.
            soundPlayer.pause();
            soundPlayer.stop();
            needsResume = true;
        }
    }
    
    /**
     * Stops and releases the player, so it cannot play afterwards. It is called only from
     * onDestroy.
     */
    public void releaseSounds() {
        // The player is only stopped and released; the field keeps the released instance.
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.release();
            
        }
    }

    /**
     * At most one flicker thread. Every 400 ms it swaps the up and down cue sounds and the button
     * colour between red and black, while isRunning holds; when that loop ends, a later call starts
     * a new thread.
     */
    public void startButtonFlicker() {
        Log.d("TrainerLog", "buttonFlicker");
        if (flickerThread == null) {
            flickerThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (isRunning) {
                            // While the connection is down, sound is stopped once, with
                            // needsResume preventing repeats, and no cue is played.
                            if (!getConnection().isConnected()) {
                                if (!needsResume) {
                                    stopSounds();
                                }
                                continue;
                            }
                            if (needsResume) {
                                if (soundPlayer != null) {
                                    soundPlayer.resume();
                                }
                                needsResume = false;
                            }
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Each pass alternates the down cue with red text and the up
                                    // cue with black text.
                                    if (flickerState) {
                                        soundPlayer.playDirection(R.raw.down);
                                        startButton.setTextColor(Color.RED);
                                    } else {
                                        soundPlayer.playDirection(R.raw.up);
                                        startButton.setTextColor(Color.BLACK);
                                    }
                                    flickerState = !flickerState;
                                }
                            });
                            TimeUnit.MILLISECONDS.sleep(400);
                        }
                        // The loop has ended, so the next startButtonFlicker makes a new thread.
                        flickerThread = null;
                        // onStop and onDestroy interrupt the sleep; the InterruptedException ends
                        // the thread through the catch, and those callers clear flickerThread
                        // themselves.
                        Thread.sleep(400);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            flickerThread.start();
        }
    }

    /**
     * Shows the press-start toast every 6 s until sessionPaused turns true. Each call starts its
     * own thread.
     */
    public void startReminderToasts() {
        new Thread(new Runnable() {

            public void run() {
                try {
                    while (!sessionPaused) {
                        final Activity activity = getActivity();
                        // A detached fragment skips the toast but keeps looping until
                        // sessionPaused changes.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(activity.getApplicationContext(), R.string.press_start_button_txt, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        TimeUnit.MILLISECONDS.sleep(6000);
                    }
                    Thread.sleep(6000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
        
        if (getActivity() != null) {
            // Keeps the screen on for the whole session and shows the host's left menu, which
            // holds the session buttons.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            leftMenuLayout = getActivity().findViewById(R.id.main_app_left_menu_layout);
            if (leftMenuLayout != null) {
                leftMenuLayout.setVisibility(View.VISIBLE);
            }
        }

        settings = new GainSettings(getActivity().getApplicationContext());
        preferences = new AppSettings(getActivity().getApplicationContext());
        cycleRepository = new CycleDao(getActivity().getApplicationContext());
        sessionDao = new SessionDao(getActivity().getApplicationContext());
        
        currentUser = preferences.readInt("cur_user");
        // User 1 reads its series from cur_series_one; any other user reads cur_series_two.
        if (currentUser == 1) {
            seriesNumber = preferences.readInt("cur_series_one");
        } else {
            seriesNumber = preferences.readInt("cur_series_two");
        }
        
        // The cycle number and the total are loaded here for the title in onStart; onResume
        // recomputes the number.
        currentCycle = cycleRepository.getMaxCycleNumber(currentUser, seriesNumber, 1) + 1;
        totalCycles = getConnection().getBarCycleCount(seriesNumber);
        audioManager =(AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        getConnection().setMode(MediaMode.RELAX_SHOW_MEDIA);
        soundPlayer = new SoundPlayer(getContext());
        // Direction sounds are loaded up front because the flicker loop plays them without any
        // loading step.
        soundPlayer.loadDirectionSounds();


        AppState.isOneServiceEnd = false;
        AppState.isBarsMode = true;
        AppState.isBarsEnd = false;

        
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bars_session,
                container, false);
        view.bringToFront();
        titleLabel = (TextView) view.findViewById(R.id.bollardTestLabel);
        statusLine = (LinearLayout) view.findViewById(R.id.statusLine);
        timeProgress = (ProgressBar) view.findViewById(R.id.status_time_line);
        graphLinesContainer = (LinearLayout) view.findViewById(R.id.graphLinesContainer);
        graphContainer = (FrameLayout) view.findViewById(R.id.graph_test);
        volumeSeekBar = (VerticalSeekBar) view.findViewById(R.id.volumeSeekBar);
        touchView = view.findViewById(R.id.touchView);


        // The menu buttons belong to the activity layout, not this view, so each rebuilt view
        // takes them over with this fragment's listener.
        resultsButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);
        manualButton = (Button) getActivity().findViewById(R.id.left_menu_manual_button);
        startButton = (Button) getActivity().findViewById(R.id.left_menu_start_button);
        movieButton = (Button) getActivity().findViewById(R.id.left_menu_movie_button);
        stopButton = (Button) getActivity().findViewById(R.id.left_menu_stop_button);
        exitButton = (Button) getActivity().findViewById(R.id.left_menu_exit_button);

        startButton.setOnClickListener(buttonListener);
        movieButton.setOnClickListener(buttonListener);
        manualButton.setOnClickListener(buttonListener);
        stopButton.setOnClickListener(buttonListener);
        exitButton.setOnClickListener(buttonListener);

        setButtonsEnabled( false, resultsButton );
        setButtonsEnabled( true, stopButton, startButton, movieButton, manualButton, exitButton );
        // Graph settings must come before initGraphView, which reads graphResolution and
        // borderLevel to place the border line.
        initGraphSettings();
        initVolumeControl();
        initGraphView();

        TextView strengtheningLabel = (TextView) view
                .findViewById(R.id.strengthening);
        strengtheningLevel = GeneralClient.getInstance().loadStrength(getActivity(), currentUser);
        strengtheningLabel.setText(""+strengtheningLevel);
        strengtheningLabel.setEnabled(false);


        statusBlock = (FrameLayout) view
                .findViewById(R.id.statusBlockTestBollards);
        // The test starts from this listener once the status block is measured; createBollards
        // then builds the bollards and the timer on the container's own layout pass.
        statusBlock.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener);
        createBollards();
        // Until startTest runs, onTick returns early without reading.
        testActive = false;

        if (getActivity() instanceof ActivityCallback) {
            activityCallback = (ActivityCallback) getActivity();
        }
        // setRedLineVisible is called without a null check on the callback.
        activityCallback.setRedLineVisible(false);

        return view;
    }

    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
        preferences = null;
        cycleRepository = null;
        sessionDao = null;
        // Clearing these references means any later use of them in this fragment would find null.
        audioManager = null;

        if (graphTimer != null) {
            graphTimer.cancel();
            graphTimer = null;
        }

        // The worker is ended the same way as in resetSession, so a thread blocked on its lock is
        // woken and exits.
        if (testRunnable != null) {
            testRunnable.interrupted = true;
            testRunnable.resume();
            testRunnable = null;
        }

        if (flickerThread != null) {
            flickerThread.interrupt();
            flickerThread = null;
        }
        
        releaseSounds();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("TrainerLog", "onDetach");

    }

    public void onPause() {
        super.onPause();
        log("onPause");

        // Pausing mirrors a Pause press. Sounds are stopped and the timer cancelled, so no
        // readings are processed while hidden.
        if (testRunnable != null) {
            testRunnable.pause();
        }
        pauseTest();
        stopSounds();

        if (graphTimer != null) {
            graphTimer.cancel();
        }
        log("7");
        // Ends the flicker and reminder loops; onResume restarts the flicker if the cycle has not
        // begun.
        isRunning = false;
        sessionPaused = true;
    }

    public void onResume() {
        super.onResume();
        log("onResume");
        // pauseTest first puts the label back to Start, so getStartState below returns 1 or 2.
        pauseTest();
    

        AppState.currentScreen = 6;
        AppState.screenSubState = 2;

        log("tempCycle " + currentCycle + " numberCycle " + totalCycles);

        // Re-read because a cycle may have been stored while another screen was shown. If every
        // cycle exists, the session finishes at once.
        currentCycle = cycleRepository.getMaxCycleNumber(currentUser, seriesNumber, 1) + 1;

        if (currentCycle > totalCycles) {
            finishSession();
        } else {
            log("onResume if else");
            // Buffered readings from the time away are dropped before the cancelled timer starts
            // again.
            getConnection().resetHistory();
            if (graphTimer != null) {
                graphTimer.start();
            }
        }

        log("isStartTest() " + getStartState());

        if (getStartState() == 1) {

            isRunning = true;
            startButtonFlicker();
            sessionPaused = false;
        }

        // Paused mid-cycle: the worker's flag is cleared, but the connection stays inactive from
        // pauseTest, so onTick adds no points until the user presses Start.
        if (getStartState() == 2) {

            if (testRunnable != null) {
                testRunnable.resume();
            }
            isRunning = false;
            sessionPaused = true;
            log("FLAG_WORK_PAUSE");
        }
        log("onResume");
    }

    public void onStart() {
        super.onStart();
        log("onStart");
        // Example: series 2, cycle 3 of 5 shows the session text, then 2 (3, the from text, 5).
        titleLabel.setText(getString(R.string.session_bars_session_txt)
                + " " + seriesNumber + " (" + currentCycle + " "
                + getString(R.string.txtFromBars) + " " + totalCycles + ")");
    }

    public void onStop() {
        super.onStop();
        log("onStop");
        // Interrupting the flicker thread's sleep ends it; it is recreated by the next
        // startButtonFlicker.
        if (flickerThread != null) {
            flickerThread.interrupt();
            flickerThread = null;
        }
    }

    private void showBollardValue(int num, int value) {
        // num is 1-based, so the first bollard uses label index 0. The value arrives in display
        // units and is scaled again by AppState.scaleByDivisor.
        if (bollards.getLabelViews().length >= 1) {
            
            TextView label = bollards.getLabelViews()[num - 1];
            label.setText(Integer.toString(AppState.scaleByDivisor(value)));
            label.bringToFront();
        }
    }

    /**
     * position is the time position (graphTime) and selects the zone. value and sample both carry
     * the smoothed reading. A position of 0 plays the idle loop.
     */
    private void handleSample(int value, int position, int sample) {
        if (getActivity() != null) {
            // Until the first point is drawn graphTime stays 0, so every tick before that plays
            // the idle loop.
            if (position == 0) {
                inPressPhase = false;
                soundPlayer.playLooped(R.raw.sound01);
            } else {
                // The zone tests are chained, so at most one sound branch runs per sample.
                if (bollards.isInFirstZone(position) && position < 50000 && pointCount != bollards.getSlotCount()) {
                    soundPlayer.playResource(R.raw.begin);
                    inPressPhase = false;
                    log("Begin");
                } else if (bollards.isInLeftZone(position) && pointCount != bollards.getSlotCount()) {
                    //Play work sound
                    soundPlayer.stop();
                    soundPlayer.playLooped(R.raw.work);
                    inPressPhase = true;
                    log("Work");
                } else if (bollards.isInSecondZone(position) || pointCount == bollards.getSlotCount()) {
                    //Playing end sound after start sound
                    inPressPhase = false;
                    soundPlayer.stop();
                    // Threshold is gainStep * borderLevel * slotCount. Example: resolution 40
                    // gives gainStep 40; level 5 and 8 slots give 40 * 5 * 8 = 1600. A smaller
                    // summed sessionPressure plays the bad sound.
                    int minPressureTreshold = ((AppState.graphResolution * (AppState.graphResolution / 4)) / 10 * AppState.borderLevel)
                            * bollards.getConfig().getSlotCount();
                    if (sessionPressure < minPressureTreshold) {
                        soundPlayer.playResource(R.raw.bad);
                    } else {
                        int sound = soundPlayer.pickRandomSound();
                        soundPlayer.playResource(sound);
                    }
                    log("End");
                    sessionPressure = 0;
                }
                // Accumulation is independent of the sound branches: third-zone samples are
                // summed, and a fourth-zone tick closes one bollard.
                if (bollards.isInThirdZone(position)) {
                    sessionPressure += value;
                    pressureTotal += sample;
                    pressureValues.add(sample);
                    countMediumPressure(sample);
                    pressureCount++;
                } else if (bollards.isInFourthZone(position)) {
                    completedBollards++;
                    // Divides by the slot count, not the samples taken. Example: pressureTotal
                    // 1600 with 8 slots gives 200, shown from 200 / 10 = 20 at resolution 40.
                    int averagePressure = pressureTotal / bollards.getConfig().getSlotCount();
                    this.bollardAverages.add(averagePressure);
                    showBollardValue(completedBollards, averagePressure / (AppState.graphResolution / 4));

                    pressureTotal = 0;
                    pressureCount = 0;
                }
            }
        }
    }

    /**
     * Drives the session: each tick reads one value, smooths it, resizes the status line and,
     * while the worker is unpaused, advances the cycle.
     */
    private class GraphTimer extends CountDownTimer {

        GraphTimer(long totalTime, long interval) {
            super(totalTime, interval);
        }

        public void onFinish() {}

        @Override
        public void onTick(long millisUntilFinished) {
            if (getActivity() != null) {
                // Ticks before startTest, or after the worker ends the cycle, do nothing.
                if (!testActive) {
                    return;
                }
                int value;
                try {
                    // Readings are scaled by graphResolution / 4 into the graph's units; an
                    // IllegalStateException counts as a missed read.
                    value = getConnection().popHistory() * (AppState.graphResolution / 4);
                    if (getConnection().isConnected() && needsResume) {
                        if (soundPlayer != null && getStartState() == 3) {
                            log("onTick( soundPool");
                            soundPlayer.resume();
                        }
                        needsResume = false;
                    }
                    bluetoothOk = true;
                    disconnectCount = 0;
                } catch (IllegalStateException ex) {
                    disconnectCount++;
                    // After 65 consecutive misses the activity is told to disconnect, once, until
                    // a read succeeds. Every miss also stops sound unless it is already stopped.
                    if (bluetoothOk && disconnectCount >= 65) {
                        bluetoothOk = false;
                        log("bar disconectBluetooth()");
                        if (activityCallback != null) {
                            activityCallback.disconnectBluetooth();
                        }
                    }
                    if (!needsResume) {
                        stopSounds();
                    }
                    return;
                }
                ViewGroup.LayoutParams params;
                params = statusLine.getLayoutParams();

                int pressure;

                pressureWindow.addLast(value);

                // Moving average over the last samples
                if (pressureWindow.size() > Constants.SMOOTHING_WINDOW) {
                    pressure = 0;
                    for (int i = pressureWindow.size()-Constants.SMOOTHING_WINDOW; i< pressureWindow.size(); i++) {
                        pressure+= pressureWindow.get(i);
                    }
                    pressure/=Constants.SMOOTHING_WINDOW;
                    if (pressure<0) {
                        pressure = 0;
                    } else if (pressure>settings.readInt("gain_limit_1")*(AppState.graphResolution/4)) {
                        pressure = settings.readInt("gain_limit_1")*(AppState.graphResolution/4);
                    }
                } else {
                    if (pressureWindow.size() < Constants.VALUE_EIGHT/3) return;
                    pressure = 0;
                    for (int i = pressureWindow.size()-Constants.VALUE_EIGHT/3; i< pressureWindow.size(); i++) {
                        pressure+= pressureWindow.get(i);
                    }
                    pressure/=Constants.VALUE_EIGHT/3;
                    if (pressure<0) {
                        pressure = 0;
                    } else if (pressure>settings.readInt("gain_limit_1")*(AppState.graphResolution/4)) {
                        pressure = settings.readInt("gain_limit_1")*(AppState.graphResolution/4);
                    }
                }

                // The status line's height follows the smoothed pressure via pixelScale set on the
                // first layout.
                params.height = (int) (pressure * pixelScale);
                statusLine.requestLayout();
                if (testRunnable != null && !testRunnable.paused) {
                    // The smoothed value goes in both as value and as sample; graphTime, before
                    // this tick's advance, selects the zone.
                    handleSample(pressure, graphTime, pressure);
                    // Points are added only while slots remain and resumeTest has activated the
                    // connection; y is capped at the viewport maximum.
                    if (pointCount < bollards.getSlotCount() && getConnection().isActive()) {
                        @SuppressWarnings("unchecked")
                        BaseSeries<DataPoint> series = (BaseSeries <DataPoint>) graphView.getSeries().get(0);

                        double yMax = graphView.getViewport().getMaxY(false);
                        double point = pressure > yMax ? yMax : pressure;

                        series.appendData(
                                new DataPoint(pointCount, point), false, bollards.getSlotCount()
                        );

                        timeProgress.incrementProgressBy(1);
                        graphValues.add(point);
                        pointCount++;
                        // graphTime moves in step with the tick interval. Example: a window width
                        // of 100 gives 500 after five points.
                        graphTime += bollards.getWindowWidth();
                    }
                }
            }
        }
    }

    /**
     * The background worker polls every 125 ms for a finished cycle and blocks on lock while
     * paused. It exits when interrupted is set or after handing the cycle to cycleHandler.
     */
    class TestRunnable implements Runnable {

        /**
         * Guards paused; resume notifies waiters so a blocked run loop wakes.
         */
        private final Object lock = new Object();
        private boolean paused = false;
        private boolean interrupted = false;

        public void pause() {
            synchronized (lock) {
                paused = true;
            }
        }

        public void resume() {
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
        }

        public void run() {

            while (!interrupted) {
                try {
                    // bollards stays null until createBollards' layout pass, so the completion
                    // check waits for it.
                    if ((bollards != null && pointCount == bollards.getSlotCount())
                            ) {
                        // On completion the worker stops readings and the timer, pauses the UI on
                        // the main thread, then hands over to cycleHandler and ends.
                        testActive = false;
                        graphTimer.cancel();

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                pauseTest();
                            }
                        });
                        cycleHandler.sendEmptyMessage(1);
                        break;
                    }

                    synchronized (lock) {
                        while (paused) {
                            try {
                                // An interrupt during wait is ignored, so only resume releases a
                                // paused worker.
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    Thread.sleep(125);

                } catch (InterruptedException ex) {
                    // An interrupt during the 125 ms sleep ends the loop.
                    interrupted = true;
                    ex.printStackTrace();
                }
            }
        }
    }

}
