/*
 * Runs the app's sensor screens under Robolectric against the SensorStandIn that Host supplies.
 * Each test starts Host, drives SplashActivity, BluetoothSettingsActivity or MainAppActivity with
 * clicks, and then checks the effects in AppSettings, in the sensor's subscriptions and received
 * firmware, in the GeneralClient instance, and on screen. Time moves in two ways: idle advances
 * only the main looper's clock, while until also sleeps in real time so the service's own threads
 * can run, polling a condition until it holds or its deadline passes. Private fields such as gatt,
 * connectThread, mLevel and serviceConnection are read by reflection, and tearDown stops Host
 * after every test.
 */
package com.sx.sxtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sx.sxtrainer.device.SensorStandIn;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.util.ble.BleUuids;
import com.sx.sxtrainer.view.activity.BluetoothSettingsActivity;
import com.sx.sxtrainer.view.activity.MainAppActivity;
import com.sx.sxtrainer.view.activity.SplashActivity;
import com.sx.sxtrainer.view.application.SXApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The sensor jobs (issue 5) from the screens the user starts on, with the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    /**
     * Asset name of the firmware image; readAsset loads it so the bytes the sensor accepted can be
     * compared with it.
     */
    private static final String FIRMWARE = "out_hw_EMG_M_200_fw1703020.mp3";

    /**
     * The cast needs the Robolectric application to be an SXApplication, otherwise building the
     * test instance fails for every test.
     */
    private final SXApplication app = (SXApplication) RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test method, so each test gets its own Host, and the
     * sensor is always the one that Host owns.
     */
    private final Host host = new Host();
    private final SensorStandIn sensor = host.sensor;
    /**
     * Used both to seed values before host.start and to read what the screens stored, such as
     * device_address, is_fw_update and device_firmware.
     */
    private final AppSettings settings = new AppSettings(app);
    /**
     * The client from getInstance is the one the tests query for connection, history and update
     * state.
     */
    private final GeneralClient client = GeneralClient.getInstance();

    @After
    public void tearDown() {
        // Runs after each test whether it passed or failed, so Host is stopped in either case.
        host.stop();
    }

    // ---- job 1 ----

    @Test
    public void firstRunSplashFindsConnectsStoresAndSubscribes() {
        // No device_address is written beforehand, so the splash has to find the sensor itself
        // within four seconds of looper time and then store it and subscribe to both
        // characteristics.
        host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(4);
        assertEquals(SensorStandIn.ADDRESS, settings.readString("device_address"));
        assertTrue(sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID));
        assertTrue(sensor.isSubscribed(BleUuids.BATTERY_CHARACTERISTIC_UUID));
    }

    // ---- job 2 ----

    @Test
    public void settingsScanListsTheSensorAndSaveConnectsAndOpensMain() {
        // Off at first, so after seven seconds on the settings screen the list must still be
        // empty.
        sensor.switchOff();
        host.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BluetoothSettingsActivity screen = open(splash, R.id.splash_find_image_view, BluetoothSettingsActivity.class);
        idle(7);
        ListView list = (ListView) screen.findViewById(R.id.bluetooth_setting_list_view);
        assertEquals(0, list.getCount());

        // Only once the sensor is on must the scan button's new scan list exactly one row.
        sensor.switchOn();
        screen.findViewById(R.id.bluetooth_setting_scan_button).performClick();
        idle(7);
        assertEquals(1, list.getCount());
        // Selecting row 0 picks the sensor; the switch then stores is_fw_update as 1 at once,
        // before save is pressed.
        shadowOf(list).performItemClick(0);
        screen.findViewById(R.id.automaticUpdateFwSwitch).performClick();
        assertEquals(1, settings.readInt("is_fw_update"));
        // Save must both start MainAppActivity and store the picked address; the subscription is
        // checked only after four more seconds because the connect happens later on the looper.
        screen.findViewById(R.id.bluetooth_setting_save_button).performClick();
        assertEquals(MainAppActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SensorStandIn.ADDRESS, settings.readString("device_address"));
        idle(4);
        assertTrue(sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID));
        assertEquals("EMG(" + SensorStandIn.ADDRESS + ") FW-1703019", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void withoutBluetoothTheSplashAsksToTurnItOn() {
        // With Bluetooth reported as unsupported and Host started without a sensor, the splash
        // must launch the enable request and show the turn_on_bluetooth toast within a second.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host.withoutSensor().start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(splash).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.turn_on_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingTheDeviceClosesTheOldClientConnectedOrStillConnecting() {
        firstRun();
        // The service's private gatt field holds its current client, read by reflection so it can
        // later be checked as closed.
        BluetoothGatt connected = ReflectionHelpers.getField(host.service, "gatt");
        host.service.changeDevice(sensor.getDevice(), true);
        // off before the retry loop can connect again, so its next client stays connecting
        sensor.switchOff();
        // A tenth of a second of looper time must be enough for the first change to close the
        // connected client.
        idle(0.1);
        assertTrue(shadowOf(connected).isClosed());

        // Waits up to fifteen real seconds for the retry to create the new client; the second
        // change must close it even though it never connected.
        until(() -> ReflectionHelpers.getField(host.service, "gatt") != null, 15);
        BluetoothGatt connecting = ReflectionHelpers.getField(host.service, "gatt");
        host.service.changeDevice(sensor.getDevice(), true);
        assertTrue(shadowOf(connecting).isClosed());
    }

    @Test
    public void saveBeforeTheServiceConnectionArrivesOpensMain() {
        // The address is saved first, so the settings screen has a device to save without any
        // scan.
        settings.writeString("device_address", SensorStandIn.ADDRESS);
        host.start();
        // started and resumed; Android has not delivered the service connection yet
        BluetoothSettingsActivity screen = Robolectric.buildActivity(BluetoothSettingsActivity.class).create().start().resume().get();
        screen.findViewById(R.id.bluetooth_setting_save_button).performClick();
        assertEquals(MainAppActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- job 3 ----

    @Test
    public void mainScreenBarFollowsThePressureWithinTheGainLimit() {
        // firstRun leaves the client connected and the sensor streaming before the level test
        // begins.
        SplashActivity splash = firstRun();
        // A sent level of 120 must come out of the client's history as 100, so the history never
        // shows more than 100 for this input.
        sensor.sendLevel(120);
        idle(0.1);
        assertEquals(100, client.popHistory());
        MainAppActivity main = open(splash, R.id.splash_start_text_view, MainAppActivity.class);
        host.run(2000, 50);
        assertBar(50, main);
        host.run(2000, 100);
        // capped at gain_limit_1 64
        assertBar(64, main);
    }

    @Test
    public void aboutEightSecondsWithoutPressureDisconnectTheSensorUntilItIsTakenUpAgain() throws Exception {
        SplashActivity splash = firstRun();
        MainAppActivity main = open(splash, R.id.splash_start_text_view, MainAppActivity.class);
        // streams until the service's retry loop waits, as it does a while after a connect
        host.until(() -> ((Thread) ReflectionHelpers.getField(host.service, "connectThread")).getState()
                == Thread.State.WAITING, 50);
        // Eight looper seconds without pressure must keep the subscription; two more, ten in all,
        // must end it.
        idle(8);
        assertTrue(sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID));
        idle(2);
        assertFalse(sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID));
        // The service then has to resubscribe within fifteen real seconds, after which streaming
        // at 30 reconnects the client and moves the bar.
        until(() -> sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID), 15);
        host.run(2000, 30);
        assertTrue(client.isConnected());
        assertBar(30, main);
    }

    @Test
    public void aMainScreenOpenedBeforeTheFirstPressureFollowsIt() {
        host.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(4);
        // No level has been sent yet, so the client is not connected when the main screen opens;
        // the screen must still follow once levels arrive.
        assertFalse(client.isConnected());
        MainAppActivity main = open(splash, R.id.splash_start_text_view, MainAppActivity.class);
        host.run(2000, 50);
        assertBar(50, main);
    }

    // ---- job 4 ----

    @Test
    public void batteryShowsOnSettingsAndMainScreensAndZeroHidesIt() {
        SplashActivity splash = firstRun();
        BluetoothSettingsActivity screen = open(splash, R.id.splash_find_image_view, BluetoothSettingsActivity.class);
        // A battery value must reach the settings screen, and later the main screen, within a
        // tenth of a second each.
        sensor.sendBattery(60);
        idle(0.1);
        assertBattery(60, screen);
        MainAppActivity main = open(splash, R.id.splash_start_text_view, MainAppActivity.class);
        sensor.sendBattery(80);
        idle(0.1);
        assertBattery(80, main);
        // A level of 0 hides the battery view instead of showing it empty.
        sensor.sendBattery(0);
        idle(0.1);
        assertEquals(View.GONE, main.findViewById(R.id.batteryview).getVisibility());
    }

    // ---- job 5 ----

    @Test
    public void serviceReconnectsTheSavedSensorAfterADisconnectAndWhenTheScreenComesOn() {
        // The address is saved beforehand and the wait is in real time, because the connect and
        // subscription here come from the service's threads.
        settings.writeString("device_address", SensorStandIn.ADDRESS);
        host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        until(() -> sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID), 15);
        sensor.sendLevel(10);
        idle(0.1);
        assertTrue(client.isConnected());

        // After the sensor drops the link, the client must report disconnected and the
        // subscription must come back without any screen action.
        sensor.disconnect();
        idle(0.1);
        assertFalse(client.isConnected());
        until(() -> sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID), 15);

        // Screen-off must drop the subscription within a tenth of a second, and screen-on must
        // bring it back.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0.1);
        assertFalse(sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        until(() -> sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID), 15);
    }

    @Test
    public void afterAFirstRunConnectTheServiceReconnectsADrop() {
        // Here the address was stored by the splash's first-run search rather than written before
        // the start.
        firstRun();
        sensor.disconnect();
        idle(0.1);
        assertFalse(client.isConnected());
        until(() -> sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID), 15);
    }

    // ---- job 6 ----

    @Test
    public void message24OpensTheUpdateDialogAndWritesEveryPageWithALog() throws Exception {
        // The dialog shows first; device_firmware turning 1703020 marks the end of the update and
        // is waited for in real time.
        AlertDialog dialog = splashWithAnUpdate();
        assertTrue(dialog.isShowing());
        until(() -> settings.readInt("device_firmware") == 1703020, 30);

        byte[] firmware = readAsset(FIRMWARE);
        // The sensor must hold exactly the asset's bytes, sent page by page in the writes that
        // expectedChunks lays out.
        assertArrayEquals(firmware, sensor.acceptedFirmware());
        assertEquals(expectedChunks(firmware.length), sensor.dataChunkSizes());
        assertTrue(sensor.updateEnded());
        // The log folder under external storage is expected to hold the update's log as its first
        // listed file.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "SX-TrainerFiles/Log").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Last page is written"));
        // Splitting on onReady and subtracting one counts its appearances that have more text
        // after them; the log must show it once.
        assertEquals(1, log.split("onReady").length - 1);
        // After twenty looper seconds the done toast must be the latest one and the dialog must be
        // closed.
        idle(20);
        assertEquals(app.getString(R.string.firmwareUpdateDone), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRefusedLastPageFailsTheUpdateFromTheSettingsButton() {
        sensor.setFirmwareVersion(1703021);
        SplashActivity splash = firstRun();
        BluetoothSettingsActivity screen = open(splash, R.id.splash_find_image_view, BluetoothSettingsActivity.class);
        // Page 4 is refused, so the update cannot succeed.
        sensor.refusePage(4);
        View update = screen.findViewById(R.id.bluetooth_setting_update_button);
        // With the sensor at 1703021, the update button must be visible on the settings screen.
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // dialogFinished polls the dialog's secondary progress view as the signal that the
        // transfer has ended.
        until(() -> dialogFinished(dialog), 30);
        idle(20);
        assertEquals(app.getString(R.string.firmwareUpdateError), ShadowToast.getTextOfLatestToast());
        assertFalse(sensor.updateEnded());
        // pages 1-3 once, page 4 three times, 29 writes a page
        assertEquals(6 * 29, sensor.dataChunkSizes().size());
        // The failed update leaves the stored version at the sensor's 1703021, and updateEnded
        // stays false.
        assertEquals(1703021, settings.readInt("device_firmware"));
    }

    @Test
    public void aDropDuringTheTransferStartsItAgainFromPageOneAndTheUpdateEnds() throws Exception {
        splashWithAnUpdate();
        // The link is dropped once at least two pages of 29 writes each have gone out.
        until(() -> sensor.dataChunkSizes().size() >= 2 * 29, 30);
        sensor.disconnect();
        until(() -> settings.readInt("device_firmware") == 1703020, 30);
        byte[] firmware = readAsset(FIRMWARE);
        byte[] accepted = sensor.acceptedFirmware();
        // The accepted bytes include the pages written before the drop, so only the last
        // firmware.length bytes are compared; a full image at the end shows the transfer was sent
        // again from its first page.
        assertArrayEquals(firmware, Arrays.copyOfRange(accepted, accepted.length - firmware.length, accepted.length));
        assertTrue(sensor.updateEnded());
        idle(20);
        assertEquals(app.getString(R.string.firmwareUpdateDone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theUpdateButtonBeforeTheServiceConnectionArrivesStartsTheUpdate() {
        // Address, version and is_equalse_version are seeded so the update button works before the
        // service connection arrives.
        settings.writeString("device_address", SensorStandIn.ADDRESS);
        settings.writeInt("device_firmware", 1703021);
        settings.writeInt("is_equalse_version", 1);
        host.start();
        BluetoothSettingsActivity screen = Robolectric.buildActivity(BluetoothSettingsActivity.class).create().start().resume().get();
        screen.findViewById(R.id.bluetooth_setting_update_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The click must set the client's updating state at once, without waiting for the
        // connection.
        assertTrue(client.isFirmwareUpdating());
        until(() -> settings.readInt("device_firmware") == 1703020, 30);
    }

    @Test
    public void aSplashClosedWhileTheResultShowsLeavesNoBindingAndTheNextScreenBinds() {
        // With is_fw_update set and the sensor at 1703021, the splash starts the update with no
        // click.
        settings.writeInt("is_fw_update", 1);
        sensor.setFirmwareVersion(1703021);
        host.start();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        until(() -> settings.readInt("device_firmware") == 1703020, 30);
        splash.pause().stop().destroy();
        // as after a rotation: the next splash binds the service at once, the closed one never again
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The new splash's serviceConnection must be bound right after setup, while twenty looper
        // seconds later the destroyed splash's connection must not be bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(next, "serviceConnection")));
        idle(20);
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(splash.get(), "serviceConnection")));
    }

    @Test
    public void aSettingsScreenClosedWhileTheResultShowsNoLongerBindsTheService() {
        sensor.setFirmwareVersion(1703021);
        SplashActivity splash = firstRun();
        // The settings screen is built from the intent the splash's find button started, so it
        // opens the way a user would open it.
        splash.findViewById(R.id.splash_find_image_view).performClick();
        ActivityController<BluetoothSettingsActivity> screen = Robolectric.buildActivity(
                BluetoothSettingsActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.bluetooth_setting_update_button).performClick();
        until(() -> settings.readInt("device_firmware") == 1703020, 30);
        // Destroying the screen after the update ended must leave the client not updating, and
        // later looper time must not bind its connection again.
        screen.pause().stop().destroy();
        assertFalse(client.isFirmwareUpdating());
        idle(20);
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(screen.get(), "serviceConnection")));
    }

    // ---- helpers ----

    /** Job 6's path: the splash finds a sensor with a newer firmware and the update on, and opens the update dialog. */
    private AlertDialog splashWithAnUpdate() {
        // With both flags at 1 and the sensor at 1703021, the splash's connect must bring up the
        // dialog within five real seconds.
        settings.writeInt("is_fw_update", 1);
        settings.writeInt("enabled_file_request", 1);
        sensor.setFirmwareVersion(1703021);
        host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Job 1's path: the splash on a first run, connected and streaming. */
    private SplashActivity firstRun() {
        // Four looper seconds for the connect, after which host.run must leave the client
        // connected before the test goes on.
        host.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(4);
        host.run(500, 20);
        assertTrue(client.isConnected());
        return splash;
    }

    /** Taps a view and brings up the activity it starts. */
    private <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        // Takes the intent from the shadow's started-activity queue, checks its target class, and
        // builds the activity from that same intent so any extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void idle(double seconds) {
        // Only the main looper's clock moves; seconds become whole milliseconds by truncation, so
        // 0.1 gives 100 ms and 0.002 gives 2 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Lets real and app time pass together (the service's and loader's threads) until the condition holds. */
    private static void until(BooleanSupplier condition, int seconds) {
        // The deadline is wall-clock time, so the limit counts real seconds however much looper
        // time passes.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Checked only after the condition fails, so a condition that already holds returns at
            // once.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass moves the looper by 2 ms and sleeps 2 ms, so main-looper callbacks and
            // background threads both move forward.
            idle(0.002);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt fails the test as an AssertionError instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static void assertBattery(int level, Activity screen) {
        View battery = screen.findViewById(R.id.batteryview);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // mLevel is the battery view's private field, read by reflection to get the level it last
        // received.
        assertEquals(level, (int) ReflectionHelpers.getField(battery, "mLevel"));
    }

    /** The main screen's bar at a steady level: gain_limit_2 32 scales it by 32 / 4; the block is 32 x 8 high. */
    private static void assertBar(int level, MainAppActivity main) {
        View block = main.findViewById(R.id.statusBlockTestBollards);
        // Worked example: level 50 with a 512-pixel block gives (int) (50 * 8 * 512 / 256f) = 800;
        // the float keeps fractions until the int cast truncates them.
        assertEquals((int) (level * 8 * block.getHeight() / 256f), main.findViewById(R.id.statusLine).getLayoutParams().height);
    }

    private static boolean dialogFinished(AlertDialog dialog) {
        // The visibility of the dialog's android.R.id.secondaryProgress view serves as the
        // finished signal.
        return dialog.findViewById(android.R.id.secondaryProgress).getVisibility() == View.VISIBLE;
    }

    private static List<Integer> expectedChunks(int length) {
        List<Integer> chunks = new ArrayList<>();
        // Pages of PAGE_SIZE bytes, the last possibly shorter, are each cut into 18-byte writes
        // with the remainder last, so a final 40-byte page gives 18, 18, 4; no write crosses a
        // page boundary.
        for (int page = 0; page < length; page += SensorStandIn.PAGE_SIZE) {
            int size = Math.min(SensorStandIn.PAGE_SIZE, length - page);
            for (int sent = 0; sent < size; sent += 18)
                chunks.add(Math.min(18, size - sent));
        }
        return chunks;
    }

    private byte[] readAsset(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the asset stream even when a read throws.
        try (InputStream in = app.getAssets().open(name)) {
            byte[] buffer = new byte[4096];
            // Copies through a 4 KB buffer until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
