/*
 * Serves as the one shared session object. It inherits PlaybackState's locked snapshot and adds
 * per-series cycle and duration tables, strength settings and end-of-series checks. The two end
 * checks read the current user and series from AppSettings, ask CycleDao for the highest stored
 * cycle of one of two kinds and compare it with the matching table entry. pushHistory and
 * popHistory use the two-slot history array held by PlaybackState as a short buffer, tracked by
 * historyIndex and historyValid; resetHistory clears all three.
 */
package com.sx.sxtrainer.session;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.database.dao.CycleDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-series tables are indexed by series - 1, so series must be 1..20. For example, series 4
 * maps to barCycleCounts 4, filmCycleCounts 5 and duration 30.
 */
public class GeneralClient extends PlaybackState {

    /**
     * Static, so the media and firmware flags are shared across every GeneralClient object rather
     * than held per instance.
     */
    private static boolean mediaEnabled = true;
    private static boolean firmwareUpdating = false;
    /**
     * The three tables are static but filled by the constructor, and each construction appends 20
     * more entries. Indices 0..19 mean series 1..20 only while the Holder instance is the one
     * object built.
     */
    private static List<Integer> barCycleCounts = new ArrayList<>(); //bars
    private static List<Integer> filmCycleCounts = new ArrayList<>(); //films
    private static List<Integer> durations = new ArrayList<>();
    private boolean ready = false;
    /**
     * Position for the next push: 0..2 after pushes, and 0 or below after pops. popHistory can
     * drive it down to -8.
     */
    private int historyIndex = 0;
    /**
     * False until the first popHistory and again after resetHistory. While it is false, every push
     * overwrites slot 0.
     */
    private boolean historyValid = false;
    private AppSettings preferences;
    private CycleDao cycleTracker;
    /**
     * currentUser through currentSeries are overwritten by each end check and keep only the last
     * call's values.
     */
    private int currentUser;
    private int currentCycle;
    private int cycleTotal;
    private int currentSeries;

    // Lazily created singleton instance
    private static class Holder {
        /**
         * Built once when Holder is first loaded, which the first getInstance call triggers, so
         * the tables fill on first use.
         */
        private static final GeneralClient instance = new GeneralClient();
    }

    private void logMessage(String msg) {
        Log.i("Esfer0", getClass().getSimpleName() + " " + msg);
    }

    GeneralClient() {
        Log.i("ERT","GeneralClient " + filmCycleCounts.size());
        initBarCycleCounts();
        initFilmCycleCounts();
        initDurations();
    }

    public static synchronized GeneralClient getInstance() {
        return Holder.instance;
    }

    private void initBarCycleCounts() {
        barCycleCounts.add(3);
        barCycleCounts.add(4);
        barCycleCounts.add(4);
        barCycleCounts.add(4);
        barCycleCounts.add(5);
        barCycleCounts.add(5);
        barCycleCounts.add(5);
        barCycleCounts.add(5);
        barCycleCounts.add(6);
        barCycleCounts.add(6);
        barCycleCounts.add(6);
        barCycleCounts.add(6);
        barCycleCounts.add(7);
        barCycleCounts.add(7);
        barCycleCounts.add(7);
        barCycleCounts.add(7);
        barCycleCounts.add(8);
        barCycleCounts.add(8);
        barCycleCounts.add(8);
        barCycleCounts.add(8);
    }

    private void initFilmCycleCounts() {
        filmCycleCounts.add(4);
        filmCycleCounts.add(5);
        filmCycleCounts.add(6);
        filmCycleCounts.add(5);
        filmCycleCounts.add(5);
        filmCycleCounts.add(5);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
        filmCycleCounts.add(6);
    }

    private void initDurations() {
        durations.add(20);
        durations.add(20);
        durations.add(20);
        durations.add(30);
        durations.add(30);
        durations.add(30);
        durations.add(30);
        durations.add(30);
        durations.add(30);
        durations.add(30);
        durations.add(40);
        durations.add(40);
        durations.add(40);
        durations.add(40);
        durations.add(40);
        durations.add(40);
        durations.add(40);
        durations.add(40);
        durations.add(40);
        durations.add(40);

    }

    /**
     * Step 1 reads the first stored strength; any other step reads the second. Each call builds a
     * new AppSettings from the application context.
     */
    public int loadStrength(Activity activity, int step) {
        preferences = new AppSettings(activity.getApplicationContext());
        int savedStrength;
        if (step == 1)
            savedStrength = preferences.readInt("strengthening_one");
        else
            savedStrength = preferences.readInt("strengthening_two");
        return savedStrength;
    }

    /**
     * Ignores -1. With historyValid set and both slots full (index 2), slot 1 moves to slot 0 and
     * the value goes into slot 1, so the two newest stay, newest last: [a, b] plus c gives [b, c].
     * While historyValid is false or the index is negative, the index restarts at 0, so the value
     * overwrites slot 0 and the index becomes 1.
     */
    public void pushHistory(int value) {
        if (value != -1) {
            int[] history = getHistory();
            if (historyValid && historyIndex >= 0) {
                if (historyIndex >= 2){
                    System.arraycopy(history, 1, history, 0, 1);
                    historyIndex = 1;
                }
            } else {
                historyIndex = 0;
            }
            if (historyIndex >= 2) {
                System.arraycopy(history, 1, history, 0, 1);
                historyIndex = 1;
            }
            else {
                history[historyIndex] = value;
                historyIndex++;
            }
            // The array is the shared one from getHistory, so the writes are already visible; this
            // stores the same reference again.
            setHistory(history);
        }
    }

