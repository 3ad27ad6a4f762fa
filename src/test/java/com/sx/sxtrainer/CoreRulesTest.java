/*
 * Checks, under Robolectric, the rules the training jobs rest on: GeneralClient's pressure history
 * and series tables, the session and cycle DAOs, and the gain scale with its file. Each test works
 * directly on the singleton GeneralClient, the app's settings or the DAOs through the shared
 * application context. The only activity is a FragmentActivity, which the end-of-steps checks take
 * as an argument. The two private helpers write session and cycle rows into the same database the
 * DAOs read, and the assertions read them back.
 */
package com.sx.sxtrainer;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.GainConfig;
import com.sx.sxtrainer.data.PlaybackConfig;
import com.sx.sxtrainer.data.TrainingTimings;
import com.sx.sxtrainer.database.dao.CycleDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.settings.GainSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/** The rules the jobs rest on: the pressure history, the series tables, the DAOs and the gain scale. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * The application Robolectric sets up for each test; settings, DAOs and the gain file all go
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void historyKeepsTwoSlotsIgnoresMinusOneAndRunsDry() {
        // GeneralClient is a singleton whose history outlives a test, so resetHistory comes first
        // and the asserted pops start from an empty history.
        GeneralClient client = GeneralClient.getInstance();
        client.resetHistory();
        client.pushHistory(5);
        // A pushed -1 is dropped, so the next pop still returns 5.
        client.pushHistory(-1);
        assertEquals(5, client.popHistory());
        client.pushHistory(9);
        // Three pushes into a history of two slots push 9 out, so the pops return 11 and then 13,
        // oldest first.
        client.pushHistory(11);
        client.pushHistory(13);
        assertEquals(11, client.popHistory());
        assertEquals(13, client.popHistory());

        client.resetHistory();
        // After a reset, eight pops on the empty history return without throwing; only the ninth
        // must throw.
        for (int i = 0; i < 8; i++)
            client.popHistory();
        try {
            client.popHistory();
            fail("the ninth empty pop must report no data");
        } catch (IllegalStateException e) {
            // The exact message text is part of what the test checks.
            assertEquals("No data", e.getMessage());
        }
    }

    @Test
    public void seriesTablesAndEndOfSteps() {
        GeneralClient client = GeneralClient.getInstance();
        // For series 4 the tables give 4 bar cycles, 5 film cycles and a duration of 30.
        assertEquals(4, client.getBarCycleCount(4));
        assertEquals(5, client.getFilmCycleCount(4));
        assertEquals(30, client.getDuration(4));

        // The end-of-steps checks read the current user and that user's series from the settings;
        // the session row for user 2, series 1 points its cycles at key 55.
        new AppSettings(context).writeInt("cur_user", 2);
        new AppSettings(context).writeInt("cur_series_two", 1);
        storeSession(2, 1, 55);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With a session row but no cycle rows, the bar session is not over.
        assertFalse(client.isSessionBarsEnd(activity));
        for (int n = 1; n <= 3; n++)
            storeCycle(55, 1, n, 1);
        storeCycle(55, 2, 3, 1);
        assertTrue(client.isSessionBarsEnd(activity));   // 3 bar cycles of 3 in series 1
        assertTrue(client.isSessionMoviesEnd(activity)); // the next film cycle, 4, reaches 4
    }

    @Test
    public void sessionAndCycleRowsRoundTrip() {
        // One session row for user 1, series 3 with cycle key 700, then cycle rows of type 1
        // numbered 2 and 5 and of type 2 numbered 9.
        storeSession(1, 3, 700);
        storeCycle(700, 1, 2, 3);
        storeCycle(700, 1, 5, 3);
        storeCycle(700, 2, 9, 3);
        CycleDao cycles = new CycleDao(context);
        // getMaxCycleNumber takes user, series and type, and the cycle rows carry no user, so the
        // user is matched through the session row's key. Type 1 gives the larger of 2 and 5, type
        // 2 gives 9, and user 2, who has no session, gives 0 rather than failing.
        assertEquals(5, cycles.getMaxCycleNumber(1, 3, 1));
        assertEquals(9, cycles.getMaxCycleNumber(1, 3, 2));
        assertEquals(0, cycles.getMaxCycleNumber(2, 3, 1));

        // getSession returns the stored row for a user and series; for series 4, where no row was
        // stored, it returns null.
        PlaybackConfig row = new SessionDao(context).getSession(1, 3);
        assertEquals(42.5, row.getTestResult(), 0);
        assertEquals(700, row.getCycleKey());
        // A stored row passes validate, while a fresh PlaybackConfig with no user or series throws
        // IllegalStateException.
        row.validate();
        assertNull(new SessionDao(context).getSession(1, 4));
        try {
            new PlaybackConfig().validate();
            fail("a row with no user or series is not a session");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void gainScaleIsSavedLoadedAndRefusedWhenAKeyIsMissing() throws Exception {
        // loadDefaults writes the default gain keys into the settings before any threshold level
        // is read.
        GainSettings gains = new GainSettings(context);
        GainConfig.loadDefaults(gains);
        // With the defaults, pressure 40 on gain 3 maps to level 3 and pressure 500 maps to level
        // 10.
        assertEquals(3, AppState.getThresholdLevel(40, 3, context));
        assertEquals(10, AppState.getThresholdLevel(500, 3, context));
        // Two keys are changed and then saved to the file. loadDefaults then overwrites the
        // settings, and with the limit of 45 gone, pressure 45 on gain 3 maps to level 4.
        gains.writeInt("gain_limit_1", 77);
        gains.writeInt("gain_1_value_3_max", 45);
        assertTrue(GainConfig.saveToFile(gains, context));
        GainConfig.loadDefaults(gains);
        assertEquals(4, AppState.getThresholdLevel(45, 3, context));

        // Loading the file brings both saved values back: gain_limit_1 reads 77, and 45 maps to
        // level 3 again.
        assertTrue(GainConfig.loadFromFile(gains, context));
        assertEquals(77, gains.readInt("gain_limit_1"));
        assertEquals(3, AppState.getThresholdLevel(45, 3, context));

        // This is the file loadFromFile reads. When it is overwritten with only gain_limit_1, the
        // load returns false.
        File file = new File(Environment.getExternalStorageDirectory(), "SX-TrainerFiles/Param/param_sxtrainer.xml");
        Properties broken = new Properties();
        broken.setProperty("gain_limit_1", "12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            broken.storeToXML(out, null);
        }
        assertFalse(GainConfig.loadFromFile(gains, context));
    }

    /**
     * Inserts a session row for the user and series with test result 42.5; its cycle rows are
     * linked to it by cycleKey.
     */
    private void storeSession(int user, int series, int cycleKey) {
        PlaybackConfig config = new PlaybackConfig();
        config.setUserId(user);
        config.setSessionNumber(series);
        config.setTestResult(42.5);
        config.setCycleKey(cycleKey);
        new SessionDao(context).insertSession(config);
    }

    /**
     * Inserts one cycle row under the session's key; type 1 is what the bar checks count and type
     * 2 what the film checks count.
     */
    private void storeCycle(int cycleKey, int type, int number, int series) {
        TrainingTimings timings = new TrainingTimings();
        timings.setCycleKey(cycleKey);
        timings.setType(type);
        timings.setCycleNumber(number);
        timings.setSessionNumber(series);
        new CycleDao(context).insertCycle(timings);
    }
}
