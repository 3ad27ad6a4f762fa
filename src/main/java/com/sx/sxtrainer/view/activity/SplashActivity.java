/*
 * A start screen that plays a start sound, shows the app version and offers buttons for the main
 * screen, the manual, Bluetooth settings and exit, plus a developer-settings button that ten quick
 * taps on the version text show or hide. On create it asks for coarse location on Android M and
 * later before initializing the DeviceScanner. While no device address is saved and location
 * conditions allow, it scans, and the first device found is connected through the BluetoothService
 * bound in onStart and unbound in onStop. AppState.isStop is set false by the navigation buttons
 * and decides whether onStop also stops the service. Message 24 starts a firmware update: the
 * service is stopped and unbound, the shared client is flagged as updating, and a FirmwareUpdater
 * runs behind a progress dialog. After onFinished and a 20 second delay, cancelUpdateFirmware
 * clears the flag and binds the service again.
 */
package com.sx.sxtrainer.view.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.GainConfig;
import com.sx.sxtrainer.chart.ResultStorage;
import com.sx.sxtrainer.logging.Logger;
import com.sx.sxtrainer.util.ble.DeviceScanner;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.settings.GainSettings;
import com.sx.sxtrainer.service.BluetoothService;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.firmware.FirmwareUpdater;
import com.sx.sxtrainer.sound.SoundPlayer;
import com.sx.sxtrainer.view.application.SXApplication;
import com.sx.sxtrainer.view.navigation.BaseActivity;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity implements Handler.Callback, FirmwareUpdater.UpdateListener, DeviceScanner.ScanListener {
    private TextView versionTextView = null;
    private TextView startTextView = null;
    private ImageView findImageView = null;
    private TextView manualTextView = null;
    private TextView exitTextView = null;
    private SoundPlayer deviceState = null;
    private Handler handler;
    private AppSettings preferences;
    private MediaPlayer startSound;
    private BluetoothService bluetoothService;
    private DeviceScanner bluetoothScanner;
    /**
     * Null means the next device reported by a scan may be taken. Every scan start resets it to
     * null, and onDeviceFound keeps only the first device found after that. startFirmwareUpdate
     * overwrites it with the device looked up from the saved address.
     */
    private BluetoothDevice currentDevice = null;
    private boolean connecting = false;
    private AlertDialog firmwareDialog;
    private ProgressBar progressBar;
    private ProgressBar secondaryProgressBar;
    /**
     * Non-null only from startFirmwareUpdate until cancelUpdateFirmware or onDestroy cancels the
     * task and drops the reference.
     */
    private FirmwareUpdater firmwareUpdateTask;
    /**
     * Counts failed updates within this activity instance and goes back to 0 on a success. With
     * two failures in a row the count reaches 2 and AppState.firmwareUpdateFailed is set.
     */
    private int firmwareErrorCount = 0;
    private ImageButton developerSettingsButton;


    /**
     * Every log line uses the tag "Esfer0", prefixed with this class's simple name.
     */
    private void logMessage(String message) {
        Log.i("Esfer0", getClass().getSimpleName() + " " + message);
    }

    /**
     * Compares fully qualified class names against the running services the ActivityManager
     * reports. The result decides whether the code only binds to BluetoothService or starts it
     * first and then binds.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the GPS provider is checked. With network location alone this returns false, so scans
     * on Android M and later are skipped.
     */
    private boolean isGpsEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Each navigation button sets AppState.isStop to false before starting the next screen, so the
     * onStop that follows keeps the service running. Start also finishes this activity, while
     * manual and Bluetooth settings leave it on the back stack.
     */
    private void setupClickListeners() {
        // Opens the main screen
        startTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isStop = false;
                logMessage("initListeners Util.isStop" + AppState.isStop);
                Intent intent = new Intent(SplashActivity.this, MainAppActivity.class);
                startActivity(intent);
                finish();
            }
        });
        exitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit stops the service without checking that it runs, then finishAffinity closes
                // every activity in this task.
                stopService(new Intent(SplashActivity.this, BluetoothService.class));
                finishAffinity();
            }
        });
        manualTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppState.isStop = false;
                startActivity(new Intent(SplashActivity.this, ManualActivity.class));
            }
        });
        findImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isStop = false;
                Intent intent = new Intent(SplashActivity.this, BluetoothSettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Exit stops the service only
     * if it is running and finishes only this activity. The other button re-applies immersive mode
     * after dismissing.
     */
    private void showExitDialog() {
        android.support.v7.app.AlertDialog.Builder alert_box = new android.support.v7.app.AlertDialog.Builder(this);
        alert_box.setTitle(getString(R.string.dialog_exit))
                .setIcon(R.drawable.ic_alert_black_48dp)
                .setMessage(getString(R.string.alert_dialog_message))
                .setPositiveButton(getString(R.string.dialog_button_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isServiceRunning(BluetoothService.class)) {
                            stopService(new Intent(SplashActivity.this, BluetoothService.class));
                        }
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        hideSystemUi();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * The flags are set once, then a listener sets them again whenever the fullscreen bit is found
     * cleared. Each call registers a new listener, which replaces the earlier one on the decor
     * view.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Re-hide the system bars whenever they come back
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                }
            }
        });
    }

    /**
     * Back never closes the screen directly; it always goes through the exit dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * The scanner is created and its callbacks set up before the permission request, because
     * onRequestPermissionsResult calls bluetoothScanner.initBluetooth.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Fabric.with(this, new Crashlytics());
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preferences = new AppSettings(getApplicationContext());
        handler = new Handler();

        bluetoothScanner = new DeviceScanner(this, this);
        bluetoothScanner.initScanCallbacks();

        // On M and later the scanner is initialized here only if coarse location is already
        // granted. Otherwise the request with code 100 defers that to onRequestPermissionsResult.
        // Below M the permission comes with installation, so the scanner is initialized at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            } else {
                logMessage("bluetoothScan.initBluetooth()1");
                bluetoothScanner.initBluetooth();
            }
        } else {
            logMessage("bluetoothScan.initBluetooth()2");
            bluetoothScanner.initBluetooth();
        }

        // The start sound plays once per create and is released in onStop.
        startSound = MediaPlayer.create(this, R.raw.start);
        startSound.start();

        versionTextView = (TextView) findViewById(R.id.versionTextView);

        startTextView = (TextView) findViewById(R.id.splash_start_text_view);
        findImageView = (ImageView) findViewById(R.id.splash_find_image_view);
        manualTextView = (TextView) findViewById(R.id.splash_manual_text_view);
        exitTextView = (TextView) findViewById(R.id.splash_exit_text_view);
        developerSettingsButton = (ImageButton) findViewById(R.id.developerSettingsImageButton);

        try {
            // Produces text like "version name, build №code" from package info that is read twice.
            // If the package is not found, the text keeps its layout value.
            versionTextView.setText(getString(R.string.version_txt) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ", " + getString(R.string.build_txt) + " \u2116" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Any stored value other than 0 shows the developer button.
        if (preferences.readInt("visible_dev_settings") == 0) {
            developerSettingsButton.setVisibility(View.GONE);
        } else {
            developerSettingsButton.setVisibility(View.VISIBLE);
        }

        developerSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isStop = false;
                Intent intent = new Intent(SplashActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // Ten quick taps on the version text toggle the developer settings button
        versionTextView.setOnClickListener(new View.OnClickListener() {
            // lastClickTime starts at 0, so the first tap sees a huge elapsed time and starts a
            // count at 1.
            private long lastClickTime;
            private final long intervalMillis = TimeUnit.SECONDS.toMillis(1);
            private final int requiredClicks;
            private int clickCount;

            {
                requiredClicks = 10;
                clickCount = 0;
            }

            @Override
            public void onClick(View v) {
                // A tap more than 1000 ms after the previous one starts a new burst and counts as
                // its first tap, so the toggle fires on the tenth tap of a quick burst.
                long elapsedTime = (System.currentTimeMillis() - lastClickTime);
                lastClickTime = System.currentTimeMillis();
                // A gap of exactly 1000 ms still counts as the same burst. For example, if there
                // is a 1.5 s pause after the seventh tap, the count restarts at 1 and nine more
                // quick taps are needed.
                if (elapsedTime <= intervalMillis) {
                    clickCount++;
                } else {
                    clickCount = 1;
                }
                Log.i("Esfer0", "coaunt " + clickCount);
                // The count resets to 0 before toggling, so showing or hiding again needs another
                // burst of ten. The new state is written to preferences, so onCreate restores it
                // on the next launch.
                if (clickCount >= 10) {
                    clickCount = 0;
                    if (preferences.readInt("visible_dev_settings") == 0) {
                        developerSettingsButton.setVisibility(View.VISIBLE);
                        preferences.writeInt("visible_dev_settings", 1);
                    } else {
                        developerSettingsButton.setVisibility(View.GONE);
                        preferences.writeInt("visible_dev_settings", 0);
                    }
                }
            }
        });

        ((SXApplication) getApplication()).setCallback(SplashActivity.this);
        Log.i("Esfer0", "isMyServiceRunning(: " + this.isServiceRunning(BluetoothService.class));

        // Gain loading and folder cleanup run only when both storage permissions are already
        // granted; this activity does not request them. When loading from file reports false, the
        // gain settings fall back to defaults.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (!GainConfig.loadFromFile(new GainSettings(getApplicationContext()), getApplicationContext())) {

                GainConfig.loadDefaults(new GainSettings(getApplicationContext()));
            }
            // The flag is cleared before the delete, so the SX-TrainerFiles folder under external
            // storage is removed at most once for each time the flag is set to 1.
            if (preferences.readInt("start_one_app") == 1) {
                preferences.writeInt("start_one_app", 0);
                logMessage("deleteAppFolder");
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SX-TrainerFiles");
                ResultStorage.deleteRecursive(dir);
            }
        }
        // Listeners are attached last, after every view they use has been found.
        setupClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed step after a result needs this activity's window and binding, so it goes with
        // the activity; the updating flag it would clear is cleared here, so the next screen binds.
        handler.removeCallbacksAndMessages(null);
        // Only a task whose status is FINISHED clears the updating flag here. In every case the
        // task is then cancelled and its reference dropped.
        if (firmwareUpdateTask != null) {
            if (firmwareUpdateTask.getStatus() == FirmwareUpdater.Status.FINISHED) {
                getDeviceManager().setFirmwareUpdating(false);
            }
            firmwareUpdateTask.cancel(true);
            firmwareUpdateTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Together with onResume, this keeps AppState.finished true only while this screen is in
        // the resumed state.
        AppState.finished = false;
    }

    /**
     * Request code 100 matches the location request in onCreate. On a grant the scanner is
     * initialized and, if no address is saved, a scan starts. On a denial nothing happens, and the
     * scans in onResume and onServiceConnected are skipped because they recheck the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    logMessage("PERMISSION_GRANTED");
                    bluetoothScanner.initBluetooth();
                    // Check for existing device
                    if (preferences.readString("device_address") == null) {
                        // The two version branches exclude each other, so at most one scan starts.
                        // On M and later a scan also needs GPS on; below M it runs
                        // unconditionally.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (isGpsEnabled()) {
                                currentDevice = null;
                                bluetoothScanner.scanDevice();
                            }
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            currentDevice = null;
                            bluetoothScanner.scanDevice();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.finished = true;
        // bluetoothService is still null before the binding completes, so onServiceConnected
        // repeats this resume and scan logic.
        if (bluetoothService != null && !getDeviceManager().isConnected() && !getDeviceManager().isFirmwareUpdating()) {
            bluetoothService.resume();
        }

        if (preferences.readString("device_address") == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isGpsEnabled()) {
                    // The permission is checked here because onResume also runs while the request
                    // from onCreate is still unanswered.
                    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        currentDevice = null;
                        bluetoothScanner.scanDevice();
                    }
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                currentDevice = null;
                bluetoothScanner.scanDevice();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideSystemUi();
        // No binding happens while an update is marked; cancelUpdateFirmware binds once the update
        // ends. If the service is not running, it is started before binding, so it is a started
        // service and outlives the unbind in onStop.
        if (!getDeviceManager().isFirmwareUpdating()) {
            if (isServiceRunning(BluetoothService.class)) {
                bindService(new Intent(this, BluetoothService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Intent intent = new Intent(this, BluetoothService.class);
                startService(intent);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * isStop still true here means the screen was left without a navigation button, so the service
     * is stopped. The flag is then set back to true for the next stop, and the service is unbound
     * if bound.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (startSound != null) {
            startSound.release();
            startSound = null;
        }
        AppState.activityVisible = false;
        logMessage("onStop() Util.isStop" + AppState.isStop);
        if (bluetoothService != null) {
            if (AppState.isStop) {
                bluetoothService.stop();
            }
        }

        AppState.isStop = true;

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Set true only when the connection callback arrives, and false on disconnect, on unbind or in
     * disconnectService. It guards unbindService, which throws if the connection is not
     * registered.
     */
    private boolean serviceBound = false;

    /**
     * The cast to BluetoothBinder assumes a local binder from the same process. After getting the
     * service, this repeats onResume's resume and scan checks, since onResume may have run before
     * the binding finished.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logMessage("Service is connected");
            serviceBound = true;
            BluetoothService.BluetoothBinder binder = (BluetoothService.BluetoothBinder) service;
            bluetoothService = binder.getService();
            if (bluetoothService != null && !getDeviceManager().isConnected() && !getDeviceManager().isFirmwareUpdating()) {
                bluetoothService.resume();
            }
            if (preferences.readString("device_address") == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isGpsEnabled()) {
                        int permissionCheck = ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            currentDevice = null;
                            bluetoothScanner.scanDevice();
                        }
                    }
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    currentDevice = null;
                    bluetoothScanner.scanDevice();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service's process is lost, not on unbindService, so the
            // references are cleared here as well as in onStop and disconnectService.
            logMessage("Service is disconnected");
            serviceBound = false;
            bluetoothService = null;
        }
    };

    /**
     * Used both when the dialog is cancelled and 20 s after onFinished. The updating flag is
     * cleared before binding so that onServiceConnected's isFirmwareUpdating check passes and the
     * service resumes.
     */
    private void cancelUpdateFirmware() {
        logMessage("cancelUpdateFirmware");
        hideSystemUi();
        if (firmwareUpdateTask != null) {
            firmwareUpdateTask.cancel(true);
            firmwareUpdateTask = null;
        }
        getDeviceManager().setFirmwareUpdating(false);
        if (isServiceRunning(BluetoothService.class)) {
            bindService(new Intent(this, BluetoothService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent intent = new Intent(this, BluetoothService.class);
            startService(intent);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * For request 101, resultCode 0 equals RESULT_CANCELED and only shows a toast. Any other
     * result starts the service if needed, without binding, then scans as elsewhere. Request 103
     * returns from the location settings opened by onLocationRequired and scans whatever the
     * result, since isGpsEnabled rechecks the state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                hideSystemUi();
                if (resultCode == 0) {
                    Toast.makeText(this, getString(R.string.turn_on_bluetooth), Toast.LENGTH_SHORT).show();
                } else {
                    if (!isServiceRunning(BluetoothService.class)) {
                        startService(new Intent(SplashActivity.this, BluetoothService.class));
                    }
                    if (preferences.readString("device_address") == null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (isGpsEnabled()) {
                                currentDevice = null;
                                bluetoothScanner.scanDevice();
                            }
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            currentDevice = null;
                            bluetoothScanner.scanDevice();
                        }
                    }
                }
                break;
            case 103:
                if (preferences.readString("device_address") == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (isGpsEnabled()) {
                            currentDevice = null;
                            bluetoothScanner.scanDevice();
                        }
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        currentDevice = null;
                        bluetoothScanner.scanDevice();
                    }
                }
                hideSystemUi();
                break;
        }
    }

    /**
     * Connection and updating flags live in this shared client instance rather than in the
     * activity, so they are read the same way across screens.
     */
    private GeneralClient getDeviceManager() {
        return GeneralClient.getInstance();
    }

    /**
     * Callback of FirmwareUpdater
     *
     * @param pages The number of pages that will be sent. It can be used to initialize a progress dialog.
     */
    @Override
    public void onTotalPages(final int pages) {
        // Switches to the upload progress bar and sets its maximum to the page count. The
        // indeterminate bar hides until onFinished shows it again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // handler was created on the main thread in onCreate, so these view changes run on
                // the main thread whichever thread calls onTotalPages.
                secondaryProgressBar.setVisibility(View.GONE);
                progressBar.setMax(pages);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Does nothing without a saved address. The progress bars are found before execute, because
     * onTotalPages and onPageProgress use them.
     */
    private void startFirmwareUpdate() {
        // Check for existing device
        String savedAddress = preferences.readString("device_address");
        if (savedAddress != null) {
            currentDevice = bluetoothScanner.getDeviceByAddress(savedAddress);
            // getDeviceByAddress may return a device or not. The updater receives whatever it
            // returns.
            firmwareUpdateTask = new FirmwareUpdater(currentDevice, this, this);
            View dialogView = getLayoutInflater().inflate(R.layout.firmware_update, null, false);
            firmwareDialog = new AlertDialog.Builder(SplashActivity.this).setTitle(R.string.firmwareUpdateTitle).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelUpdateFirmware();
                }
            }).setView(dialogView).create();
            // Both bars come from the firmware_update layout under Android's built-in progress
            // ids.
            progressBar = (ProgressBar) dialogView.findViewById(android.R.id.progress);
            secondaryProgressBar = (ProgressBar) dialogView.findViewById(android.R.id.secondaryProgress);
            secondaryProgressBar.setVisibility(View.GONE);
            // Runs before the dialog shows and the task executes, so the service has let go of the
            // link and the updating flag is set when the upload begins.
            disconnectService();
            // With cancelable false, back presses and outside taps do not reach the cancel
            // listener. The dialog closes from onFinished after the delay.
            firmwareDialog.setCancelable(false);
            firmwareDialog.show();
            firmwareUpdateTask.execute();
        }
    }

    /**
     * Marking the client as disconnected and updating makes onStart, onResume and
     * onServiceConnected skip binding and resuming until cancelUpdateFirmware clears the flag.
     */
    private void disconnectService() {
        // The service is stopped only when it is bound; message 24 can come before the binding.
        if (bluetoothService != null) {
            bluetoothService.stop();
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        getDeviceManager().setConnected(false);
        getDeviceManager().setFirmwareUpdating(true);
    }

    @Override
    public void onScanStarted() {

    }

    @Override
    public void onScanTimeout() {

    }

    /**
     * Updates the value of current page on progress bar. Called each page.
     *
     * @param page Number of current finished page.
     */
    @Override
    public void onPageProgress(final int page) {
        Logger.logFirmwareUpdate("FW_UPDATE ", "onPageDone " + page, getClass().getSimpleName());
        // The bar's maximum is the page count from onTotalPages. For example, with 200 pages, page
        // 50 fills a quarter of the bar.
        progressBar.setProgress(page);
    }

    /**
     * Callback of FirmwareUpdater. Updates the status of upload.
     */
    @Override
    public void onFinished(final boolean success) {
        // Flags are set on the main thread. A success clears the error count and the failed flag.
        // A failure raises the count, and the failed flag is set when it equals 2. For example,
        // fail, fail sets it; a third failure gives count 3 and the flag stays true until a
        // success.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.logFirmwareUpdate("FW_UPDATE ", "onReady " + success, getClass().getSimpleName());
                int announcementId;
                if (success) {
                    announcementId = R.string.firmwareUpdateDone;
                    AppState.firmwareUpdated = true;
                    firmwareErrorCount = 0;
                    AppState.firmwareUpdateFailed = false;
                    // Every success stores this same fixed value under device_firmware.
                    preferences.writeInt("device_firmware", 1703020);
                } else {
                    announcementId = R.string.firmwareUpdateError;
                    firmwareErrorCount++;
                    AppState.firmwareUpdated = false;
                    Logger.logFirmwareUpdate("FW_UPDATE ", "numberErrorUpdate " + firmwareErrorCount, getClass().getSimpleName());
                    if (firmwareErrorCount == 2) {
                        AppState.firmwareUpdateFailed = true;
                    }
                }
                // The indeterminate bar replaces the page bar for the 20000 ms wait before the
                // result is shown.
                secondaryProgressBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The toast, the dismiss and the rebind all happen together once the delay
                        // ends.
                        Toast.makeText(SplashActivity.this, announcementId, Toast.LENGTH_LONG).show();
                        firmwareDialog.dismiss();
                        cancelUpdateFirmware();
                    }
                }, 20000);
            }
        });
    }

    @Override
    public void onDeviceFound(BluetoothDevice found) {
        // found.getName() is logged without a null check, so found must be non-null.
        logMessage("device  " + found.getName());
        logMessage("currentDevice  " + currentDevice);
        // Only the first device after a reset is kept. If the service is not bound yet, the device
        // is remembered but not connected, and later finds are ignored until the next scan resets
        // currentDevice.
        if (currentDevice == null) {
            currentDevice = found;
            logMessage("mServer != null " + (bluetoothService != null));
            if (bluetoothService != null) {
                bluetoothService.connect(found);
            }
        }
    }

    /**
     * Asks the user to turn on location services.
     */
    @Override
    public void onLocationRequired() {
        // The dialog cannot be cancelled. Enable opens the location settings with request 103,
        // whose result starts a rescan. Close only shows a toast, and no scan follows.
        new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.gps_disable_message)).setPositiveButton(getString(R.string.button_enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 103);
            }
        }).setNegativeButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                Toast.makeText(SplashActivity.this, getString(R.string.turn_gps_message), Toast.LENGTH_SHORT).show();
            }
        }).create().show();
    }

    /**
     * Code 24 starts the firmware update, 22 only logs arg1, and other codes are ignored.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 24:
                Log.i("Esfer0", "UPDATE_FIRMWARE: ");
                startFirmwareUpdate();
                break;
            case 22:
                Log.i("Esfer0", "handleMessage: " + message.arg1);
                break;
        }
        return false;
    }
}
