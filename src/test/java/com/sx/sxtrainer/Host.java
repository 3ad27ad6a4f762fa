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

import com.sx.sxtrainer.device.SensorStandIn;
import com.sx.sxtrainer.service.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** The host's part for tests and the start: permissions, the sensor, the app's service, time and screenshots. */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SensorStandIn sensor = new SensorStandIn();
    public BluetoothService service;

    /** Grants what the app asks for, gives every media source a length, attaches the sensor and lets bindService reach the app's service. */
    public Host start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sensor.attach(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent = new Intent(app, BluetoothService.class);
        service = Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(intent));
        return this;
    }

    /** Runs the main looper for the given app time while the sensor sends the given level every 125 ms. */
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
