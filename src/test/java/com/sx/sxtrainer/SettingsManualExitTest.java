/*
 * Drives the splash, settings, main and manual screens under Robolectric to check developer
 * settings, the parameter file, the first run, the manual, the exit dialogs and the sound cues.
 * Settings rows are edited through their dialog and then saved to or loaded from an XML Properties
 * file under external storage, which the helpers also read and rewrite directly, and GainSettings
 * shows what was loaded. Permission requests are answered by calling onRequestPermissionsResult by
 * hand after Host grants or withholds access. RecordingSoundPool shadows SoundPool in the sound
 * test so that stop calls and returned stream ids can be checked, and every test except that one
 * starts its own Host first.
 */
package com.sx.sxtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.github.barteksc.pdfviewer.PDFView;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.GainConfig;
import com.sx.sxtrainer.settings.GainSettings;
import com.sx.sxtrainer.sound.SoundPlayer;
import com.sx.sxtrainer.view.activity.MainAppActivity;
import com.sx.sxtrainer.view.activity.ManualActivity;
import com.sx.sxtrainer.view.activity.SettingsActivity;
import com.sx.sxtrainer.view.activity.SplashActivity;
import com.sx.sxtrainer.view.fragments.MainInfoFragment;
import com.sx.sxtrainer.view.fragments.ManualFragment;
import com.sx.sxtrainer.view.fragments.SettingsFragment;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Issue 9: developer settings, the first run, the manual, exit and the sounds, through the screens
 * the user opens them from; issue 3's settings and manual screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsManualExitTest {
    /**
     * The Robolectric application, used for strings, assets, raw resources and GainSettings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ---------------- 1. developer settings ----------------

    @Test
    public void tenQuickTapsOpenSettingsWhereAnEditedLimitIsSavedAndLoadedBack() throws Exception {
        new Host().start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three looper seconds pass before the taps, which then come 200 ms apart; the button
        // stays hidden after nine taps and must appear on the tenth.
        idle(3000);
        View devButton = splash.findViewById(R.id.developerSettingsImageButton);
        assertEquals(View.GONE, devButton.getVisibility());
        for (int i = 0; i < 9; i++) {
            splash.findViewById(R.id.versionTextView).performClick();
            idle(200);
        }
        assertEquals(View.GONE, devButton.getVisibility());
        splash.findViewById(R.id.versionTextView).performClick();
        assertEquals(View.VISIBLE, devButton.getVisibility());

        devButton.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // The settings screen must show SettingsFragment in its container.
        assertTrue(fragmentIn(settings, R.id.settingFragmentContainer) instanceof SettingsFragment);

        // Saving writes the edited 40 into the parameter file; editing the row to 20 and then
        // loading must bring 40 back into both GainSettings and the row text.
        editRow(settings, "gain_limit_2", "40");
        settings.findViewById(R.id.settings_save_button).performClick();
        assertEquals("40", paramFile().getProperty("gain_limit_2"));

        editRow(settings, "gain_limit_2", "20");
        settings.findViewById(R.id.settings_load_button).performClick();
        assertEquals(40, new GainSettings(app).readInt("gain_limit_2"));
        assertTrue(rowText(settings, "gain_limit_2").endsWith("= 40"));
    }

    @Test
    public void loadRefusesAFileWithAMissingOrNonNumberKeyAndRestoresTheDefaults() throws Exception {
        new Host().start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        editRow(settings, "gain_1_value_3_max", "45");
        settings.findViewById(R.id.settings_save_button).performClick();
        // the sessions read the edited scale: 42 is now in the first range of level 3
        assertEquals(3, AppState.getThresholdLevel(42, 3, app));

        // null means gain_limit_3 is removed and abc means it is not a number; in both cases
        // gain_limit_1 is set to 70 in the same file to show that nothing from the file is
        // applied.
        for (String broken : new String[]{null, "abc"}) {
            Properties file = paramFile();
            file.setProperty("gain_limit_1", "70");
            if (broken == null)
                file.remove("gain_limit_3");
            else
                file.setProperty("gain_limit_3", broken);
            writeParamFile(file);

            settings.findViewById(R.id.settings_load_button).performClick();
            assertEquals(app.getString(R.string.settings_load_error_msg), ShadowToast.getTextOfLatestToast());
            GainSettings gain = new GainSettings(app);
            // A refused load restores the defaults, not the last saved values: gain_limit_1 is 64
            // instead of 70, and gain_1_value_3_max is 40 instead of the saved 45.
            assertEquals(64, gain.readInt("gain_limit_1"));
            assertEquals(40, gain.readInt("gain_1_value_3_max"));
            assertTrue(rowText(settings, "gain_limit_1").endsWith("= 64"));
        }
    }

    @Test
    public void withoutStoragePermissionSettingsAsksForItAndSaysWhy() {
        // Host withholds permissions, so save must ask for them with request code 101 instead of
        // writing the file.
        new Host().withoutPermissions().start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_save_button).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(paramPath().exists());

        // Answering the request as denied, through the callback called by hand, must show the
        // add_storage_pref_msg toast.
        settings.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.add_storage_pref_msg), ShadowToast.getTextOfLatestToast());
    }

    // ---------------- 2. the start of the main screen ----------------

    @Test
    public void mainScreenLoadsTheParameterFileAndClearsTheFilesOnTheFirstRunOnly() throws Exception {
        // Host starts without permissions and grants them only after the main screen has asked.
        Host host = new Host().withoutPermissions().start();
        // files an earlier install left: results and an edited scale
        File old = file("SX-TrainerFiles/Results/old.html");
        // GainConfig writes the current GainSettings to the parameter file, which setParam then
        // edits to 40 so that any reload of the file would show.
        GainConfig.saveToFile(new GainSettings(app), app);
        setParam("gain_limit_2", "40");

        // the first run: storage is granted when the main screen asks for it
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_start_text_view).performClick();
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // After the grant, the callback must delete the old result, rewrite the parameter file
        // with 32 and load 32 rather than the file's 40.
        host.grant();
        main.onRequestPermissionsResult(101, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(old.exists());
        assertEquals("32", paramFile().getProperty("gain_limit_2"));
        assertEquals(32, new GainSettings(app).readInt("gain_limit_2"));

        // a later start reads the file and keeps the files
        setParam("gain_limit_2", "40");
        File kept = file("SX-TrainerFiles/Results/kept.html");
        // With permissions now held, the new results file must survive and the 40 in the file must
        // be loaded.
        startMain();
        assertTrue(kept.exists());
        assertEquals(40, new GainSettings(app).readInt("gain_limit_2"));
    }

    // ---------------- 3. the manual ----------------

    @Test
    public void splashManualOpensHelpPdfAndCloseReturns() throws Exception {
        new Host().start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_manual_text_view).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), next.getComponent().getClassName());

        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, next).setup().get();
        // openedAsset also opens the asset, so a name missing from the assets fails the test.
        assertEquals("help.pdf", openedAsset(manual.findViewById(R.id.manual_web_view)));
        manual.findViewById(R.id.manual_close_button).performClick();
        // Close finishes only the manual; the splash that opened it keeps running.
        assertTrue(manual.isFinishing());
        assertFalse(splash.isFinishing());
    }

    /**
     * The ru qualifier runs this test in a Russian locale, where the manual must load help_ru.pdf.
     */
    @Test
    @Config(qualifiers = "ru")
    public void manualInRussianOpensHelpRu() throws Exception {
        new Host().start();
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        assertEquals("help_ru.pdf", openedAsset(manual.findViewById(R.id.manual_web_view)));
    }

    @Test
    public void mainManualButtonShowsTheManualAndMarksTheButton() throws Exception {
        new Host().start();
        MainAppActivity main = startMain();
        View manualButton = main.findViewById(R.id.left_menu_manual_button);
        manualButton.performClick();
        // idle(0) runs the tasks already queued on the main looper, such as the fragment change
        // the click set off.
        idle(0);

        Fragment shown = fragmentIn(main, R.id.main_frame_container);
        assertTrue(shown instanceof ManualFragment);
        assertEquals("help.pdf", openedAsset(shown.getView().findViewById(R.id.manual_web_view)));
        // The button's background must be the active drawable, identified by the resource it was
        // created from.
        assertEquals(R.drawable.main_left_menu_button_active,
                shadowOf(manualButton.getBackground()).getCreatedFromResId());

        shown.getView().findViewById(R.id.manual_close_button).performClick();
        idle(0);
        // Closing the manual fragment must put MainInfoFragment back in the main container.
        assertTrue(fragmentIn(main, R.id.main_frame_container) instanceof MainInfoFragment);
    }

    // ---------------- 4. exit ----------------

    @Test
    public void splashExitDialogNoKeepsTheScreenExitCloses() {
        new Host().start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back opens the exit dialog; No only closes it, and Yes finishes the splash.
        splash.onBackPressed();
        AlertDialog dialog = latestDialog();
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(splash.isFinishing());

        splash.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainExitDialogNoKeepsTheScreenExitReturnsToSplash() {
        new Host().start();
        MainAppActivity main = startMain();
        // Yes must start the splash, finish the main screen and leave the navigator with no
        // current fragment.
        main.findViewById(R.id.left_menu_exit_button).performClick();
        AlertDialog dialog = latestDialog();
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.left_menu_exit_button).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(FragmentNavigator.getInstance().currentFragmentId());
    }

    // ---------------- 5. sounds ----------------

    /** Records stop(streamId) and hands out stream ids unlike the sample ids. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Set by each new shadow, so the test reaches the shadow of the pool that SoundPlayer
         * creates; the latest construction wins.
         */
        static RecordingSoundPool last;
        /**
         * Stream ids passed to stop, in call order.
         */
        final List<Integer> stopped = new ArrayList<>();
        int plays;
        int lastStream;

        public RecordingSoundPool() {
            last = this;
        }

        @Implementation
        @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerIId) {
            super._play(soundId, left, right, priority, loop, rate, playerIId);
            // super._play still records the playback for wasResourcePlayed and
            // getResourcePlaybacks; the returned id counts up as 101, 102 and so on, and
            // lastStream keeps the latest one.
            return lastStream = 100 + ++plays;
        }

        @Implementation
        protected void stop(int streamId) {
            // Only records the id; ShadowSoundPool's own stop is not called.
            stopped.add(streamId);
        }
    }

    @Test
    @Config(shadows = RecordingSoundPool.class)
    public void sessionCuesPlayFromRawAndStopStopsThePlayedStream() throws Exception {
        // Creating the player creates its SoundPool, so RecordingSoundPool.last is that pool's
        // shadow.
        SoundPlayer player = new SoundPlayer(app);
        RecordingSoundPool pool = RecordingSoundPool.last;
        player.loadDirectionSounds();

        int praise = player.pickRandomSound();
        int[] cues = {R.raw.begin, R.raw.rest, R.raw.worse, praise};
        for (int cue : cues) {
            player.playResource(cue);
            // Each cue is reported loaded after it is requested, and it must then count as played.
            pool.notifyResourceLoaded(cue, true);
            assertTrue(pool.wasResourcePlayed(cue));
        }
        player.playLooped(R.raw.work);
        pool.notifyResourceLoaded(R.raw.work, true);
        // A loop value of -1 makes SoundPool repeat the sound without end.
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.work).get(0).loop);
        player.stop();
        // stop must target the stream id of the looped play, which is the latest one handed out.
        assertEquals(Integer.valueOf(pool.lastStream), pool.stopped.get(0));

        player.playDirection(R.raw.up);
        player.playDirection(R.raw.down);
        assertTrue(pool.wasResourcePlayed(R.raw.up));
        assertTrue(pool.wasResourcePlayed(R.raw.down));
        player.stop();
        // After two direction plays, stop must target the stream of the second play.
        assertEquals(Integer.valueOf(pool.lastStream), pool.stopped.get(1));

        // openRawResource throws for a missing id, so every cue used above must exist in res/raw
        // and hold at least one byte.
        for (int cue : new int[]{R.raw.begin, R.raw.rest, R.raw.worse, praise, R.raw.work, R.raw.up, R.raw.down}) {
            try (InputStream in = app.getResources().openRawResource(cue)) {
                assertTrue(in.read() >= 0);
            }
        }
    }

    // ---------------- helpers ----------------

    private static void idle(long millis) {
        // Moves only the main looper's clock by the given milliseconds; 0 runs just the tasks that
        // are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MainAppActivity startMain() {
        // The navigator from getInstance is cleared so that a stack left by an earlier screen does
        // not decide what the new main screen shows.
        FragmentNavigator.getInstance().clearStack();
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        idle(0);
        return main;
    }

    private static Fragment fragmentIn(AppCompatActivity activity, int containerId) {
        // Pending commits run first, so a fragment that was added but not yet committed is still
        // found.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** The asset the PDF view was given; it must be in the app's assets. */
    private String openedAsset(View pdfView) throws Exception {
        String name = ((PDFView) pdfView).getAssetName();
        app.getAssets().open(name).close();
        return name;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int rowOf(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows read as key = value; matching the key followed by " =" keeps gain_limit_1 from
            // matching a gain_limit_10 row.
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(key + " ="))
                return i;
        }
        // A missing key fails the test instead of returning an index.
        throw new AssertionError("no row " + key);
    }

    private static String rowText(Activity activity, String key) {
        ListView list = activity.findViewById(R.id.settings_list_view);
        return String.valueOf(list.getAdapter().getItem(rowOf(list, key)));
    }

    /** Taps the key's row, types the value into the dialog and presses OK. */
    private static void editRow(Activity activity, String key, String value) {
        ListView list = activity.findViewById(R.id.settings_list_view);
        int row = rowOf(list, key);
        // The click goes through the list's item-click path, with the row index as both position
        // and id and a row view built by the adapter.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog dialog = latestDialog();
        // The first EditText found in the dialog's decor view receives the new value.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(value);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The dialog hands a button's click to its listener through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order: the view itself, then each child's subtree, and the first
        // match wins; returns null when nothing matches.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static File file(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are created first, and createNewFile leaves an existing file as it is.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private static File paramPath() {
        return new File(Environment.getExternalStorageDirectory(), "SX-TrainerFiles/Param/param_sxtrainer.xml");
    }

    private static Properties paramFile() throws Exception {
        Properties properties = new Properties();
        // Throws FileNotFoundException when the file has not been written yet, which fails the
        // calling test.
        try (InputStream in = new FileInputStream(paramPath())) {
            properties.loadFromXML(in);
        }
        return properties;
    }

    private static void setParam(String key, String value) throws Exception {
        Properties properties = paramFile();
        // Read, change one key, write back, so every other key keeps its value.
        properties.setProperty(key, value);
        writeParamFile(properties);
    }

    private static void writeParamFile(Properties properties) throws Exception {
        try (FileOutputStream out = new FileOutputStream(paramPath())) {
            // Rewrites the whole file in the XML form that loadFromXML reads, with no comment
            // line.
            properties.storeToXML(out, null);
        }
    }
}
