/*
 * Runs a timed pressure-training session and draws it live. A TickTimer reads a pressure value
 * from the GeneralClient singleton every 70 ms, smooths it, and sizes a status bar from it. While
 * the cycle runnable is not paused, it also appends a bar and a target-line point to a GraphView
 * and grades the sample against a target that moves every 40 s. A background CycleRunnable waits
 * until elapsedMs reaches totalTime, then saves a cycle record on the UI thread and either closes
 * the series or resets for the next cycle. restDetails runs each rest through three handler steps,
 * during which a TimeBroadcaster thread sends timeline broadcasts. State is shared through
 * AppState statics and the fragment's own fields, and the threads start only after the layout
 * listener has measured the status block.
 */
package com.sx.sxtrainer.view.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.sx.sxtrainer.Constants;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.database.dao.CycleDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.data.TrainingTimings;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.session.MediaMode;
import com.sx.sxtrainer.sound.SoundPlayer;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.settings.GainSettings;
import com.sx.sxtrainer.view.Items.VerticalSeekBar;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MovieSessionFragment extends Fragment {

    private LinearLayout graphContainer;
    private LinearLayout graphBgContainer;
    private TextView cycleText;
    private ProgressBar timeProgress;
    private Button startMenuButton;
    private Button stopButton;
    private Button manualMenuButton;
    private Button movieMenuButton;
    private Button resultsButton;
    /**
     * Static flag shared by every instance. While it is false, a pressStartAttention thread keeps
     * showing its reminder; the start, pause, stop and exit paths set it to true.
     */
    public static boolean sessionStarted = false;
    private VerticalSeekBar volumeSeekBar;
    /**
     * Static timer. A touch on the touch view while the seek bar is hidden creates a new Timer
     * whose task hides the bar again 3 s later.
     */
    static Timer volumeHideTimer;
    private AudioManager audioManager;
    private View touchView = null;
    /**
     * Every accepted raw reading is appended here. The moving averages in the tick read only the
     * tail of this list.
     */
    private LinkedList<Integer> recentPressures = new LinkedList<>();
    /**
     * elapsedRealtime of the last "worse" sound, used to play it at most once per 3 s. onResume
     * sets it back to 0 so that the first warning after a resume always plays.
     */
    private long lastWarningMillis = 0;
    private FragmentNavigator getViewManager() {
        return FragmentNavigator.getInstance();
    }
    /**
     * strainHandler, recoveryHandler and restHandler hold the delayed steps that restDetails
     * posts. The stop confirmation and onDestroy remove every pending callback from all three.
     */
    private Handler strainHandler = new Handler();
    private Handler recoveryHandler = new Handler();
    private Handler restHandler = new Handler();
    private AppSettings prefs;
    private Button movieButton, exitButton;
    private GainSettings limitConfig;
    private int userId;
    private SessionDao seriesDao;
    private CycleDao sessionRecordDao;
    private GraphView graph;
    private Thread cycleThread;
    private Thread timeThread;
    /**
     * Static flag that keeps the start-button flicker loop running. It is true while the fragment
     * waits for Start and false once a session runs or is paused.
     */
    public static boolean keepRunning = true;
    private CycleRunnable cycleRunnable;
    /**
     * Goes false after 65 consecutive failed reads, so disconnectBluetooth is called once per
     * outage. It goes true again on the next good read.
     */
    private boolean bluetoothConnected = true;
    /**
     * Static: 1 means the current cycleThread object has not been started yet. startSession and
     * startRest start that thread and set the value to 0. resetSession and onDestroy set it back
     * to 1, because resetSession creates a new thread.
     */
    private static int threadNotStarted = 1;
    /**
     * The elapsedMs value at the last time timeReceiver re-sent the remaining time. A new
     * broadcast goes out only once elapsedMs has moved past it.
     */
    private int lastBroadcastTime = 0;
    private SoundPlayer soundPlayer;
    private FrameLayout statusBlock;
    private LinearLayout statusLine;
    /**
     * Per-cycle duration from getDuration. checkRestInterval starts a rest when restElapsed equals
     * cycleLength * 2000 ms.
     */
    private int cycleLength;
    /**
     * The highest stored cycle number of type 2. Callers re-read it from the database before and
     * after each saveCycleRecord.
     */
    private int currentCycle;
    private int cycleCount;
    /**
     * Session length compared against elapsedMs / 1000. The time-change broadcast raises it, and
     * the progress bar maximum is kept at totalTime * 1000.
     */
    private int totalTime;
    private int seriesId;
    private int currentPressure;
    /**
     * Set to 1 by a sample at or above the target. The first miss after such a hit shows the
     * warning and clears it, so a run of misses warns only once.
     */
    private int worseFlag;
    /**
     * Upper bound on pointIndex. Once it is reached, samples still move the status bar but are no
     * longer graphed or graded.
     */
    private int maxSamples;
    /**
     * Pixels per pressure unit. The layout listener sets it once the status block has a measured
     * height.
     */
    private float scaleFactor;
    private BarGraphSeries<DataPoint> barSeries;
    private LineGraphSeries<DataPoint> lineSeries;
    /**
     * Bars whose DataPoint is in this set are drawn green by the value-dependent colour; all other
     * bars are red.
     */
    private Set<DataPoint> highlightPoints = new HashSet<>();
    private ViewGroup.LayoutParams graphLayoutParams;

    /**
     * barPoints and linePoints keep every appended point, so initGraph can replay them into the
     * fresh GraphView built each time the view is recreated.
     */
    private List<DataPoint> barPoints = new ArrayList<>();
    private List<DataPoint> linePoints = new ArrayList<>();
    /**
     * Advanced by 125 for each graphed sample. It drives the progress bar, the end-of-cycle check
     * in CycleRunnable, the 40 s adaptation and the remaining-time broadcasts.
     */
    private int elapsedMs = 0;

    /**
     * Samples of the current cycle. averagePressure reads the list and empties it when it is not
     * empty.
     */
    private List<Integer> cyclePressures = new ArrayList<>();

    private Thread flickerThread;
    /**
     * Readings at which updateVolume forced the volume to 0.
     */
    private ArrayList<Integer> pressureLog;
    private ArrayList<Integer> valueLog;
    /**
     * Indexed by pointIndex in processTick. It must therefore gain exactly one entry per graphed
     * point, and resetSession clears it together with resetting pointIndex to 0.
     */
    private ArrayList<Integer> levelHistory;
    /**
     * Result of the latest graded sample. It colours the next bar and is passed to updateVolume as
     * the rising flag.
     */
    private boolean lastSuccess = true;
    private int successCount;
    private int failCount = 0;
    /**
     * minLevel and maxLevel are one step below and above the starting gainScaleY. The 40 s
     * adaptation keeps gainScaleY inside this range.
     */
    private int minLevel;
    private int maxLevel;
    /**
     * Intensity passed to GeneralClient.setIntensity, kept between 0 and 1.
     */
    private float volumeFraction = 0.0f;
    /**
     * mediumPressureCount and pressureSamples are the numerator and denominator of
     * computeMediumPressure; both are zeroed each time it is read.
     */
    private int mediumPressureCount = 0;
    private int pressureSamples;
    private int tickCount;
    private int accumulatedScore;
    /**
     * X coordinate of the next graphed point, and the index of that point's value in levelHistory.
     */
    private int pointIndex;
    private int pendingCount = 0;
    private int restState = 0;
    /**
     * Milliseconds graphed since the last rest, in steps of 125. checkRestInterval sets it back to
     * 0 when a rest starts.
     */
    private int restElapsed = 0;
    /**
     * 1 from the moment restDetails shows the rest message until the recovery step two seconds
     * after the strain cue; startSession also clears it.
     */
    public int restMode = 0;
    /**
     * Rests still to come. It starts at cycleCount - 1, drops by one per rest and rises by one for
     * each time-change broadcast.
     */
    private int timeIndex = 0;
    private AlertDialog exitDialog;
    private int exitState = 0;
    /**
     * Wall-clock start of the current rest. The broadcaster sends the time since then as its
     * timeLine extra.
     */
    private long restStartMillis;
    private TimeBroadcaster broadcastRunnable;
    private CountDownTimer sessionCountdown;
    /**
     * The hosting activity when it implements ActivityCallback, otherwise null.
     */
    private ActivityCallback sessionHost;
    private View leftMenuLayout;

    /**
     * Shows the Start label and pauses both runnables. The tick timer keeps running and moving the
     * status bar, but it stops graphing because it checks cycleRunnable.paused. Results is
     * disabled, and movie and manual are enabled.
     */
    private void pauseSession() {
        logDebug("pressPause");
        setStartLabel();
        if (cycleRunnable != null) {
            cycleRunnable.pause();
        }
        if (broadcastRunnable != null) {
            broadcastRunnable.pause();
        }
        setButtonsEnabled(false, resultsButton);
        setButtonsEnabled(true, movieMenuButton, manualMenuButton);
    }

    private void logDebug(String message) {
        Log.i("Esfer0", getClass().getSimpleName() + " " + message);
    }

    /**
     * rising is processTick's lastSuccess. It is called only after media has been unlocked.
     */
    private void updateVolume(boolean rising) {
        // Three bands around the target gainScaleY * gainStep. At or below the floor, (gainScaleY -
        // 1) * gainStep, the volume is full. Inside the band it moves 0.05 per sample, towards 1
        // on a rising trend and towards 0 on a falling one, so a full swing takes 20 samples. At
        // or above the target it drops to 0. Each time the volume is forced to 0, the reading
        // counts as medium pressure. Example: gainScaleY 4 and gainStep 5 give the band 15 < p <
        // 20.
        if (currentPressure > (AppState.gainScaleY - 1.0f) * AppState.gainStep) {
            if (currentPressure < AppState.gainScaleY * AppState.gainStep) {
                if (rising) {
                    volumeFraction += 0.05f;
                } else {
                    volumeFraction -= 0.05f;
                }
                if (volumeFraction > 1.0f) {
                    volumeFraction = 1.0f;
                } else if (volumeFraction < 0.0f) {
                    volumeFraction = 0.0f;
                    pressureLog.add(currentPressure);
                    ++mediumPressureCount;
                }
            } else {
                volumeFraction = 0.0f;
                pressureLog.add(currentPressure);
                ++mediumPressureCount;
            }
        } else {
            volumeFraction = 1.0f;
        }
        // Counts every call, including calls at full or zero volume, so computeMediumPressure
        // gives a share of all samples taken while media is unlocked.
        ++pressureSamples;

        // The intensity is pushed to the client on every sample, even when it has not changed.
        getClient().setIntensity(volumeFraction);
    }

    /**
     * onCreate builds it with a duration of Long.MAX_VALUE, so it keeps ticking every 70 ms until
     * it is cancelled. onResume starts it; onPause, finishSession and the non-final end of a cycle
     * cancel it.
     */
    class TickTimer extends CountDownTimer {
        public TickTimer(long durationMs, long intervalMs) {
            super(durationMs, intervalMs);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks that arrive after the fragment has been detached do nothing.
            if (getActivity() == null) return;

            try {
                // The raw history value is scaled by gainLimit / 2 in integer arithmetic; for
                // example, gainLimit 10 multiplies by 5. An IllegalStateException from this read
                // or from isConnected is handled as a failed read.
                currentPressure = getClient().popHistory() * (AppState.gainLimit / 2);

                // After a good read, sound that an outage had paused is resumed, but only while
                // the session is running (getStartState 3). The flag is cleared in every case.
                if (getClient().isConnected() && soundPaused) {
                    if (soundPlayer != null && getStartState() == 3) {
                        soundPlayer.resume();
                    }
                    soundPaused = false;
                }
                bluetoothConnected = true;
                // Resetting the counter on every good read makes the 65-failure limit count
                // consecutive failures only.
                bluetoothErrorCount = 0;
            } catch (IllegalStateException e) {
                ++bluetoothErrorCount;
                // At one tick per 70 ms, 65 failures is about 4.5 s without data before the host
                // is told to disconnect.
                if (bluetoothConnected && bluetoothErrorCount >= 65) {
                    bluetoothConnected = false;
                    logDebug("bar disconectBluetooth()");
                    if (sessionHost != null) {
                        sessionHost.disconnectBluetooth();
                    }
                }
                // Pauses the sound once per outage; later failures see soundPaused already set.
                if (!soundPaused) {
                    pauseSound();
                }
                // A failed read adds no sample and does not move the status bar.
                return;
            }

            getClient().setMediaEnabled(true);
            graphLayoutParams = statusLine.getLayoutParams();

            // Smooth the reading with a moving average over the latest samples
            recentPressures.addLast(currentPressure);
            // When the history holds more than SMOOTHING_WINDOW readings, the last
            // SMOOTHING_WINDOW are averaged. Before that, if at least VALUE_EIGHT / 3 readings
            // exist, that many are averaged. With fewer readings the tick returns without drawing.
            if (recentPressures.size() > Constants.SMOOTHING_WINDOW.intValue()) {
                int start = recentPressures.size() - Constants.SMOOTHING_WINDOW.intValue();
                int sum = 0;
                for (int i = start; i < recentPressures.size(); ++i) {
                    sum += recentPressures.get(i);
                }
                currentPressure = sum / Constants.SMOOTHING_WINDOW.intValue();
                // The average is clamped to the range from 0 to gain_limit_1 * (gainLimit / 2), so
                // the bar and graph never go negative or past that limit.
                if (currentPressure < 0) {
                    currentPressure = 0;
                } else if (currentPressure > limitConfig.readInt("gain_limit_1") * (AppState.gainLimit / 2)) {
                    currentPressure = limitConfig.readInt("gain_limit_1") * (AppState.gainLimit / 2);
                }
            } else if (recentPressures.size() >= Constants.VALUE_EIGHT.intValue() / 3) {
                int start = recentPressures.size() - Constants.VALUE_EIGHT.intValue() / 3;
                int sum = 0;
                for (int i = start; i < recentPressures.size(); ++i) {
                    sum += recentPressures.get(i);
                }
                currentPressure = sum / (Constants.VALUE_EIGHT.intValue() / 3);
                if (currentPressure < 0) {
                    currentPressure = 0;
                } else if (currentPressure > limitConfig.readInt("gain_limit_1") * (AppState.gainLimit / 2)) {
                    currentPressure = limitConfig.readInt("gain_limit_1") * (AppState.gainLimit / 2);
                }
            } else {
                return;
            }

            // Height in pixels is pressure times scaleFactor. For example, a 500 px block with
            // maxY 50 gives 10 px per unit, so a pressure of 20 draws 200 px.
            graphLayoutParams.height = (int) (currentPressure * scaleFactor);
            statusLine.requestLayout();

            // The status bar moves on every good tick, but sampling, grading and rest timing
            // happen only while the cycle runnable is resumed.
            if (!cycleRunnable.paused) {
                // restElapsed is passed before this sample's 125 ms is added. Because 2000 is a
                // multiple of 125, cycleLength * 2000 is reached exactly and the equality test in
                // checkRestInterval fires.
                checkRestInterval(restElapsed, timeIndex);
                if (pointIndex < maxSamples) {
                    // The value must be in levelHistory before processTick runs, because
                    // processTick reads levelHistory.get(pointIndex) for this same sample.
                    levelHistory.add(currentPressure);
                    cyclePressures.add(currentPressure);
                    double maxY = graph.getViewport().getMaxY(false);
                    // The plotted value is capped at the viewport's maximum Y, so tall readings
                    // stay inside the graph.
                    double level = (currentPressure > maxY) ? maxY : currentPressure;
                    DataPoint point = new DataPoint(pointIndex, level);
                    // The colour comes from lastSuccess as the previous sample left it, since
                    // processTick grades this sample only afterwards.
                    if (lastSuccess) {
                        highlightPoints.add(point);
                    }
                    processTick();
                    barPoints.add(point);
                    // appendData starts scrolling once 401 points exist and keeps at most 401
                    // points, matching the viewport's maxX of 401.
                    barSeries.appendData(point, pointIndex >= 401, 401);
                    // The blue line tracks the current target, gainScaleY * gainStep, so it steps
                    // up or down when the 40 s adaptation moves gainScaleY.
                    DataPoint targetPoint = new DataPoint(pointIndex, AppState.gainScaleY * AppState.gainStep);
                    linePoints.add(targetPoint);
                    lineSeries.appendData(targetPoint, pointIndex >= 401, 401);

                    ++pointIndex;
                    // Each graphed sample counts as 125 ms of session time, whatever the real
                    // interval between ticks.
                    elapsedMs += 125;
                    timeProgress.setProgress(elapsedMs);
                    restElapsed += 125;
                }
            }
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * A background loop that sleeps in 125 ms steps, or waits while paused, until elapsedMs / 1000
     * reaches totalTime. It then posts the end-of-cycle work to the UI thread once and returns, so
     * each object runs a single cycle.
     */
    class CycleRunnable implements Runnable {
        private final Object lock = new Object();
        private boolean paused = false;
        private boolean finished = false;

        public CycleRunnable() {
        }

        /**
         * Only sets the flag; the run loop blocks on its next pass through the lock.
         */
        public void pause() {
            synchronized (lock) {
                paused = true;
            }
        }

        /**
         * notifyAll wakes the run loop when it is waiting inside lock.wait.
         */
        public void resume() {
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    if (finished) break;
                    if (elapsedMs / 1000 < totalTime) {
                        synchronized (lock) {
                            while (paused) {
                                try {
                                    // An interrupt during wait ends the thread. An interrupt
                                    // during sleep lands in the outer catch, sets finished and
                                    // ends the thread too.
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                        }
                        // The sleep happens outside the lock, so pause and resume never wait on
                        // it.
                        Thread.sleep(125);
                        continue;
                    }
                    // Reached only once totalTime has elapsed. The thread returns right after
                    // posting, and resetSession or onResume provides a fresh runnable and thread
                    // for the next cycle.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Saved on the main thread, where the tick timer adds the samples
                            // that saveCycleRecord reads and clears. The last cycle number is
                            // read before saving so the new record gets currentCycle + 1, and
                            // read again afterwards so the check below sees the stored count.
                            // The kind argument 2 matches the type value that saveCycleRecord
                            // writes.
                            currentCycle = sessionRecordDao.getMaxCycleNumber(userId, seriesId, 2);
                            saveCycleRecord();
                            currentCycle = sessionRecordDao.getMaxCycleNumber(userId, seriesId, 2);
                            logDebug("numberCycles: " + cycleCount + "  tempCycle: " + currentCycle);
                            // When every cycle is done, filler rest records (type 1, with -2
                            // and -3 as values) are written for each rest number not yet stored,
                            // up to getBarCycleCount.
                            if (currentCycle >= cycleCount) {
                                for (int j = sessionRecordDao.getMaxCycleNumber(userId, seriesId, 1) + 1; j <= getClient().getBarCycleCount(seriesId); j++) {
                                    TrainingTimings rec = new TrainingTimings();
                                    rec.setCycleKey(seriesDao.getSession(userId, seriesId).getCycleKey());
                                    rec.setType(1);
                                    rec.setAveragePressure(-2);
                                    rec.setEfficiency(-3);
                                    rec.setCycleNumber(j);
                                    rec.setSessionNumber(seriesId);
                                    sessionRecordDao.insertCycle(rec);
                                }
                                startSession();
                                resetSession();
                                finishSession();
                            } else {
                                logDebug("bollardsHandler else");
                                // For a cycle that is not the last: the target goes back to
                                // graphResolution, the tick timer stops, and counters and the
                                // thread are reset. onResume starts the timer again.
                                AppState.gainScaleY = AppState.graphResolution;
                                if (sessionCountdown != null) {
                                    sessionCountdown.cancel();
                                }
                                resetSession();
                                AppState.menuLocked = true;
                            }
                        }
                    });
                    return;
                } catch (Exception e) {
                    // Any exception, such as getActivity returning null or an interrupt during
                    // sleep, sets finished so the loop ends.
                    finished = true;
                    logDebug("mFinished = true;");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the rest timeline broadcast every 125 ms while resumed. An exception, including an
     * interrupt during sleep or wait, ends the loop.
     */
    class TimeBroadcaster implements Runnable {
        private final Object lock = new Object();
        private boolean paused = false;
        private boolean finished = false;

        public TimeBroadcaster() {
        }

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

        @Override
        public void run() {
            while (!finished) {
                try {
                    // timeLine is the time in ms since the rest started. time is half the
                    // remaining seconds; for example, totalTime 600 with elapsedMs 120000 gives
                    // (600 - 120) / 2 = 240.
                    Intent intent = new Intent("com.sxtrainer.sxtrainer.mediaview.rest");
                    getActivity().sendBroadcast(intent.putExtra("timeLine",
                            System.currentTimeMillis() - restStartMillis).putExtra("time", (totalTime - elapsedMs / 1000) / 2));
                    // A broadcast is sent before the pause check, so after each resume the next
                    // one follows 125 ms later.
                    synchronized (lock) {
                        while (paused) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                    Thread.sleep(125);
                } catch (Exception e) {
                    finished = true;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies the enabled state and the matching background and text colour to each button in
     * turn.
     */
    private void setButtonsEnabled(boolean enabled, Button... buttons) {
        for (Button button : buttons) {
            button.setEnabled(enabled);
            // The start button has its own drawables, red when currentUser is 1 and blue
            // otherwise; the other buttons share the left-menu style.
            if (button.getId() == R.id.left_menu_start_button) {
                if (AppState.currentUser == 1) {
                    if (enabled) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                } else {
                    if (enabled) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                }
            } else {
                if (enabled) {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
                    button.setTextColor(getResources().getColor(R.color.font_black));
                } else {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
                    button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                }
            }
        }
    }

    /**
     * The seek bar maps one-to-one onto the STREAM_MUSIC volume, from 0 to the stream maximum, and
     * starts at the current volume. It starts hidden; touching touchView shows it for 3 s.
     */
    private void initVolumeControl() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setVisibility(View.GONE);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        volumeSeekBar.setOnSeekBarChangeListener(listener);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new hide timer is scheduled only while the bar is hidden, so touches while it
                // is visible do not extend the 3 s.
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    volumeHideTimer = new Timer();
                    volumeHideTimer.schedule(createHideTask(), 3000);
                }
                // The touch is not consumed, so the event still reaches the view's own handling.
                return false;
            }
        });
    }

    private void setupButtonListeners() {
        // When the Start label is showing, a resthide broadcast goes out first. The media mode is
        // then set and navigator entry 15 is added.
        movieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStartLabel()) {
                    Intent intent = new Intent("com.sxtrainer.sxtrainer.mediaview.resthide");
                    getActivity().sendBroadcast(intent);
                }
                AppState.currentScreen = 9;
                AppState.menuLocked = false;
                getClient().setMode(MediaMode.WORK_SHOW_MEDIA);
                getViewManager().addFragment(getActivity(), 15);
            }
        });
        // All five left-menu buttons share menuClickListener, which dispatches on the view id.
        startMenuButton.setOnClickListener(menuClickListener);
        stopButton.setOnClickListener(menuClickListener);
        manualMenuButton.setOnClickListener(menuClickListener);
        movieMenuButton.setOnClickListener(menuClickListener);
        exitButton.setOnClickListener(menuClickListener);
    }

    private void resetStartTextColor() {
        startMenuButton.setTextColor(Color.BLACK);
    }

    /**
     * Builds two graphs: a background GraphView with an 11 by 11 black grid, and a foreground
     * GraphView with no labels that holds the red/green bars and the blue target line. Both are
     * added to their containers.
     */
    private void initGraph() {
        graph = new GraphView(getActivity());
        GraphView bgGraph = new GraphView(getActivity());
        GridLabelRenderer bgRenderer = bgGraph.getGridLabelRenderer();
        bgRenderer.setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        bgRenderer.setVerticalLabelsVisible(false);
        bgRenderer.setHorizontalLabelsVisible(false);
        bgRenderer.setNumHorizontalLabels(11);
        bgRenderer.setNumVerticalLabels(11);
        bgRenderer.setHighlightZeroLines(false);
        bgRenderer.setPadding(0);
        bgRenderer.setHumanRounding(false);
        bgRenderer.setGridColor(Color.BLACK);
        graphBgContainer.addView(bgGraph);
        GridLabelRenderer gridRenderer = graph.getGridLabelRenderer();
        gridRenderer.setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        gridRenderer.setVerticalLabelsVisible(false);
        gridRenderer.setHorizontalLabelsVisible(false);
        gridRenderer.setNumHorizontalLabels(0);
        gridRenderer.setNumVerticalLabels(0);
        gridRenderer.setHighlightZeroLines(false);
        gridRenderer.setPadding(0);
        gridRenderer.setHumanRounding(false);
        barSeries = new BarGraphSeries<>();
        barSeries.setDataWidth(1.1);
        barSeries.setValueDependentColor(new ValueDependentColor() {
            public int colorFor(DataPoint dataPoint) {
                return highlightPoints.contains(dataPoint) ? Color.GREEN : Color.RED;
            }

            @Override
            public int get(DataPointInterface data) {
                return colorFor((DataPoint) data);
            }
        });
        graph.addSeries(barSeries);
        lineSeries = new LineGraphSeries<>();
        lineSeries.setColor(Color.BLUE);
        lineSeries.setThickness(3);
        graph.addSeries(lineSeries);
        Viewport viewport = graph.getViewport();
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        viewport.setMinX(0.0);
        viewport.setMinY(0.0);
        // maxY is gainLimit * (gainLimit / 2); for example, gainLimit 10 gives 10 * 5 = 50, the
        // same scale as the readings. initGraphSettings must already have set gainLimit.
        viewport.setMaxY(AppState.gainLimit * (AppState.gainLimit / 2));
        viewport.setMaxX(401.0);
        // The series are fetched in the order addSeries added them, bars first and then the line.
        // The stored points are replayed so the graph keeps its history when the view is
        // recreated.
        BarGraphSeries<DataPoint> barRef = (BarGraphSeries<DataPoint>) graph.getSeries().get(0);
        LineGraphSeries<DataPoint> lineRef = (LineGraphSeries<DataPoint>) graph.getSeries().get(1);
        for (int i = 0; i < barPoints.size(); i++) {
            barRef.appendData(barPoints.get(i), pointIndex >= 401, 401);
        }
        for (int i = 0; i < linePoints.size(); i++) {
            lineRef.appendData(linePoints.get(i), pointIndex >= 401, 401);
        }
        graphContainer.addView(graph);
    }

    /**
     * Strength 1, 2 and 3 select gain_limit_3, gain_limit_2 and gain_limit_1. Any other strength
     * leaves gainLimit as it was. graphResolution is the stored preference minus one.
     */
    private void initGraphSettings() {
        logDebug("initializeGraphSettings()");
        int strength = getClient().loadStrength(getActivity(), userId);
        if (strength == 1) {
            AppState.gainLimit = limitConfig.readInt("gain_limit_3");
        } else if (strength == 2) {
            AppState.gainLimit = limitConfig.readInt("gain_limit_2");
        } else if (strength == 3) {
            AppState.gainLimit = limitConfig.readInt("gain_limit_1");
        }
        AppState.graphResolution = prefs.readInt("graph_resolution") - 1;
    }

    private void startThreads() {
        // The cycle thread is created here but started only from startSession or startRest,
        // guarded by threadNotStarted.
        if (cycleRunnable == null) {
            cycleRunnable = new CycleRunnable();
            cycleThread = new Thread(cycleRunnable);
        }

        // The broadcaster thread starts now but is paused at once. restDetails resumes it for the
        // rest period and pauses it when strain starts. One made for an earlier view is ended.
        if (timeThread != null) {
            timeThread.interrupt();
        }
        broadcastRunnable = new TimeBroadcaster();
        timeThread = new Thread(broadcastRunnable);

        timeThread.start();
        broadcastRunnable.pause();
        // The session then waits in the paused Start state until the start button is pressed.
        pauseSession();
    }

    /**
     * Clears the per-cycle counters, flags, logs, graph index and progress so the next cycle
     * starts from zero. The client intensity is set to 0.
     */
    private void resetSession() {
        failCount = 0;
        successCount = 0;
        keepRunning = true;
        sessionStarted = false;
        flickerState = false;
        pointIndex = 0;
        // Set back to 1 together with the new thread created below, so the next startSession or
        // startRest starts it.
        threadNotStarted = 1;
        elapsedMs = 0;
        timeProgress.setProgress(0);
        AppState.mediaUnlocked = false;
        getClient().setIntensity(0.0f);
        pressureLog.clear();
        valueLog.clear();
        levelHistory.clear();
        AppState.mediaCounter = 0;
        AppState.mediaStage = 0;
        AppState.sessionState = 0;
        // The runnable is dropped for a new one, whose thread the next start runs, since a
        // finished thread cannot be started again. The interrupt ends the old thread.
        if (cycleRunnable != null) {
            cycleRunnable.pause();
            cycleRunnable = new CycleRunnable();
            cycleThread.interrupt();
            cycleThread = new Thread(cycleRunnable);
        }
    }

    /**
     * One record per finished cycle: type 2 (the kind read back by getMaxCycleNumber with 2), then
     * mean pressure, medium-pressure percentage and the cycle number. The two helper calls also
     * reset what they read.
     */
    private void saveCycleRecord() {
        TrainingTimings rec = new TrainingTimings();
        // The cycle key is taken from the stored session for this user and series.
        rec.setCycleKey(seriesDao.getSession(userId, seriesId).getCycleKey());
        rec.setType(2);
        rec.setAveragePressure(averagePressure());
        rec.setEfficiency(computeMediumPressure());
        // Callers re-read currentCycle from the database just before this call, so the new number
        // is one past the highest stored type-2 cycle.
        rec.setCycleNumber(currentCycle + 1);
        rec.setSessionNumber(seriesId);
        sessionRecordDao.insertCycle(rec);
    }

    /**
     * Shows the end-of-session toast, stops the runnable and sound, and cancels the tick timer. It
     * then sets the AppState end flags, restores gainLimit from gain_limit_2, goes back, replaces
     * with navigator entry 12, and removes entries 3, 9, 16 and 15 from the back stack.
     */
    private void finishSession() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), getString(R.string.session_over_text),
                        Toast.LENGTH_LONG).show();
            }
        });
        if (cycleRunnable != null) {
            cycleRunnable.pause();
            cycleRunnable = null;
        }
        releaseSound();
        sessionCountdown.cancel();
        AppState.sessionCounter = 0;
        AppState.workState = 0;
        AppState.isSeriesEnd = true;
        AppState.menuLocked = true;
        AppState.gainLimit = limitConfig.readInt("gain_limit_2");
        getActivity().onBackPressed();
        getViewManager().replaceFragment(getActivity(), 12);
        getViewManager().removeFromBackStack(3);
        getViewManager().removeFromBackStack(9);
        getViewManager().removeFromBackStack(16);
        getViewManager().removeFromBackStack(15);
    }

    private void setPauseLabel() {
        startMenuButton.setText(getString(R.string.button_pause));
    }

    private void setStartLabel() {
        startMenuButton.setText(getString(R.string.button_start));
    }

    /**
     * The label doubles as the run state: Start means idle or paused, and Pause means running.
     * getStartState and several handlers depend on this.
     */
    private boolean isStartLabel() {
        return startMenuButton.getText().toString().equals(getString(R.string.button_start));
    }

    private GeneralClient getClient() {
        return GeneralClient.getInstance();
    }

    /**
     * Resumes graphing after a rest and starts the cycle thread if it has not been started. Unlike
     * startSession, it leaves the label and the flicker and reminder flags alone.
     */
    private void startRest() {
        logDebug("startRest()");
        setButtonsEnabled(false, resultsButton, movieMenuButton, manualMenuButton);
        if (threadNotStarted == 1) {
            cycleThread.start();
            threadNotStarted = 0;
        }
        if (cycleRunnable != null) {
            cycleRunnable.resume();
        }
        restState = 1;
    }

    /**
     * Stops graphing at the start of a rest while the tick timer keeps moving the status bar.
     */
    private void pauseRest() {
        logDebug("pauseRest()");
        if (cycleRunnable != null) {
            cycleRunnable.pause();
        }
        setButtonsEnabled(false, resultsButton, movieMenuButton, manualMenuButton);
    }

    /**
     * Grades the sample just stored at levelHistory[pointIndex]. A value at or above gainScaleY *
     * gainStep is a hit; the first hit unlocks media, enables the movie button and opens navigator
     * entry 15. A miss shows the warning once after a hit. After unlock, a miss is judged by
     * trend.
     */
    private void processTick() {
        ++tickCount;
        accumulatedScore += levelHistory.get(pointIndex);
        if (levelHistory.get(pointIndex) >= AppState.gainScaleY * AppState.gainStep) {
            if (!AppState.mediaUnlocked) {
                AppState.mediaUnlocked = true;
                setButtonsEnabled(true, movieButton);
                AppState.mediaStage = 1;
                AppState.workState = 1;
                AppState.menuLocked = false;
                logDebug("TypeSession.WORK_SHOW_MEDIA");
                getClient().setMode(MediaMode.WORK_SHOW_MEDIA);
                getViewManager().addFragment(getActivity(), 15);
            }
            ++successCount;
            lastSuccess = true;
            worseFlag = 1;
        } else {
            if (worseFlag == 1) {
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.worse_text, Toast.LENGTH_SHORT);
                View view = toast.getView();
                LinearLayout layout = (LinearLayout) view;
                TextView textView = (TextView) layout.getChildAt(0);
                textView.setTextSize(35);
                textView.setTextColor(Color.RED);
                toast.show();
                long nowMillis = SystemClock.elapsedRealtime();
                // The toast shows on each first miss, but the sound is limited to once per 3 s of
                // elapsedRealtime.
                if (nowMillis - lastWarningMillis >= 3000) {
                    soundPlayer.playResource(R.raw.worse);
                    lastWarningMillis = nowMillis;
                }
                worseFlag = 0;
            }
            ++failCount;
            // pointIndex must be at least 4 so that indices pointIndex - 3 through pointIndex
            // exist in levelHistory.
            if (pointIndex >= 4 && AppState.mediaUnlocked) {
                // Sum the directions of the last three steps; a falling trend counts as a miss
                boolean falling = true;
                int dir = 0;
                if (levelHistory.get(pointIndex - 3) > levelHistory.get(pointIndex - 2)) {
                    dir += -1;
                } else if (levelHistory.get(pointIndex - 3) < levelHistory.get(pointIndex - 2)) {
                    dir += 1;
                }
                if (levelHistory.get(pointIndex - 2) > levelHistory.get(pointIndex - 1)) {
                    dir += -1;
                } else if (levelHistory.get(pointIndex - 2) < levelHistory.get(pointIndex - 1)) {
                    dir += 1;
                }
                if (levelHistory.get(pointIndex - 1) > levelHistory.get(pointIndex)) {
                    dir += -1;
                } else if (levelHistory.get(pointIndex - 1) < levelHistory.get(pointIndex)) {
                    dir += 1;
                }
                // Example: 10, 12, 11, 9 gives +1, -1, -1 = -1, so falling. A flat or mixed trend
                // summing to 0 or more counts as a success and adds 1 to accumulatedScore.
                falling = dir < 0;
                if (falling) {
                    lastSuccess = false;
                } else {
                    lastSuccess = true;
                    ++accumulatedScore;
                }
            }
        }

        // Before media is unlocked, the intensity is not changed by sampling.
        if (AppState.mediaUnlocked) {
            updateVolume(lastSuccess);
        }
        // Every 40 s the target adapts. successCount * 100 / 120 >= 90 needs at least 108 hits to
        // raise gainScaleY, up to 9 and maxLevel. Otherwise at least 60 misses lower it, down to 3
        // and minLevel. elapsedMs / 1000 stays at 40 for eight 125 ms samples, but the counters
        // are zeroed on the first of them, so the target moves at most once per boundary.
        if ((elapsedMs / 1000) % 40 == 0 && elapsedMs / 1000 != 0) {
            if ((successCount * 100) / 120 >= 90) {
                if (AppState.gainScaleY != 9.0f && AppState.gainScaleY < maxLevel) {
                    ++AppState.gainScaleY;
                }
            } else if ((failCount * 100) / 120 >= 50 && AppState.gainScaleY != 3.0f && AppState.gainScaleY > minLevel) {
                --AppState.gainScaleY;
            }
            failCount = 0;
            successCount = 0;
        }
        logDebug("Time " + (elapsedMs / 1000) % 40);
        if ((elapsedMs / 1000) % 40 == 0) {
            logDebug("TIME => " + elapsedMs);
            if (elapsedMs / 1000 != 0 && tickCount > 100) {
            }
        }
        // Each graded sample broadcasts half the remaining seconds to the player screen.
        getActivity().sendBroadcast(new Intent("com.sxtrainer.sxtrainer.player.time").putExtra("time", (totalTime - (elapsedMs / 1000)) / 2));
    }

    /**
     * Mean of the cycle's samples, converted back to the raw scale by dividing by gainLimit / 2.
     * For example, samples 20 and 30 with gainLimit 10 give 50 / 2 = 25, then 25 / 5 = 5. With no
     * samples it returns 0 and clears nothing.
     */
    private int averagePressure() {
        int total = 0;
        int count = 0;
        int average = 0;
        for (int i = 0; i < cyclePressures.size(); ++i) {
            total += cyclePressures.get(i);
            ++count;
        }
        if (count != 0) {
            average = total / count / (AppState.gainLimit / 2);
            cyclePressures.clear();
        }
        return average;
    }

    private int computeMediumPressure() {
        // Percentage of samples that were forced to zero volume; 30 of 120 gives 25. Both counters
        // reset on every read; with no hit or no sample the cycle's share is 0.
        int result = 0;
        if (mediumPressureCount != 0 && pressureSamples != 0) {
            logDebug("(mediumPressure * 100) / Util.graphResolution " + ((mediumPressureCount * 100) / pressureSamples));
            result = (mediumPressureCount * 100) / pressureSamples;
        }
        mediumPressureCount = 0;
        pressureSamples = 0;
        return result;
    }

    /**
     * 1 means the Start label with progress 0 (not begun); 2 means the Start label with progress
     * above 0 (paused mid-session); 3 means the Pause label (running).
     */
    private int getStartState() {
        return (!isStartLabel() || timeProgress.getProgress() > 0) ? (isStartLabel() && timeProgress.getProgress() > 0) ? 2 : 3 : 1;
    }

    /**
     * Runs on the Timer's thread, so the hide is posted to the UI thread. An exception, for
     * example when getActivity is null after detach, is caught and printed.
     */
    private TimerTask createHideTask() {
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
     * Starts the current cycle thread once, using the threadNotStarted guard, and resumes it. It
     * shows Pause and clears keepRunning, which ends the flicker loop. Setting sessionStarted ends
     * the reminder thread's loop.
     */
    private void startSession() {
        logDebug("pressStart");
        if (restMode == 1) {
            logDebug("restStopService == 1");
            restMode = 0;
        }
        setButtonsEnabled(false, resultsButton, movieMenuButton, manualMenuButton);
        logDebug("testThread.  = " + cycleThread.getState());
        if (threadNotStarted == 1) {
            cycleThread.start();
            threadNotStarted = 0;
        }
        if (cycleRunnable != null) {
            cycleRunnable.resume();
        }
        setPauseLabel();
        restState = 1;
        keepRunning = false;
        sessionStarted = true;
    }

    /**
     * Called from the tick at the end of a cycle's strain period. Graphing pauses at once and the
     * rest sound plays. After 500 ms the cycle is saved and the rest toast shows, volume goes to 0
     * and broadcasting resumes. After 20 s, if still running, the strain cue plays and
     * broadcasting stops. Two seconds later, volume 1 and startRest resume graphing.
     */
    public void restDetails() {
        logDebug("restDetails");
        pauseRest();
        setPauseLabel();
        soundPlayer.playResource(R.raw.rest);
        restHandler.postDelayed(new Runnable() {
            public void run() {
                logDebug("TAKE A BREAK");
                // The same read-save-read sequence as the cycle end, so each rest stores the cycle
                // just finished under the next cycle number.
                currentCycle = sessionRecordDao.getMaxCycleNumber(userId, seriesId, 2);
                saveCycleRecord();
                currentCycle = sessionRecordDao.getMaxCycleNumber(userId, seriesId, 2);
                cycleText.setText(getString(R.string.session_bars_session_txt) + " " + seriesId);
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.rest_text, Toast.LENGTH_SHORT);
                LinearLayout layout = (LinearLayout) toast.getView();
                setButtonsEnabled(true, movieButton);
                TextView textView = (TextView) layout.getChildAt(0);
                textView.setTextSize(35);
                textView.setTextColor(Color.GREEN);
                toast.show();
                volumeFraction = 0.0f;
                getClient().setIntensity(volumeFraction);
                restStartMillis = System.currentTimeMillis();
                broadcastRunnable.resume();
                restMode = 1;
                restStartMillis = System.currentTimeMillis();
            }
        }, 500L);
        strainHandler.postDelayed(new Runnable() {
            public void run() {
                // If the user paused during the rest (Start label showing), the strain and
                // recovery steps are skipped. Graphing then resumes only through the start button.
                if (!isStartLabel()) {
                    soundPlayer.playResource(R.raw.strain);
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.strain_text, Toast.LENGTH_SHORT);
                    if (AppState.mediaUnlocked) {
                        setButtonsEnabled(true, movieButton);
                    } else {
                        setButtonsEnabled(false, movieButton);
                    }
                    LinearLayout layout = (LinearLayout) toast.getView();
                    TextView textView = (TextView) layout.getChildAt(0);
                    textView.setTextSize(35);
                    textView.setTextColor(Color.RED);
                    toast.show();
                    broadcastRunnable.pause();
                    recoveryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            volumeFraction = 1.0f;
                            logDebug("restDetails run 2000 set from here" + volumeFraction);
                            restMode = 0;
                            getClient().setIntensity(volumeFraction);
                            startRest();
                            Intent intent = new Intent("com.sxtrainer.sxtrainer.mediaview.resthide");
                            getActivity().sendBroadcast(intent);
                        }
                    }, 2000L);
                }
            }
        }, 20000L);
    }

    /**
     * A rest starts only when rests remain and timeElapsed is exactly cycleLength * 2000. For
     * example, cycleLength 3 gives 6000 ms, which is 48 samples of 125 ms.
     */
    public void checkRestInterval(int timeElapsed, int restsLeft) {
        if (restsLeft > 0 && timeElapsed == cycleLength * 2000) {
            restDetails();
            restElapsed = 0;
            timeIndex--;
        }
    }

    /**
     * Pause is followed by stop. soundPaused records this, so the tick and flicker paths call
     * resume once the connection is back.
     */
    public void pauseSound() {
        if (soundPlayer != null) {
            soundPlayer.pause();
            soundPlayer.stop();
            soundPaused = true;
        }
    }

    /**
     * The player reference is kept after release; later calls still go to the same object.
     */
    public void releaseSound() {
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.release();
        }
    }

    /**
     * At most one flicker thread exists, tracked by flickerThread. While keepRunning is true,
     * every 400 ms it swaps the start-button text between red and black and plays the down or up
     * sound. While the client is disconnected it pauses the sound and skips the toggle.
     */
    public void startButtonFlicker() {
        logDebug("threadButtonFlicker == null" + (flickerThread == null));
        if (flickerThread == null) {
            flickerThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (keepRunning) {
                            if (!getClient().isConnected()) {
                                if (!soundPaused) {
                                    pauseSound();
                                }
                                continue;
                            }
                            if (soundPaused) {
                                if (soundPlayer != null) {
                                    soundPlayer.resume();
                                }
                                soundPaused = false;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (flickerState) {
                                        soundPlayer.playDirection(R.raw.down);
                                        startMenuButton.setTextColor(Color.RED);
                                    } else {
                                        soundPlayer.playDirection(R.raw.up);
                                        startMenuButton.setTextColor(Color.BLACK);
                                    }
                                    flickerState = !flickerState;
                                }
                            });
                            // An interrupt during this sleep lands in the catch; onStop and
                            // onDestroy clear flickerThread themselves after interrupting it.
                            TimeUnit.MILLISECONDS.sleep(400L);
                        }
                        // The loop has ended, so the next startButtonFlicker makes a new thread.
                        flickerThread = null;
                        Thread.sleep(400L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            flickerThread.start();
        }
    }

    /**
     * Each call starts a new thread that shows the press-start toast every 6 s until
     * sessionStarted becomes true.
     */
    public void pressStartAttention() {
        logDebug("pressStartAttention()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!sessionStarted) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.press_start_button_txt, Toast.LENGTH_SHORT).show();
                            }
                        });
                        TimeUnit.MILLISECONDS.sleep(6000L);
                    }
                    Thread.sleep(6000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Keeps the screen on, shows the left menu, and reads the user and the series for that user.
     * It derives cycle counts, session length and sample limits from the client and the stored
     * cycles, then sets the AppState screen, mode and target values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            leftMenuLayout = getActivity().findViewById(R.id.main_app_left_menu_layout);
            leftMenuLayout.setVisibility(View.VISIBLE);
        }
        // The 70 ms interval sets how often the client is read. The huge duration means onFinish
        // is never reached in practice.
        sessionCountdown = new TickTimer(Long.MAX_VALUE, 70L);
        limitConfig = new GainSettings(getActivity().getApplicationContext());
        prefs = new AppSettings(getActivity().getApplicationContext());
        sessionRecordDao = new CycleDao(getActivity().getApplicationContext());
        seriesDao = new SessionDao(getActivity().getApplicationContext());
        userId = prefs.readInt("cur_user");
        if (userId == 1) {
            seriesId = prefs.readInt("cur_series_one");
        } else {
            seriesId = prefs.readInt("cur_series_two");
        }
        currentCycle = sessionRecordDao.getMaxCycleNumber(userId, seriesId, 2);
        cycleCount = getClient().getFilmCycleCount(seriesId);
        cycleLength = getClient().getDuration(seriesId);
        // Only the cycles not yet stored are counted. For example, duration 3, cycleCount 5 and
        // currentCycle 2 give 3 * 3 * 2 = 18.
        totalTime = getClient().getDuration(seriesId) * (cycleCount - currentCycle) * 2;
        maxSamples = AppState.minutesToSeconds(getClient().getDuration(seriesId), cycleCount - currentCycle) + 2;
        // One rest between consecutive cycles; for example, 5 cycles give 4 rests.
        timeIndex = cycleCount - 1;
        audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        soundPlayer = new SoundPlayer(getContext());
        soundPlayer.loadDirectionSounds();
        pressureLog = new ArrayList<>();
        valueLog = new ArrayList<>();
        levelHistory = new ArrayList<>();
        logDebug("TypeSession.WORK_SHOW_MEDIA");
        getClient().setMode(MediaMode.WORK_SHOW_MEDIA);
        AppState.currentScreen = 8;
        AppState.mediaMode = 1;
        AppState.sessionState = 2;
        AppState.graphResolution = prefs.readInt("graph_resolution") - 1;
        // The starting target level is the preference minus one, clamped to the range 3 to 9. For
        // example, a preference of 12 gives 11, which becomes 9.
        AppState.gainScaleY = AppState.graphResolution;
        if (AppState.gainScaleY < 3.0f) {
            AppState.gainScaleY = 3.0f;
        } else if (AppState.gainScaleY > 9.0f) {
            AppState.gainScaleY = 9.0f;
        } else if (AppState.gainScaleY == 0.0f) {
            AppState.gainScaleY = 4.0f;
        }
        // For example, a start of 4 lets the adaptation move between 3 and 5.
        maxLevel = (int) AppState.gainScaleY + 1;
        minLevel = (int) AppState.gainScaleY - 1;
        AppState.isAutoEnd = false;
        AppState.isOneServiceEnd = true;
        AppState.isSeriesEnd = false;
    }

    /**
     * Inflates the view and takes the session views from it. The left-menu buttons come from the
     * activity. The order matters: initGraphSettings sets gainLimit before initGraph uses it for
     * maxY and before gainStep is derived.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_session, container, false);
        statusBlock = (FrameLayout) view.findViewById(R.id.statusBlockTestBollards);
        statusLine = (LinearLayout) view.findViewById(R.id.statusLine);
        cycleText = (TextView) view.findViewById(R.id.currentCycleTextView);
        timeProgress = (ProgressBar) view.findViewById(R.id.status_time_line);
        graphContainer = (LinearLayout) view.findViewById(R.id.graphContainer);
        graphBgContainer = (LinearLayout) view.findViewById(R.id.graphBg);
        movieButton = (Button) view.findViewById(R.id.goToMovieButton);
        volumeSeekBar = (VerticalSeekBar) view.findViewById(R.id.volumeSeekBar);
        touchView = view.findViewById(R.id.touchView);
        resultsButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);
        manualMenuButton = (Button) getActivity().findViewById(R.id.left_menu_manual_button);
        startMenuButton = (Button) getActivity().findViewById(R.id.left_menu_start_button);
        movieMenuButton = (Button) getActivity().findViewById(R.id.left_menu_movie_button);
        stopButton = (Button) getActivity().findViewById(R.id.left_menu_stop_button);
        exitButton = (Button) getActivity().findViewById(R.id.left_menu_exit_button);
        initGraphSettings();
        initGraph();
        setupButtonListeners();
        initVolumeControl();
        // This must follow initGraphSettings, which sets gainLimit. The graph height is split into
        // ten equal steps. Example: gainLimit 10 gives maxY 10 * 5 = 50 and gainStep 5, so
        // gainScaleY 4 puts the target at 20.
        AppState.gainStep = AppState.gainLimit * (AppState.gainLimit / 2) / 10;
        // The layout listener fires after measurement, sets scaleFactor and starts the threads.
        statusBlock.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setButtonsEnabled(false, resultsButton);
        setButtonsEnabled(true, startMenuButton, stopButton, resultsButton, movieMenuButton);
        if (getActivity() instanceof ActivityCallback) {
            sessionHost = (ActivityCallback) getActivity();
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sessionHost != null)
                    sessionHost.hideSystemUi();
            }
        });
        sessionHost.setRedLineVisible(false);
        // Progress is measured in ms so it can be set directly from elapsedMs.
        timeProgress.setMax(totalTime * 1000);
        return view;
    }

    /**
     * Runs once per view. It needs the measured height of the status block, then removes itself
     * and starts the threads. For example, a 400 px block with gainLimit 10 gives 400 / 50 = 8 px
     * per unit.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            scaleFactor = (float) statusBlock.getHeight() / (AppState.gainLimit * (AppState.gainLimit / 2));
            ViewTreeObserver obs = statusLine.getViewTreeObserver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeOnGlobalLayoutListener(this);
            } else {
                obs.removeGlobalOnLayoutListener(this);
            }
            startThreads();
        }
    };

    /**
     * Cancels every pending rest step and interrupts the flicker, cycle and broadcaster threads so
     * none of them runs against a destroyed fragment. It resets the static thread flag and the
     * AppState media counters.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("onDestroy");
        threadNotStarted = 1;
        AppState.mediaCounter = 0;
        AppState.mediaStage = 0;
        AppState.sessionState = 0;
        logDebug("onDestroy threadButtonFlicker != null" + (flickerThread != null));
        if (flickerThread != null) {
            flickerThread.interrupt();
            flickerThread = null;
        }
        releaseSound();
        if (strainHandler != null) {
            strainHandler.removeCallbacksAndMessages(null);
        }
        if (recoveryHandler != null) {
            recoveryHandler.removeCallbacksAndMessages(null);
        }
        if (restHandler != null) {
            restHandler.removeCallbacksAndMessages(null);
        }
        // The cycle and broadcaster threads may wait paused; the interrupt ends them.
        if (cycleThread != null) {
            cycleThread.interrupt();
        }
        if (timeThread != null) {
            timeThread.interrupt();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logDebug("onDetach");
    }

    /**
     * Puts the session in the paused Start state, unregisters the receiver registered in onResume,
     * and cancels the tick timer. It stops the flicker loop with keepRunning false and ends the
     * reminder loop with sessionStarted true, then pauses the sound.
     */
    @Override
    public void onPause() {
        super.onPause();
        logDebug("onPause");
        setButtonsEnabled(false, movieButton);
        pauseSession();
        setStartLabel();
        AppState.sessionCounter = 0;
        getActivity().unregisterReceiver(timeReceiver);
        resetStartTextColor();
        if (cycleRunnable != null) {
            cycleRunnable.pause();
        }
        if (sessionCountdown != null) {
            sessionCountdown.cancel();
        }
        keepRunning = false;
        sessionStarted = true;
        pauseSound();
    }

    /**
     * Registers the time-change receiver that onPause unregisters. If every cycle is already
     * stored, the series is closed at once. Otherwise the session waits paused with the tick timer
     * running, and the client history is reset first.
     */
    @Override
    public void onResume() {
        super.onResume();
        logDebug("onResume");
        lastWarningMillis = 0;
        getActivity().registerReceiver(timeReceiver, timeChangeFilter);
        if (currentCycle >= cycleCount) {
            pauseSession();
            resetSession();
            finishSession();
        } else {
            pauseSession();
            setStartLabel();
            setButtonsEnabled(false, movieButton);
            logDebug("onResume if else");
            getClient().resetHistory();
            if (sessionCountdown != null) {
                sessionCountdown.start();
            }
        }
        if (!isStartLabel()) {
            if (cycleRunnable != null) {
                cycleRunnable.resume();
            } else {
                cycleRunnable = new CycleRunnable();
                cycleThread = new Thread(cycleRunnable);
            }
        }
        logDebug("isStartTest()" + getStartState());
        // State 1 (nothing recorded yet) starts the flicker and allows the reminder. State 2
        // (progress already recorded) keeps both off.
        if (getStartState() == 1) {
            keepRunning = true;
            startButtonFlicker();
            sessionStarted = false;
        }
        if (getStartState() == 2) {
            keepRunning = false;
            sessionStarted = true;
        }
        if (soundPlayer != null) {
            soundPlayer.resume();
        }
    }

    @Override
    public void onStart() {
        logDebug("onStart");

        super.onStart();
        cycleText.setText(getString(R.string.session_bars_session_txt) + " " + seriesId);
    }

    /**
     * Stops the flicker thread and clears the reference, so the next startButtonFlicker creates a
     * new thread.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppState.sessionCounter = 0;
        logDebug("onStop");
        if (flickerThread != null) {
            flickerThread.interrupt();
            flickerThread = null;
        }
    }

    /**
     * Each time-change broadcast lengthens the session by one duration. For example, duration 3
     * moves totalTime from 18 to 21. It also raises maxSamples, adds a rest, rescales the progress
     * bar, and re-sends the remaining time if elapsedMs has moved since the last send.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            maxSamples += getClient().getDuration(seriesId) * cycleCount * 2;
            logDebug("currentTimeTest do" + totalTime);
            totalTime = totalTime + getClient().getDuration(seriesId);
            timeIndex++;
            logDebug("currentTimeTest " + totalTime);
            timeProgress.setMax(totalTime * 1000);
            if (lastBroadcastTime < elapsedMs) {
                getActivity().sendBroadcast(new Intent("com.sxtrainer.sxtrainer.player.time").putExtra("time", (totalTime - (elapsedMs / 1000)) / 2));
                lastBroadcastTime = elapsedMs;
            }
        }
    };
    /**
     * Consecutive failed reads in the tick; any good read sets it back to 0.
     */
    private int bluetoothErrorCount;
    private boolean soundPaused = false;
    private final IntentFilter timeChangeFilter = new IntentFilter("com.sxtrainer.sxtrainer.change.time");
    private boolean flickerState = false;
    /**
     * Start toggles: with the Pause label it pauses, otherwise it needs a connected client and
     * then starts and plays the strain cue. Stop and exit pause first and ask for confirmation.
     * Movie and manual pause and open their screens.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.left_menu_start_button:
                    if (!isStartLabel()) {
                        pauseSession();
                        keepRunning = false;
                        sessionStarted = true;
                        setButtonsEnabled(false, movieButton);
                        break;
                    }
                    // When the client is not connected, the session is not started; a toast tells
                    // the user instead.
                    if (!getClient().isConnected()) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.snorDisconnect), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    startSession();
                    soundPlayer.playResource(R.raw.strain);
                    resetStartTextColor();
                    if (AppState.mediaUnlocked) {
                        setButtonsEnabled(true, movieButton);
                    }
                    break;
                case R.id.left_menu_stop_button:
                    resetStartTextColor();
                    setStartLabel();
                    soundPlayer.pause();
                    keepRunning = false;
                    sessionStarted = true;
                    currentCycle = sessionRecordDao.getMaxCycleNumber(userId, seriesId, 2);
                    if (cycleRunnable != null) {
                        cycleRunnable.pause();
                    }
                    pauseSession();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.exit_dialog_session_txt));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.exit_dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming clears the pending rest steps so none of them runs after
                            // the series is closed.
                            strainHandler.removeCallbacksAndMessages(null);
                            recoveryHandler.removeCallbacksAndMessages(null);
                            restHandler.removeCallbacksAndMessages(null);
                            exitState = 0;
                            exitDialog.cancel();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (sessionHost != null)
                                        sessionHost.hideSystemUi();
                                }
                            });
                            // With at least 40 s recorded, the series is completed with filler
                            // records for every number not yet stored: rest records with type 1
                            // and cycle records with type 2, both with -2 and -3 as values.
                            // Shorter sessions are closed without writing records here.
                            if (elapsedMs / 1000 >= 40) {
                                AppState.sessionCounter = 0;
                                int restNumber = sessionRecordDao.getMaxCycleNumber(userId, seriesId, 1) + 1;
                                while (restNumber <= getClient().getBarCycleCount(seriesId)) {
                                    TrainingTimings record = new TrainingTimings();
                                    record.setCycleKey(seriesDao.getSession(userId, seriesId).getCycleKey());
                                    record.setType(1);
                                    record.setAveragePressure(-2);
                                    record.setEfficiency(-3);
                                    record.setCycleNumber(restNumber);
                                    record.setSessionNumber(seriesId);
                                    sessionRecordDao.insertCycle(record);
                                    restNumber++;
                                }
                                currentCycle = sessionRecordDao.getMaxCycleNumber(userId, seriesId, 2);
                                for (int cycle = currentCycle + 1; cycle <= cycleCount; cycle++) {
                                    TrainingTimings trainingTimings = new TrainingTimings();
                                    trainingTimings.setCycleKey(seriesDao.getSession(userId, seriesId).getCycleKey());
                                    trainingTimings.setType(2);
                                    trainingTimings.setAveragePressure(-2);
                                    trainingTimings.setEfficiency(-3);
                                    trainingTimings.setCycleNumber(cycle);
                                    trainingTimings.setSessionNumber(seriesId);
                                    sessionRecordDao.insertCycle(trainingTimings);
                                }
                                resetSession();
                                finishSession();
                            } else {
                                AppState.sessionCounter = 0;
                                Toast.makeText(getActivity(), R.string.less_that_one_minute, Toast.LENGTH_LONG).show();
                                resetSession();
                                finishSession();
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pauseSession();
                            setStartLabel();
                            keepRunning = true;
                            startButtonFlicker();
                            pressStartAttention();
                            soundPlayer.resume();
                            exitDialog.cancel();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (sessionHost != null)
                                        sessionHost.hideSystemUi();
                                }
                            });
                            // After setStartLabel, the state is 1 or 2. Only with nothing recorded
                            // does the reminder loop get sessionStarted false again.
                            if (getStartState() == 1) {
                                keepRunning = true;
                                sessionStarted = false;
                                startButtonFlicker();
                                pressStartAttention();
                            }
                        }
                    });
                    exitDialog = builder.create();
                    exitDialog.show();
                    break;

                case R.id.left_menu_movie_button:
                    // The shown flags mark which screen is open, so a second press does not open
                    // the same screen again. The session is paused before navigator entry 10 is
                    // opened on the back stack.
                    if (!AppState.movieShown) {
                        AppState.manualShown = false;
                        AppState.resultsShown = false;
                        AppState.movieShown = true;
                        resetStartTextColor();
                        pauseSession();
                        getViewManager().replaceFragmentAddToBackStack(getActivity(), 10);
                    }

                    break;
                case R.id.left_menu_manual_button:
                    // Same pattern as the movie button, for navigator entry 8.
                    if (!AppState.manualShown) {
                        AppState.manualShown = true;
                        AppState.resultsShown = false;
                        AppState.movieShown = false;
                        resetStartTextColor();
                        pauseSession();
                        getViewManager().replaceFragmentAddToBackStack(getActivity(), 8);
                    }

                    break;
                // Pauses the session and asks before leaving.
                case R.id.left_menu_exit_button:
                    keepRunning = false;
                    sessionStarted = true;
                    resetStartTextColor();
                    setStartLabel();
                    soundPlayer.pause();
                    if (cycleRunnable != null) {
                        cycleRunnable.pause();
                    }
                    pauseSession();
                    AlertDialog.Builder exitBuilder = new AlertDialog.Builder(getActivity());
                    exitBuilder.setTitle(getString(R.string.dialog_exit));
                    exitBuilder.setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_button_exit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Leaving disables media on the client and releases the sound.
                                    // It then uses the host's exitToSplash when a host exists and
                                    // finishes the activity otherwise.
                                    getClient().setMediaEnabled(false);
                                    releaseSound();
                                    if (sessionHost != null) {
                                        sessionHost.exitToSplash();
                                    } else {
                                        getActivity().finish();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining returns to the paused Start state with the
                                    // flicker, the reminder and the sound running again.
                                    pauseSession();
                                    setStartLabel();
                                    keepRunning = true;
                                    startButtonFlicker();
                                    pressStartAttention();
                                    soundPlayer.resume();
                                    exitDialog.cancel();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sessionHost != null)
                                                sessionHost.hideSystemUi();
                                        }
                                    });
                                    if (getStartState() == 1) {
                                        keepRunning = true;
                                        sessionStarted = false;
                                        startButtonFlicker();
                                        pressStartAttention();
                                    }
                                }
                            });
                    exitDialog = exitBuilder.create();
                    exitDialog.show();
                    break;

                default:
                    break;
            }
        }
    };
}
