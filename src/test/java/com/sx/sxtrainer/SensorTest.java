package com.sx.sxtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sx.sxtrainer.device.SensorStandIn;
import com.sx.sxtrainer.firmware.FirmwareUpdater;
import com.sx.sxtrainer.service.BluetoothService;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.util.ble.BleUuids;
import com.sx.sxtrainer.util.ble.DeviceScanner;
import com.sx.sxtrainer.view.application.SXApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The sensor jobs through the app's Bluetooth service and firmware loader, with the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    private static final String FIRMWARE = "out_hw_EMG_M_200_fw1703020.mp3";

    private final SXApplication app = (SXApplication) RuntimeEnvironment.getApplication();
    private final SensorStandIn sensor = new SensorStandIn();

    @Test
    public void livePressureAndBatteryReachTheApp() {
        sensor.attach(app);
        final int[] battery = {-1};
        app.setCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 23)
                    battery[0] = message.arg1;
                return false;
            }
        });
        Intent intent = new Intent(app, BluetoothService.class);
        ServiceController<BluetoothService> controller =
                Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
        final BluetoothService service =
                ((BluetoothService.BluetoothBinder) controller.get().onBind(intent)).getService();

        // Found by a scan, then connected, as the start screen does.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DeviceScanner(activity, new ScanListenerAdapter() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                service.connect(device);
            }
        }).onLocationRequired();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(sensor.isSubscribed(BleUuids.CURRENT_CHARACTERISTIC_UUID));
        assertTrue(sensor.isSubscribed(BleUuids.BATTERY_CHARACTERISTIC_UUID));

        GeneralClient client = GeneralClient.getInstance();
        client.resetCounts();
        sensor.sendLevel(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, client.popHistory());
        assertTrue(client.isConnected());
        sensor.sendLevel(120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, client.popHistory());

        sensor.sendBattery(80);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, battery[0]);
        controller.destroy();
    }

    @Test
    public void firmwareUpdateWritesEveryPageAndFinishesOnce() throws Exception {
        sensor.attach(app);
        Update update = runUpdate();
        assertEquals("[true]", update.finished.toString());
        byte[] firmware = readAsset(FIRMWARE);
        assertArrayEquals(firmware, sensor.acceptedFirmware());
        assertEquals(expectedChunks(firmware.length), sensor.dataChunkSizes());
        assertTrue(sensor.updateEnded());
    }

    @Test
    public void refusedPagesFinishTheUpdateAsFailedOnce() throws Exception {
        sensor.attach(app);
        sensor.refusePages(true);
        Update update = runUpdate();
        assertEquals("[false]", update.finished.toString());
        assertFalse(sensor.updateEnded());
    }

    /** Runs the loader on its background thread while the main looper delivers the device's answers. */
    private Update runUpdate() throws InterruptedException {
        Update update = new Update();
        new FirmwareUpdater(sensor.getDevice(), app, update).execute();
        long deadline = System.currentTimeMillis() + 30000;
        long settle = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(deadline, settle)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!update.finished.isEmpty() && settle == Long.MAX_VALUE)
                settle = System.currentTimeMillis() + 300;
            Thread.sleep(1);
        }
        return update;
    }

    private static List<Integer> expectedChunks(int length) {
        List<Integer> chunks = new ArrayList<>();
        for (int page = 0; page < length; page += SensorStandIn.PAGE_SIZE) {
            int size = Math.min(SensorStandIn.PAGE_SIZE, length - page);
            for (int sent = 0; sent < size; sent += 18)
                chunks.add(Math.min(18, size - sent));
        }
        return chunks;
    }

    private byte[] readAsset(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(name)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static class Update implements FirmwareUpdater.UpdateListener {
        final List<Boolean> finished = new ArrayList<>();

        @Override
        public void onPageProgress(int doneCount) {
        }

        @Override
        public synchronized void onFinished(boolean success) {
            finished.add(success);
        }

        @Override
        public void onTotalPages(int totalPages) {
        }
    }

    private abstract static class ScanListenerAdapter implements DeviceScanner.ScanListener {
        @Override
        public void onScanStarted() {
        }

        @Override
        public void onLocationRequired() {
            fail("the scan asked for location");
        }

        @Override
        public void onScanTimeout() {
        }
    }
}
