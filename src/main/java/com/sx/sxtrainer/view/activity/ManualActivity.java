/*
 * Shows the bundled user manual as a PDF: the "help_ru.pdf" asset when the device language starts
 * with "ru", otherwise "help.pdf". In both cases the zoom is pinned to one level that depends on
 * whether the screen is extra large. While started it binds BluetoothService, starting it first if
 * it is not running, asks it to reconnect when the session is not connected, and in onStop stops
 * the link unless a back press cleared AppState.isStop.
 */
package com.sx.sxtrainer.view.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.github.barteksc.pdfviewer.PDFView;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.service.BluetoothService;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.view.navigation.BaseActivity;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class ManualActivity extends BaseActivity {

    private BluetoothService bluetoothService;
    /**
     * Set to true in onStart right after binding, not only in the connection callback.
     */
    private boolean serviceBound = false;

    @Override
    public void onBackPressed() {
        // Clearing isStop here keeps the Bluetooth link alive through the onStop that follows this
        // back navigation.
        AppState.isStop = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        Fabric.with(this, new Crashlytics());
        // Keeps the screen awake while the manual is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Close goes through onBackPressed, so isStop is cleared and the link survives.
        Button closeButton = (Button) findViewById(R.id.manual_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        PDFView pdfView = (PDFView) findViewById(R.id.manual_web_view);

        // Only the language code of the default locale is checked, so any Russian locale picks the
        // Russian manual.
        if (Locale.getDefault().getLanguage().toLowerCase().startsWith("ru")) {
            // The zoom is 2.4 on most screens and 2.2 on extra large screens.
            float maxZoom = 2.4f;
            if ((getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                maxZoom = 2.2f;
            }
            // Loads the asset with vertical scrolling from the first page, with no annotations, no
            // password and no scroll handle.
            pdfView.fromAsset("help_ru.pdf").swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(false)
                    .password(null)
                    .scrollHandle(null)
                    .enableSwipe(true)
                    .load();
            // Setting the minimum, middle and maximum zoom to the same value as the current zoom
            // keeps the page at this one level.
            pdfView.zoomTo(maxZoom);
            pdfView.setMinZoom(maxZoom);
            pdfView.setMidZoom(maxZoom);
            pdfView.setMaxZoom(maxZoom);
        } else {

            // Same zoom choice as the Russian branch; only the asset differs.
            float maxZoom = 2.4f;
            if ((getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                maxZoom = 2.2f;
            }
            pdfView.fromAsset("help.pdf").swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(false)
                    .password(null)
                    .scrollHandle(null)
                    .enableSwipe(true)
                    .load();
            pdfView.zoomTo(maxZoom);
            pdfView.setMinZoom(maxZoom);
            pdfView.setMidZoom(maxZoom);
            pdfView.setMaxZoom(maxZoom);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // finished is false while paused and true again in onResume.
        AppState.finished = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.finished = true;
        // On the first start bluetoothService is still null here, and onServiceConnected makes the
        // same reconnect check.
        if (bluetoothService != null && !getSession().isConnected()) {
            bluetoothService.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        enableImmersiveMode();

        // A running service is only bound; otherwise it is first started, which keeps it alive
        // after this screen unbinds, and then bound.
        if (isServiceRunning(BluetoothService.class)) {
            Intent intent = new Intent(this, BluetoothService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent startService = new Intent(this, BluetoothService.class);
            startService(startService);
            Intent bindService = new Intent(this, BluetoothService.class);
            bindService(bindService, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound from here on, so onStop unbinds even before the connect callback has come.
        serviceBound = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppState.activityVisible = false;
        // isStop holds for one stop only and is then reset to true, so any exit that did
        // not clear it drops the link.
        if (bluetoothService != null && AppState.isStop) {
            bluetoothService.stop();
        }
        AppState.isStop = true;

        if (serviceBound) {
            // serviceBound is true from the bind in onStart until this unbind or the disconnect
            // callback.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    // ---------------- Service Connection --
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logMessage("Service is connected");
            serviceBound = true;
            // The cast requires the service to return its BluetoothBinder, which holds when the
            // service runs in this process.
            BluetoothService.BluetoothBinder binder = (BluetoothService.BluetoothBinder) service;
            bluetoothService = binder.getService();

            if (bluetoothService != null && !getSession().isConnected()) {
                bluetoothService.resume();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logMessage("Service is disconnected");
            serviceBound = false;
            bluetoothService = null;
        }
    };

    // ------------- Log Methods ---------------
    private void logMessage(String message) {
        Log.i("TrainerLog", this.getClass().getSimpleName() + " " + message);
    }

    private void enableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        });
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services; the match is by class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private GeneralClient getSession() {
        return GeneralClient.getInstance();
    }

}
