/*
 * Exercises the app's two results screens under Robolectric at a 1280 by 800 dp landscape size.
 * Each test opens the main screen through the splash screen's Start and writes session and cycle
 * rows straight through the DAOs. It then opens a screen and checks what it shows, what it writes
 * to the results folder, what Share sends or what Delete removes. The tests share the application,
 * the settings store and the results folder. File checks compare the folder listing before and
 * after each tap. Native graphics mode lets chart colours be counted in a bitmap of the drawn
 * window.
 */
package com.sx.sxtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sx.sxtrainer.data.PlaybackConfig;
import com.sx.sxtrainer.data.TrainingTimings;
import com.sx.sxtrainer.database.dao.CycleDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.view.activity.MainAppActivity;
import com.sx.sxtrainer.view.activity.SplashActivity;
import com.sx.sxtrainer.view.fragments.AboutFragment;
import com.sx.sxtrainer.view.fragments.HelpFragment;
import com.sx.sxtrainer.view.fragments.MainInfoFragment;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The results jobs: one session's results (12), all results (11), saving, sharing and the charts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ResultsTest {
    /**
     * The single application context given to the settings store and to every DAO the helpers
     * create.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the keys the screens use: cur_user, and the series counters cur_series_one
     * and cur_series_two, which the tests pair with users 1 and 2.
     */
    private final AppSettings settings = new AppSettings(app);
    /**
     * Folder that saving and sharing write into; written() compares its listing before and after a
     * tap.
     */
    private final File results = new File(Environment.getExternalStorageDirectory(), "SX-TrainerFiles/Results");

    @Test
    public void sessionResultsShowTheFiguresSaveAPictureAndFinishToTheStart() throws Exception {
        MainAppActivity activity = start();
        // the film session of series 1 has stored its rows and ends, as MovieSessionFragment does
        storeSession(1, 1, 42.5, 501);
        // Bar cycles (type 1) average 30 pressure and 60 efficiency, and film cycles (type 2)
        // average 25 and 55; these are the third to sixth figures expected below.
        storeCycles(501, 1, 1, new int[]{20, 30, 40}, new int[]{50, 60, 70});
        storeCycles(501, 2, 1, new int[]{10, 20, 30, 40}, new int[]{40, 50, 60, 70});
        // Fragment id 12 is the single-session results screen; idle() lets the transaction and the
        // loading it posts finish.
        FragmentNavigator.getInstance().replaceFragment(activity, 12);
        idle();

        assertEquals(Arrays.asList("42.5 ", "1", "30 ", "60", "25 ", "55"), figures(activity));
        assertTrue(chart(activity, R.id.chart_pillar) instanceof GraphicalView);
        assertTrue(chart(activity, R.id.chart_movie) instanceof GraphicalView);
        // Showing a session that has film cycles moves user 1's series from 1 to 2.
        assertEquals(2, settings.readInt("cur_series_one"));
        // made again from its saved state, as after a rotation, the screen keeps the session
        Fragment again = new AboutFragment();
        // The saved state of the showing screen is handed to a new instance; the series check
        // after it shows that restoring does not advance the series a second time.
        again.setInitialSavedState(activity.getSupportFragmentManager().saveFragmentInstanceState(current(activity)));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_frame_container, again).commitNow();
        idle();
        assertEquals(Arrays.asList("42.5 ", "1", "30 ", "60", "25 ", "55"), figures(activity));
        assertEquals(2, settings.readInt("cur_series_one"));

        // The picture button must add exactly one file, and it must carry the PNG signature.
        assertTrue(isPng(written(activity, R.id.btn_save_as_picture)));
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());

        // Finishing leaves for fragment id 7, the main info screen.
        tap(activity, R.id.btn_finish_session);
        assertEquals(Integer.valueOf(7), FragmentNavigator.getInstance().currentFragmentId());
        assertTrue(current(activity) instanceof MainInfoFragment);
    }

    @Test
    public void allResultsSaveShareAndDeleteAll() throws Exception {
        MainAppActivity activity = start();
        for (int s = 1; s <= 3; s++) {
            // Session s gets test pressure 30+5s (35, 40, 45), bar pressures averaging 10s+5 (15,
            // 25, 35) at 60% efficiency, and one film cycle of 20+s at 40+s%; the table writes
            // each cell as efficiency / pressure.
            storeSession(1, s, 30 + 5 * s, 600 + s);
            storeCycles(600 + s, 1, s, new int[]{10 * s, 10 * s + 10}, new int[]{50, 70});
            storeCycles(600 + s, 2, s, new int[]{20 + s}, new int[]{40 + s});
        }
        // With the next series at 4, sessions 1 to 3 are the ones listed, giving three columns per
        // row.
        settings.writeInt("cur_series_one", 4);
        tap(activity, R.id.left_menu_results_button);
        // The left menu's results button opens the all-results screen, which is a HelpFragment.
        assertTrue(current(activity) instanceof HelpFragment);

        assertTrue(isPng(written(activity, R.id.btn_save_as_picture)));
        File table = written(activity, R.id.btn_save_as_table);
        // The name carries today's date, user 1 and the last session 3; the empty suffix marks the
        // first table of the day.
        assertEquals(tableName(1, 3, ""), table.getName());
        assertEquals("Table saved", ShadowToast.getTextOfLatestToast());
        String cells = read(table);
        assertTrue(cells, cells.contains("<th>Info Movie</th><td>41% / 21µV</td><td>42% / 22µV</td><td>43% / 23µV</td></tr>"
                + "<tr> <th>Info Collums</th><td>60% / 15µV</td><td>60% / 25µV</td><td>60% / 35µV</td></tr>"
                + "<tr> <th>Test</th><td>35µV</td><td>40µV</td><td>45µV</td></tr>"));

        // Item 1 shares the table: its stream must point into the results folder and hold the same
        // HTML as the saved table.
        Intent sent = share(activity, 1);
        File sharedTable = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(results, sharedTable.getParentFile());
        assertEquals(cells, read(sharedTable));
        // Item 0 shares the picture, sent as JPEG.
        sent = share(activity, 0);
        assertEquals("image/jpeg", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting all removes user 1's sessions and resets the counter to 1, so a table saved
        // afterwards has row headers and no cells.
        tap(activity, R.id.btn_delete_all_results);
        assertNull(new SessionDao(app).getSession(1, 1));
        assertEquals(1, settings.readInt("cur_series_one"));
        String emptied = read(written(activity, R.id.btn_save_as_table));
        assertTrue(emptied, emptied.contains("<th>Info Movie</th></tr><tr> <th>Info Collums</th></tr><tr> <th>Test</th></tr>"));
    }

    @Test
    public void allResultsChartsDrawTheirBarsAndLines() throws Exception {
        MainAppActivity activity = start();
        for (int s = 1; s <= 6; s++) {
            // Six sessions with rising values give every chart bars or lines large enough to pass
            // the pixel thresholds below.
            storeSession(1, s, 20 + 4 * s, 700 + s);
            storeCycles(700 + s, 1, s, new int[]{5 * s, 5 * s + 4}, new int[]{30 + 8 * s, 50 + 6 * s});
            storeCycles(700 + s, 2, s, new int[]{12 + 3 * s}, new int[]{20 + 10 * s});
        }
        settings.writeInt("cur_series_one", 7);
        tap(activity, R.id.left_menu_results_button);

        // The whole window is drawn into one bitmap; pixels() then counts colours inside each
        // chart's area of it.
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        Host.screenshot(activity, "results-all");
        View bars = chart(activity, R.id.ll_pillar_results), films = chart(activity, R.id.ll_film_results);
        // Each threshold only asks that a colour cover a sizeable area, not that bars have exact
        // shapes or heights.
        assertTrue(pixels(screen, bars, app.getResources().getColor(R.color.blue)) > 1000);
        assertTrue(pixels(screen, bars, Color.RED) > 500);
        assertTrue(pixels(screen, films, app.getResources().getColor(R.color.green)) > 1000);
        assertTrue(pixels(screen, films, Color.RED) > 500);
        assertTrue(pixels(screen, chart(activity, R.id.ll_test_results), app.getResources().getColor(R.color.orange)) > 1000);
        // the test chart's black middle line at 25, across its 20 places
        assertTrue(pixels(screen, chart(activity, R.id.ll_test_results), Color.BLACK) > 1000);
    }

    /** Each session is averaged apart, missing and negative values count as nothing, and only the user's own rows show or go. */
    @Test
    public void allResultsAverageEachSessionApartAndKeepToTheUser() throws Exception {
        MainAppActivity activity = start();
        storeSession(1, 1, -2, 801);  // the test was left without saving
        // The -3 efficiency is left out of the average, not counted as zero, so session 1's bar
        // efficiency is 50, while its pressures 20 and 40 average to 30.
        storeCycles(801, 1, 1, new int[]{20, 40}, new int[]{50, -3});
        storeSession(1, 2, 44, 802);
        // Session 2's single bar and film cycles pass through unchanged, as 70% / 30µV and 90% /
        // 10µV.
        storeCycles(802, 1, 2, new int[]{30}, new int[]{70});
        storeCycles(802, 2, 2, new int[]{10}, new int[]{90});
        // User 2's row, with 77 and 99, must appear nowhere in user 1's table and must survive
        // user 1's delete.
        storeSession(2, 1, 77, 803);
        storeCycles(803, 1, 1, new int[]{99}, new int[]{99});
        // Counter 3 gives user 1 two sessions to list, so each row has two cells.
        settings.writeInt("cur_series_one", 3);
        settings.writeInt("cur_series_two", 2);
        tap(activity, R.id.left_menu_results_button);

        // Session 1 has no film cycles, so its film cell is 0% / 0µV, and its negative test result
        // shows as 0µV.
        String cells = read(written(activity, R.id.btn_save_as_table));
        assertTrue(cells, cells.contains("<th>Info Movie</th><td>0% / 0µV</td><td>90% / 10µV</td></tr>"
                + "<tr> <th>Info Collums</th><td>50% / 30µV</td><td>70% / 30µV</td></tr>"
                + "<tr> <th>Test</th><td>0µV</td><td>44µV</td></tr>"));
        // Saving again on the same day does not overwrite: the third table of the day gets the
        // suffix (2).
        written(activity, R.id.btn_save_as_table);
        assertEquals(tableName(1, 2, "(2)"), written(activity, R.id.btn_save_as_table).getName());

        // Delete all removes only the current user's rows and leaves user 2's counter at 2.
        tap(activity, R.id.btn_delete_all_results);
        assertNull(new SessionDao(app).getSession(1, 2));
        assertEquals(77, new SessionDao(app).getSession(2, 1).getTestResult(), 0);
        assertEquals(2, settings.readInt("cur_series_two"));
    }

    /** The series moves on only once a film cycle is stored; with no session row the screen shows zeros. */
    @Test
    public void sessionResultsWithoutFilmCyclesKeepTheSeries() {
        MainAppActivity activity = start();
        // With no session row stored, the screen shows zeros and the series stays at 1.
        FragmentNavigator.getInstance().replaceFragment(activity, 12);
        idle();
        assertEquals(Arrays.asList("0.0 ", "1", "0 ", "0", "0 ", "0"), figures(activity));
        assertEquals(1, settings.readInt("cur_series_one"));

        storeSession(1, 1, 31, 901);
        // Only bar cycles are stored, so the film figures stay at zero and the series is not
        // advanced.
        storeCycles(901, 1, 1, new int[]{30, 30, 30}, new int[]{60, 60, 60});
        FragmentNavigator.getInstance().replaceFragment(activity, 12);
        idle();
        assertEquals(Arrays.asList("31.0 ", "1", "30 ", "60", "0 ", "0"), figures(activity));
        assertEquals(1, settings.readInt("cur_series_one"));
    }

    /** Without storage permission, saving and sharing ask for it and neither write nor send anything. */
    @Test
    public void allResultsWithoutStorageAskAndWriteNothing() {
        MainAppActivity activity = start();
        storeSession(1, 1, 40, 950);
        settings.writeInt("cur_series_one", 2);
        tap(activity, R.id.left_menu_results_button);
        // Permissions are denied only after the screen is open, so it is the save and share
        // actions that meet the refusal.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Each action must leave the folder unchanged and start no send intent; the permission
        // request they make uses request code 101.
        assertNull(written(activity, R.id.btn_save_as_picture));
        assertNull(written(activity, R.id.btn_save_as_table));
        assertNull(share(activity, 1));
        assertNull(share(activity, 0));
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** When the gallery takes no picture, Share says so and sends nothing. */
    @Test
    public void allResultsShareNoPictureTheGalleryRefused() {
        MainAppActivity activity = start();
        tap(activity, R.id.left_menu_results_button);
        // Registers the refusing provider under the media store authority, so putting the shared
        // picture into the gallery fails.
        Robolectric.setupContentProvider(RefusingGallery.class, MediaStore.AUTHORITY);
        assertNull(share(activity, 0));
        assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
    }

    /** A media store with no room left: it takes the row, but opens no file to write the picture to. */
    public static class RefusingGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        /**
         * Returns a row URI so the insert looks successful; openFile is not overridden, so the
         * ContentProvider default throws FileNotFoundException when the picture stream is opened.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The main screen as the splash screen's Start opens it, for user 1, with no screen flag left set. */
    private MainAppActivity start() {
        // Starts Host before the splash screen is built, then selects user 1 for every screen
        // below.
        new Host().start();
        settings.writeInt("cur_user", 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Start is recorded as the next started intent instead of running; that intent then builds
        // the main activity, so its extras arrive as they would in the app.
        splash.findViewById(R.id.splash_start_text_view).performClick();
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so fragment transactions and work posted by
        // clicks have finished before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(MainAppActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The file a tap on the button adds under SX-TrainerFiles/Results, or null. */
    private File written(MainAppActivity activity, int button) {
        // Listing taken before the tap; a missing folder counts as empty.
        List<String> before = results.exists() ? Arrays.asList(results.list()) : Arrays.<String>asList();
        tap(activity, button);
        File found = null;
        for (String name : results.exists() ? results.list() : new String[0])
            if (!before.contains(name)) {
                // A second new file fails the test, so each press may create at most one file.
                assertNull("one file per tap", found);
                found = new File(results, name);
            }
        // Null when the tap wrote nothing, as when storage permission is denied.
        return found;
    }

    /** Taps Share and the given item of its menu (0 picture, 1 table); returns the ACTION_SEND intent started, or null. */
    private static Intent share(MainAppActivity activity, int item) {
        // Share opens a list dialog, and the newest dialog is taken to be its menu.
        activity.findViewById(R.id.shareImageButton).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(item);
        idle();
        Intent sent;
        // Drains the queue of started activities, unwrapping a chooser to its target, so earlier
        // starts that are not sends are consumed and skipped.
        while ((sent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(sent.getAction()))
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (Intent.ACTION_SEND.equals(sent.getAction()))
                return sent;
        }
        return null;
    }

    /** Test pressure, session number, bar pressure and efficiency, film pressure and efficiency on screen 12. */
    private static List<String> figures(MainAppActivity activity) {
        String[] shown = new String[6];
        int[] ids = {R.id.tv_test_pressure, R.id.tv_session_number, R.id.av_pressure_pillar,
                R.id.efficiency_pillar, R.id.av_pressure_movie, R.id.efficiency_movie};
        for (int i = 0; i < ids.length; i++)
            shown[i] = ((TextView) activity.findViewById(ids[i])).getText().toString();
        return Arrays.asList(shown);
    }

    private static Fragment current(MainAppActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_container);
    }

    /** The chart the screen added to the given block (its last child). */
    private static View chart(MainAppActivity activity, int block) {
        ViewGroup group = (ViewGroup) activity.findViewById(block);
        // Relies on the screen appending its chart after the block's own layout children.
        return group.getChildAt(group.getChildCount() - 1);
    }

    /** Pixels of exactly the given colour inside the view's area of the screen. */
    private static int pixels(Bitmap screen, View view, int color) {
        // Fails unless the block's last child is a chart view.
        assertTrue(view instanceof GraphicalView);
        int[] at = new int[2];
        // Window coordinates match the bitmap drawn from the decor view, so they index it
        // directly.
        view.getLocationInWindow(at);
        int count = 0;
        for (int x = at[0]; x < at[0] + view.getWidth(); x++)
            for (int y = at[1]; y < at[1] + view.getHeight(); y++)
                if (screen.getPixel(x, y) == color)
                    count++;
        return count;
    }

    private static String tableName(int user, int series, String copy) {
        // Uses the current date, so it only matches a file saved the same day; user 1 and series 3
        // give SX_, the date, then .1_Sess_3_(Full).html.
        return "SX_" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + "." + user + "_Sess_" + series
                + "_(Full)" + copy + ".html";
    }

    private static boolean isPng(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Bytes 1 to 3 of the PNG signature spell PNG; byte 0 is a marker outside ASCII.
        return bytes.length > 8 && new String(bytes, 1, 3, "US-ASCII").equals("PNG");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private void storeSession(int user, int series, double testPressure, int cycleKey) {
        // Writes one session row for the given user and series; cycleKey ties it to the cycle rows
        // that storeCycles writes under the same key.
        PlaybackConfig config = new PlaybackConfig();
        config.setUserId(user);
        config.setAmplification(2);
        config.setTestResult(testPressure);
        config.setCycleKey(cycleKey);
        config.setTimestamp(System.currentTimeMillis());
        config.setSessionNumber(series);
        new SessionDao(app).insertSession(config);
    }

    /** One cycle of the given type (1 bars, 2 films) per pressure, numbered from 1. */
    private void storeCycles(int cycleKey, int type, int series, int[] pressures, int[] efficiencies) {
        // Pressures and efficiencies are read in pairs, so the efficiencies array must be at least
        // as long as the pressures array.
        for (int i = 0; i < pressures.length; i++) {
            TrainingTimings cycle = new TrainingTimings();
            cycle.setCycleKey(cycleKey);
            cycle.setType(type);
            cycle.setAveragePressure(pressures[i]);
            cycle.setEfficiency(efficiencies[i]);
            cycle.setCycleNumber(i + 1);
            cycle.setSessionNumber(series);
            new CycleDao(app).insertCycle(cycle);
        }
    }
}
