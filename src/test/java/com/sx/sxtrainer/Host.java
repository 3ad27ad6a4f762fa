package com.sx.sxtrainer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.device.SensorStandIn;
import com.sx.sxtrainer.service.BluetoothService;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.session.MediaMode;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
        client.resetHistory();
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

    /** Runs the main looper in 125 ms steps, the sensor sending the level each step, until done or 60 s real time. */
    public void until(Callable<Boolean> done, int level) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() >= deadline)
                throw new AssertionError("timed out");
            run(125, level);
            Thread.sleep(1);
        }
    }

    /** Android's part for a video on a surface view: the surface is created and the player the app makes there prepared. */
    public static ShadowMediaPlayer play(SurfaceView surface) {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        player.invokePreparedListener();
        return player;
    }

    public static void screenshot(Activity activity, String name) throws IOException {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    public static void screenshot(Dialog dialog, String name) throws IOException {
        screenshot(dialog.getWindow().getDecorView(), name);
    }

    private static void screenshot(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Android gives a text toast its view (a layout holding the text) in apps that target below 30, as this one does. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, int text, int duration) {
            return makeText(context, context.getString(text), duration);
        }

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout view = new LinearLayout(context);
            TextView textView = new TextView(context);
            textView.setText(text);
            view.addView(textView);
            toast.setView(view);
            return toast;
        }
    }
}
