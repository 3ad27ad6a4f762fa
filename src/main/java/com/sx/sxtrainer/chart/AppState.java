/*
 * Holds app-wide mutable state as public static fields that any class can read and write, and
 * offers a few helpers that use it. There are no instances and no synchronization. The
 * signal-filter fields near the end are read and updated by PressureFilter on each sample. The
 * helpers scale raw values to a capped percentage, convert minutes to seconds, map a pressure to a
 * level using thresholds stored per gain mode, and check network connectivity, sending the user to
 * Wi-Fi settings when there is none.
 */
package com.sx.sxtrainer.chart;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.settings.GainSettings;

import java.util.ArrayList;

/**
 * Global, mutable state shared across the app, plus a few helper methods.
 */
public class AppState {
    private static final String TAG = AppState.class.getName();

    public static int maxLevel = 256;
    public static int baseLevel = 0;
    public static int lastGain;
    public static int lastLevel;

    public static boolean vibrateEnabled = false;
    public static boolean gainEnabled = false;
    public static boolean scaleEnabled = false;
    public static boolean soundEnabled = true;
    public static boolean autoGain = false;
    public static boolean loggingEnabled = false;
    public static boolean resetPending = false;

    public static int maxPressure = 125;
    public static int sampleRate = 5;
    public static int gainStep = 1;
    public static int levelLimit = 32;
    public static int startOffset = 0;
    public static int sessionOffset = 0;
    public static int timeoutMillis = 36000;
    public static int pressureOffset = 0;
    public static float gainScaleX;
    public static float gainScaleY;
    public static int graphResolution = 16;
    public static int borderLevel;
    public static int savedBorderLevel;

    public static boolean pausedFlag = false;
    public static boolean stoppedFlag = false;
    public static boolean sessionActive = false;
    public static boolean calibrating = false;
    public static boolean recording = false;
    public static boolean connected = false;
    public static boolean alarmed = false;
    public static boolean autoStartCycle = false;
    public static int cycleState = 0;
    public static boolean isOneServiceEnd = false;
    public static boolean isSeriesEnd = false;
    public static boolean isAutoEnd = false;
    public static boolean isBarsMode = false;
    public static boolean isBarsEnd = false;
    public static boolean menuLocked = false;
    public static boolean mediaUnlocked = false;
    public static int mediaStage = 0;
    public static int workState = 0;
    public static int mediaCounter = 0;
    public static int sessionCounter = 0;
    public static int mediaMode = 0;
    public static int sessionState = 0;
    public static int currentScreen = 0;
    public static int screenSubState = 0;
    public static int testEntryMode = 0;
    public static boolean resultSaved = false;

    public static ArrayList<Integer> pressureHistory = new ArrayList<Integer>();
    public static int sampleIndex = 0;
    public static int repeatCount = 1;
    public static int currentUser = 1;
    public static boolean finished = false;
    public static boolean activityVisible = false;
    public static boolean isStop = true;
    public static boolean movieShown = false;
    public static boolean manualShown = false;
    public static boolean resultsShown = false;
    public static boolean appReady = false;
    public static boolean videosPending = false;
    public static boolean firmwareUpdated = false;
    public static boolean firmwareUpdateFailed = false;

    /**
     * Created when the class loads, with at most one stream at a time on the music audio stream.
     * Every user of AppState shares this one pool.
     */
    public static SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    public static int soundId = 0;
    public static boolean soundOn = true;
    public static float volume = 1.0F;
    public static int maxVolume = 15;

    public static int elapsedSeconds = 0;
    public static int totalSeconds = 0;
    public static int currentGain = 0;

    public static boolean warningShown = false;
    public static boolean vibrationOn = true;
    public static boolean debugMode = false;
    public static boolean testMode = false;

    // Signal-conditioning filter state
    public static int filteredCount = 0;
    public static int errorCount = 0;

    /**
     * These are boxed Integers, so assigning null makes any arithmetic that unboxes them throw a
     * NullPointerException.
     */
    public static Integer gainDivisor = 7;
    public static Integer levelDivisor = 7;
    public static Integer gainLimit = 16;
    /**
     * scaleByDivisor divides by this value. Zero makes it throw ArithmeticException. The default
     * of 1 leaves values unscaled apart from the cap.
     */
    public static Integer scaleDivisor = 1;
    /**
     * PressureFilter accepts a 10-bit candidate only if it is strictly above lastValue minus
     * lowerJump and strictly below lastValue plus upperJump. With lastValue 500 the band is (-523,
     * 756). Because a candidate is never negative, only the upper bound can reject at these
     * defaults.
     */
    public static Integer lowerJump = 1023;
    public static Integer upperJump = 256;
    /**
     * PressureFilter's start-up window lasts while filteredCount is below filterWindow times 8,
     * which is 16 flagged samples at the default of 2.
     */
    public static Integer filterWindow = 2;

    public static int bestPressure = 0;
    public static int peakPressure = 0;
    public static int minPressure = 0;
    public static int averagePressure = 0;