    /**
     * A strength outside 1..3 throws IllegalArgumentException before any preference is written.
     * Step 1 writes the first key and any other step the second.
     */
    public void saveStrength(int strength, int step, Activity activity) {
        if (strength < 1 || strength > 3)
            throw new IllegalArgumentException();
        preferences = new AppSettings(activity.getApplicationContext());
        if (step == 1) {
            preferences.writeInt("strengthening_one", strength);
        }
        else {
            preferences.writeInt("strengthening_two", strength);
        }
    }

    /**
     * User 1 reads the first stored series and any other user the second. A series outside 1..20
     * makes the table lookup throw IndexOutOfBoundsException.
     */
    public boolean isSessionMoviesEnd(FragmentActivity activity) {
        preferences = new AppSettings(activity.getApplicationContext());
        cycleTracker = new CycleDao(activity.getApplicationContext());
        currentUser = preferences.readInt("cur_user");
        if (currentUser == 1)
            currentSeries = preferences.readInt("cur_series_one");
        else
            currentSeries = preferences.readInt("cur_series_two");

        // The next cycle counts against the limit. For example, max 5 + 1 = 6 reaches
        // filmCycleCounts 6 for series 3.
        currentCycle = (cycleTracker.getMaxCycleNumber(currentUser, currentSeries, 2) + 1);
        cycleTotal = getFilmCycleCount(currentSeries);
        logMessage("isSessionMoviesEnd tempCycle " + currentCycle);
        logMessage("isSessionMoviesEnd numberCycle " + cycleTotal);
        return currentCycle >= cycleTotal;
    }

    /**
     * Passes 1 as the last getMaxCycleNumber argument where the movies check passes 2, and
     * compares the result with barCycleCounts.
     */
    public boolean isSessionBarsEnd(FragmentActivity activity) {
        preferences = new AppSettings(activity.getApplicationContext());
        cycleTracker = new CycleDao(activity.getApplicationContext());
        currentUser = preferences.readInt("cur_user");
        if (currentUser == 1)
            currentSeries = preferences.readInt("cur_series_one");
        else
            currentSeries = preferences.readInt("cur_series_two");

        // Unlike the movies check, there is no + 1 here. For example, max 4 reaches barCycleCounts
        // 4 for series 3.
        currentCycle = cycleTracker.getMaxCycleNumber(currentUser, currentSeries, 1);
        cycleTotal = getBarCycleCount(currentSeries);
        logMessage("sSessionBarsEnd tempCycle " + currentCycle);
        logMessage("sSessionBarsEnd numberCycle " + cycleTotal);
        return currentCycle >= cycleTotal;
    }

    @Override
    public void resetHistory() {
        super.resetHistory();
        historyIndex = 0;
        historyValid = false;
    }

    public void setMediaEnabled(boolean isEnabled) {
        mediaEnabled = isEnabled;
    }

    public void setFirmwareUpdating(boolean updating) {
        firmwareUpdating = updating;
    }

    public boolean isMediaEnabled() {
        return mediaEnabled;
    }

    public boolean isFirmwareUpdating() {
        // Logs on every call, so polling this fills the log.
        logMessage("isUpdatingFirmware " + firmwareUpdating);
        return firmwareUpdating;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Sets historyValid, so later pushes can fill both slots. From index 2 it returns slot 0 and
     * moves slot 1 forward; from index 1 or 0 it returns slot 0 unchanged. Each pop lowers the
     * index, and once it is negative, pops keep returning slot 0 until the index reaches -8.
     * Starting from index 0, eight pops succeed and the ninth sets slot 0 to 0 and throws
     * IllegalStateException.
     */
    public int popHistory() {
        int[] history = getHistory();
        historyValid = true;
        int value;
        if (historyIndex >= 0) {
            value = history[0];
            if (historyIndex > 0 && historyIndex <= 2) {
                System.arraycopy(history, 1, history, 0, historyIndex - 1);
            }
            historyIndex--;
        } else {
            if (-historyIndex >= 8) {
                history[0] = 0;
                throw new IllegalStateException("No data");
            }
            value = history[0];
            historyIndex--;
        }
        setHistory(history);
        return value;
    }

    /**
     * Each lookup takes a 1-based series; 0, a negative value or anything above 20 throws
     * IndexOutOfBoundsException.
     */
    public int getBarCycleCount(int series) { return barCycleCounts.get(series - 1); }

    public int getFilmCycleCount(int series) { Log.i("ERT","ffff " + filmCycleCounts.size()); return filmCycleCounts.get(series - 1); }

    public int getDuration(int series) {return durations.get(series - 1); }

}
