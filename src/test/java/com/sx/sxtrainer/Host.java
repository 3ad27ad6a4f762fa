package com.sx.sxtrainer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.device.SensorStandIn;
import com.sx.sxtrainer.service.BluetoothService;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.session.MediaMode;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** The host's part for tests and the start: the app's static state, permissions, the sensor, media, the app's service, time and screenshots. */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SensorStandIn sensor = new SensorStandIn();
    public BluetoothService service;
    private ServiceController<BluetoothService> controller;
    private boolean permissions = true;
    private boolean sensorInRange = true;

    /** For start(): the user has not answered the app's permission requests yet, so nothing is granted. */
    public Host withoutPermissions() {
        permissions = false;
        return this;
    }

    /** For start(): no sensor is attached (a test that feeds the pressure to GeneralClient itself). */
    public Host withoutSensor() {
        sensorInRange = false;
        return this;
    }

    /**
     * Puts the app's static state back to a fresh start, grants what the app asks for, attaches the
     * sensor, gives every media source a length and lets bindService reach the app's service.
     */
    public Host start() {
        reset();
        if (permissions)
            grant();
        if (sensorInRange)
            sensor.attach(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent = new Intent(app, BluetoothService.class);
        controller = Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(intent));
        return this;
    }

    /** The user grants location and storage. */
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Destroys the app's service, as Android does when the app goes. */
    public void stop() {
        if (controller != null)
            controller.destroy();
    }

    /** The app's static state outlives a test in this JVM: back to the values of a fresh start. */
    public static void reset() {
        FragmentNavigator.getInstance().clearStack();
        AppState.movieShown = AppState.manualShown = AppState.resultsShown = AppState.videosPending = false;
        AppState.isBarsEnd = AppState.isOneServiceEnd = AppState.isBarsMode = AppState.autoStartCycle = false;
        AppState.debugMode = AppState.finished = false;
        AppState.isStop = true;
        AppState.gainScaleY = 0;
        BluetoothService.screenOn = true;
        GeneralClient client = GeneralClient.getInstance();
        client.setConnected(false);
        client.setFirmwareUpdating(false);
        client.setReady(false);
        client.setMode(MediaMode.RELAX_SHOW_MEDIA);
        client.setIntensity(0);
        client.resetCounts();
    }

    /** A length for one media source, in place of the one start() gives every source. */
    public static void media(String source, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Runs the main looper for the given app time while the sensor sends the given level (none if negative) every 125 ms. */
    public void run(long millis, int level) {
        for (long t = 0; t < millis; t += 125) {
            if (level >= 0)
                sensor.sendLevel(level);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
        }
    }

    public static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