    public static boolean bluetoothNotifying = false;

    /** Divides the value by 16, capped at 100. */
    public static int scaleToPercent(int value) {
        // Integer division truncates toward zero, so 31 gives 1 and 1600 gives 100. 2000 gives
        // 125, which the cap turns into 100. There is no lower bound, so negative inputs stay
        // negative.
        int percent = value / 16;
        return percent <= 100 ? percent : 100;
    }

    /** @return minutes × 60 × multiplier. */
    public static int minutesToSeconds(int minutes, int multiplier) {
        // For example, 5 minutes with multiplier 2 gives 600. Large products wrap around on int
        // overflow instead of failing.
        return minutes * 60 * multiplier;
    }

    /**
     * Maps a pressure to a level using the stored thresholds of the given gain mode
     * (3, 2, or any other value).
     */
    public static int getThresholdLevel(int pressure, int gainId, Context context) {
        // A new GainSettings is built on every call, and the selected helper reads its thresholds
        // one key at a time.
        GainSettings settingsStore = new GainSettings(context);
        // Gain id 3 uses the "gain_1_*" keys and id 2 uses the "gain_2_*" keys. Every other id,
        // including 1, 0 and negatives, uses the "gain_3_*" keys.
        if (gainId == 3) {
            return levelForGain1(pressure, settingsStore);
        } else if (gainId == 2) {
            return levelForGain2(pressure, settingsStore);
        }
        return levelForGain3(pressure, settingsStore);
    }

    private static int levelForGain1(int pressure, GainSettings settingsStore) {
        logDebug("getThreshold1 mediumPressure " + pressure);
        // The first threshold that the pressure does not exceed wins, so the thresholds must
        // ascend for the levels to make sense. For example, with value_3_max 100 and value_4_max
        // 200, a pressure of 150 returns 4. Results range from 3 to 10.
        if (pressure <= settingsStore.readInt("gain_1_value_3_max")) return 3;
        if (pressure <= settingsStore.readInt("gain_1_value_4_max")) return 4;
        if (pressure <= settingsStore.readInt("gain_1_value_5_max")) return 5;
        if (pressure <= settingsStore.readInt("gain_1_value_6_max")) return 6;
        if (pressure <= settingsStore.readInt("gain_1_value_7_max")) return 7;
        if (pressure <= settingsStore.readInt("gain_1_value_8_max")) return 8;
        if (pressure <= settingsStore.readInt("gain_1_value_9_max")) return 9;
        return 10;
    }

    private static int levelForGain2(int pressure, GainSettings settingsStore) {
        logDebug("getThreshold2 mediumPressure " + pressure);
        // Same first-match rule as levelForGain1, with results from 3 to 8.
        if (pressure <= settingsStore.readInt("gain_2_value_3_max")) return 3;
        if (pressure <= settingsStore.readInt("gain_2_value_4_max")) return 4;
        if (pressure <= settingsStore.readInt("gain_2_value_5_max")) return 5;
        if (pressure <= settingsStore.readInt("gain_2_value_6_max")) return 6;
        if (pressure <= settingsStore.readInt("gain_2_value_7_max")) return 7;
        return 8;
    }

    private static int levelForGain3(int pressure, GainSettings settingsStore) {
        logDebug("getThreshold3 mediumPressure " + pressure);
        // Same first-match rule, but this set starts at level 1, so results range from 1 to 7.
        if (pressure <= settingsStore.readInt("gain_3_value_1_max")) return 1;
        if (pressure <= settingsStore.readInt("gain_3_value_2_max")) return 2;
        if (pressure <= settingsStore.readInt("gain_3_value_3_max")) return 3;
        if (pressure <= settingsStore.readInt("gain_3_value_4_max")) return 4;
        if (pressure <= settingsStore.readInt("gain_3_value_5_max")) return 5;
        if (pressure <= settingsStore.readInt("gain_3_value_6_max")) return 6;
        return 7;
    }

    private static void logDebug(String message) {
        // Logs at info level under a fixed tag, with the class's simple name as a prefix.
        Log.i("Esfer0", AppState.class.getSimpleName() + " " + message);
    }

    /** Returns true if the device has an active connected network; otherwise prompts to open Wi-Fi settings. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // This local variable shadows the static connected field, so the check never changes
        // AppState.connected.
        boolean connected = activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        if (!connected) {
            // On failure the method has two side effects: a long toast, and the Wi-Fi settings
            // screen being started from the given context. The method still returns false right
            // away.
            Toast.makeText(context, context.getString(R.string.txtNoInternet), Toast.LENGTH_LONG).show();
            context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
        }
        return connected;
    }

    /** Divides the value by {@link #scaleDivisor}, capped at 100. */
    public static int scaleByDivisor(int value) {
        // With the default scaleDivisor of 1, 250 gives 100 after the cap. With a divisor of 4,
        // 250 gives 62.
        int percent = value / scaleDivisor;
        return percent <= 100 ? percent : 100;
    }
}
