/*
 * Runs the main training screen: a left menu that switches fragments through the shared
 * FragmentNavigator, a battery indicator, and a level bar fed from the shared GeneralClient.
 * onCreate sets up storage and gain settings, pads the current series with placeholder cycles,
 * makes sure Bluetooth is on and the service started, and picks the first fragment. onStart binds
 * BluetoothService unless a firmware update runs, onStop unbinds it, and the connection callback
 * resumes the service when the client is neither connected nor updating. A CountDownTimer ticking
 * every 125 ms pops levels, smooths and clamps them and sizes the bar. Firmware updates stop and
 * unbind the service while FirmwareUpdater runs, then rebind 20 seconds after its result.
 */
package com.sx.sxtrainer.view.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.sx.sxtrainer.Constants;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.GainConfig;
import com.sx.sxtrainer.chart.ResultStorage;
import com.sx.sxtrainer.logging.Logger;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.settings.GainSettings;
import com.sx.sxtrainer.database.dao.CycleDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.data.TrainingTimings;
import com.sx.sxtrainer.service.BluetoothService;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.firmware.FirmwareUpdater;
import com.sx.sxtrainer.view.Items.BatteryView;
import com.sx.sxtrainer.view.application.SXApplication;
import com.sx.sxtrainer.view.navigation.BaseActivity;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.LinkedList;

/**
 * Serves as the Handler.Callback for messages handled in handleMessage, as the FirmwareUpdater
 * listener, and as the ActivityCallback that fragments reach through SXApplication.setCallback.
 */
public class MainAppActivity extends BaseActivity implements Handler.Callback, FirmwareUpdater.UpdateListener, ActivityCallback {

    private Button startButton = null;
    private Button stopButton = null;
    private Button movieButton = null;
    private Button resultsButton = null;
    private Button exitButton = null;
    private Button manualButton = null;
    private FrameLayout statusBlock;
    LinearLayout redLine = null;
    private LinearLayout statusLine;
    /**
     * Becomes false once a run of empty ticks has triggered a disconnect, so the same run cannot
     * disconnect again; the next successful pop sets it back to true.
     */
    private boolean flagDataOk = true;
    /**
     * Pixels per level unit: status block height divided by gainLimit * (gainLimit / 4). It stays
     * 0 until a layout pass or the first tick computes it.
     */
    private float heightCoefficient;
    private BatteryView batteryView;
    /**
     * Consecutive ticks in which popHistory threw; reset by any successful pop and after each
     * disconnect it triggers.
     */
    private int emptyTickCount;
    /**
     * Scaled levels in arrival order, read from the tail for smoothing. Nulled in onDestroy, which
     * is why onStop and the hide branch check for null.
     */
    private LinkedList<Integer> recentLevels;
    /**
     * Created near the end of onCreate, so callers that may run earlier check it for null.
     */
    private CountDownTimer drawTask;
    private Handler handler;
    private Toast toast;
    private GainSettings limitPrefs;
    private AppSettings appPrefs;
    /**
     * Counts failed updates for this activity instance only; it starts at 0 again whenever the
     * activity is recreated.
     */
    private int firmwareErrorCount = 0;
    /**
     * Tracks whether unbindService may be called; unbinding a connection that is not bound throws,
     * so onStop and stopBluetoothSession check this first.
     */
    private boolean serviceBound = false;
    private FrameLayout leftMenuLayout;
    private AlertDialog firmwareDialog;
    private FirmwareUpdater firmwareUpdater;
    private boolean showRedLine;
    private boolean destroyed;
    private BluetoothService mBluetoothService;
    private ProgressBar updateProgress;
    private ProgressBar updateSecondaryProgress;

    /**
     * Kept in one field because bindService and unbindService must receive the same connection
     * object.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log("Service is connected");
            serviceBound = true;
            BluetoothService.BluetoothBinder binder = (BluetoothService.BluetoothBinder) service;
            mBluetoothService = binder.getService();
            if (mBluetoothService != null) {
                // The service is resumed only when no link is up and no firmware update holds the
                // device; otherwise it would compete with the updater or reopen an existing
                // connection.
                if ((!client().isConnected()) && (!client().isFirmwareUpdating())) {
                    mBluetoothService.resume();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service process dies unexpectedly, not on unbindService, so
            // serviceBound is also cleared in onStop and stopBluetoothSession.
            serviceBound = false;
            mBluetoothService = null;
        }
    };

    /**
     * Enables or disables each given button and restyles it. The start button gets red drawables
     * when AppState.currentUser is 1 and blue ones otherwise; any other button gets the generic
     * menu drawables. Disabled buttons always get the passive grey text colour.
     */
    private void applyButtonStyle(boolean state, Button... viewElements) {
        for (Button button : viewElements) {
            button.setEnabled(state);
            if (button.getId() == R.id.left_menu_start_button) {
                if (AppState.currentUser == 1) {
                    if (state) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                } else {
                    if (state) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                }
            } else {
                if (state) {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
                    button.setTextColor(getResources().getColor(R.color.font_black));
                } else {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
                    button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                }
            }
        }
    }

    /**
     * Scans the running-service list for an entry whose class name equals serviceClass's name.
     * Callers use the result to choose between bind only and start plus bind.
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

    private void log(String msg) {
        Log.i("TrainerLog", getClass().getSimpleName() + " " + msg);
    }


    /**
     * With no adapter nothing happens. A disabled adapter triggers the system enable prompt under
     * request code 101, and onActivityResult starts the service once Bluetooth is turned on. An
     * enabled adapter starts the service only if it is not already running.
     */
    private void ensureBluetoothService() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 101);
            } else {
                if (!isServiceRunning(BluetoothService.class)) {
                    startService(new Intent(this, BluetoothService.class));
                }
            }
        }
    }

    /**
     * Called from onCreate and again from showButtons; each call replaces the previous listeners.
     * The three menu listeners keep at most one of manualShown, resultsShown and movieShown true.
     * A click on the tab already shown is ignored, so the fragment is not replaced twice.
     */
    private void setButtonListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        movieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((!AppState.movieShown)) {
                    AppState.manualShown = false;
                    AppState.resultsShown = false;
                    AppState.movieShown = true;
                    navigator().replaceFragment(MainAppActivity.this, 10);
                    selectMovieButton();
                }
            }
        });

        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((!AppState.resultsShown)) {
                    AppState.manualShown = false;
                    AppState.resultsShown = true;
                    AppState.movieShown = false;
                    navigator().replaceFragment(MainAppActivity.this, 11);
                    selectResultsButton();
                }
            }
        });


        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppState.manualShown) {
                    AppState.manualShown = true;
                    AppState.resultsShown = false;
                    AppState.movieShown = false;
                    navigator().replaceFragment(MainAppActivity.this, 8);
                    selectManualButton();
                }
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. "Exit" leaves to the splash
     * screen. "No" dismisses it and re-enters immersive mode, which showing the dialog can leave.
     */
    private void showExitDialog() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_exit))
                .setIcon(R.drawable.ic_alert_black_48dp)
                .setMessage(getString(R.string.alert_dialog_message))
                .setPositiveButton(getString(R.string.dialog_button_exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        exitToSplash();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        hideSystemUi();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Does nothing when no device address is stored or no adapter exists. stopBluetoothSession
     * runs before execute, so the service has released the device and set the updating flag before
     * the updater connects. The dialog cannot be dismissed by back or outside touches; its cancel
     * listener restores the service through cancelFirmwareUpdate.
     */
    private void startFirmwareUpdate() {
        String address = appPrefs.readString("device_address");
        if (address != null) {
            BluetoothDevice device = findBluetoothDevice(address);
            if (device != null) {
                firmwareUpdater = new FirmwareUpdater(device, this, this);
                final View dialogView = getLayoutInflater().inflate(R.layout.firmware_update, null, false);
                firmwareDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.firmwareUpdateTitle)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancelFirmwareUpdate();
                            }
                        })
                        .setView(dialogView)
                        .create();
                updateProgress = (ProgressBar) dialogView.findViewById(android.R.id.progress);
                updateSecondaryProgress = (ProgressBar) dialogView.findViewById(android.R.id.secondaryProgress);
                // Progress is hidden until onTotalPages reports a page count; onFinished swaps
                // this bar back in while the result waits.
                updateSecondaryProgress.setVisibility(View.GONE);
                stopBluetoothSession();
                firmwareDialog.setCancelable(false);
                firmwareDialog.show();
                firmwareUpdater.execute();
            }
        }
    }

    /**
     * Sets AppState.gainLimit from "gain_limit_2" before any ticking, because the bar scale
     * depends on it. If the current series' session is missing or fails validate, nothing else
     * happens. Otherwise the missing cycles of both types are inserted and the user's series
     * counter is advanced by one, so the next run works on a new series.
     */
    private void prepareSession() {
        AppState.gainLimit = limitPrefs.readInt("gain_limit_2");
        CycleDao cycleDao = new CycleDao(getApplicationContext());
        SessionDao sessionDao = new SessionDao(getApplicationContext());
        int currentUser = appPrefs.readInt("cur_user");
        int currentSeries;
        if (currentUser == 1) {
            currentSeries = appPrefs.readInt("cur_series_one");
        } else {
            currentSeries = appPrefs.readInt("cur_series_two");
        }
        boolean isSessionCreate = true;
        try {
            // Any exception from the lookup or from validate, including a null session, counts as
            // no session.
            sessionDao.getSession(currentUser, currentSeries).validate();
        } catch (Exception e) {
            isSessionCreate = false;
        }
        log("isSessionCreate " + isSessionCreate);
        if (isSessionCreate) {
            // fill in the cycles of both steps that are still missing for the current series
            for (int i = cycleDao.getMaxCycleNumber(currentUser, currentSeries, 1) + 1; i <= client().getBarCycleCount(currentSeries); i++) {
                // Example: if the highest stored type-1 cycle is 3 and the bar cycle count is 5,
                // cycles 4 and 5 are inserted with the -2 and -3 placeholder values; if 5 or more
                // are stored, nothing is inserted. The start bound is read once, the end bound on
                // each pass.
                TrainingTimings trainingTimings = new TrainingTimings();
                trainingTimings.setCycleKey(sessionDao.getSession(currentUser, currentSeries).getCycleKey());
                trainingTimings.setType(1);
                trainingTimings.setAveragePressure(-2);
                trainingTimings.setEfficiency(-3);
                trainingTimings.setCycleNumber(i);
                trainingTimings.setSessionNumber(currentSeries);
                cycleDao.insertCycle(trainingTimings);
            }
            for (int i = cycleDao.getMaxCycleNumber(currentUser, currentSeries, 2) + 1; i <= client().getFilmCycleCount(currentSeries); i++) {
                TrainingTimings trainingTimings = new TrainingTimings();
                trainingTimings.setCycleKey(sessionDao.getSession(currentUser, currentSeries).getCycleKey());
                trainingTimings.setType(2);
                trainingTimings.setAveragePressure(-2);
                trainingTimings.setEfficiency(-3);
                trainingTimings.setCycleNumber(i);
                trainingTimings.setSessionNumber(currentSeries);
                cycleDao.insertCycle(trainingTimings);
            }
            if (currentUser == 1) {
                // The pre-increment stores the next series number, e.g. 4 becomes 5.
                appPrefs.writeInt("cur_series_one", ++currentSeries);
            } else {
                appPrefs.writeInt("cur_series_two", ++currentSeries);
            }
        }
    }

    private GeneralClient client() {
        return GeneralClient.getInstance();
    }

    private FragmentNavigator navigator() {
        return FragmentNavigator.getInstance();
    }

    /**
     * Frees the device for the firmware updater. The service, when bound, is stopped and unbound,
     * and firmwareUpdating is set to true so that onStart, onResume and onServiceConnected do not
     * rebind or reconnect while the update runs.
     */
    private void stopBluetoothSession() {
        if (mBluetoothService != null) {
            mBluetoothService.stop();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        client().setConnected(false);
        client().setFirmwareUpdating(true);
    }

    /**
     * Also restores the service after a result. The updating flag is cleared before binding, so
     * onServiceConnected sees a disconnected, non-updating client and resumes the service.
     * Starting the service before binding keeps it running after a later unbind.
     */
    private void cancelFirmwareUpdate() {
        log("cancelUpdateFirmware");
        hideSystemUi();
        if (firmwareUpdater != null) {
            firmwareUpdater.cancel(true);
            firmwareUpdater = null;
        }
        client().setFirmwareUpdating(false);
        if (isServiceRunning(BluetoothService.class)) {
            bindService(new Intent(MainAppActivity.this, BluetoothService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent intent = new Intent(MainAppActivity.this, BluetoothService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
    }

    @Override
    public void onTotalPages(int pages) {
        // Posted through the handler because the updater may report from another thread, and views
        // may only be changed on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateSecondaryProgress.setVisibility(View.GONE);
                updateProgress.setMax(pages);
                updateProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setStartButtonBackground(Drawable drawable) {
        startButton.setBackground(drawable);
    }

    @Override
    public void shareImage(Uri source) {
        // Clearing isStop stops the next onStop, caused by the share chooser, from stopping the
        // Bluetooth service.
        AppState.isStop = false;
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, source);
        share.setType("image/jpeg");
        startActivity(share);
    }

    @Override
    public void shareResultFile(String fileName) {
        AppState.isStop = false;
        // The path is built from the external storage root plus SX-TrainerFiles/Results and the
        // given name; the subject line repeats the file name.
        Uri source = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SX-TrainerFiles/Results/" + fileName));
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("vnd.android.cursor.dir/email");
        email.putExtra(Intent.EXTRA_STREAM, source);
        email.putExtra(Intent.EXTRA_SUBJECT, fileName);
        startActivity(email);
    }

    @Override
    public void onFinished(final boolean result) {
        // Marshals the result to the UI thread. On failure the count rises, and when it reaches
        // exactly 2, firmwareUpdateFailed is set; a later success clears both. The dialog stays
        // open 20000 ms before the toast, dismissal and service restore run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int messageId;
                Logger.logFirmwareUpdate("FW_UPDATE ", "onReady " + result, getClass().getSimpleName());
                if (result) {
                    messageId = R.string.firmwareUpdateDone;
                    AppState.firmwareUpdated = true;
                    firmwareErrorCount = 0;
                    AppState.firmwareUpdateFailed = false;
                    appPrefs.writeInt("device_firmware", 1703020);
                } else {
                    messageId = R.string.firmwareUpdateError;
                    firmwareErrorCount++;
                    AppState.firmwareUpdated = false;
                    Logger.logFirmwareUpdate("FW_UPDATE ", "numberErrorUpdate " + firmwareErrorCount, getClass().getSimpleName());
                    if (firmwareErrorCount == 2) {
                        AppState.firmwareUpdateFailed = true;
                    }
                }
                updateSecondaryProgress.setVisibility(View.VISIBLE);
                updateProgress.setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainAppActivity.this, messageId, Toast.LENGTH_LONG).show();
                        firmwareDialog.dismiss();
                        cancelFirmwareUpdate();
                    }
                }, 20000);
            }

        });
    }

    /**
     * getRemoteDevice builds a device object for any well-formed address without checking that it
     * is in range, and throws IllegalArgumentException for a malformed one. A null return means
     * only that no adapter exists.
     */
    public BluetoothDevice findBluetoothDevice(String address) {
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getRemoteDevice(address);
        }
        return null;
    }

    @Override
    public void disconnectBluetooth() {
        // Skipped while updating so it cannot drop the updater's link. The timer is cancelled
        // first, so no further empty ticks pile up while the link closes.
        if (client().isConnected() && !client().isFirmwareUpdating()) {
            if (drawTask != null) {
                drawTask.cancel();
            }
            if (mBluetoothService != null) {
                log("disconectBluetooth()");
                mBluetoothService.disconnectGatt();
            }
        }
    }

    @Override
    public void onPageProgress(int done) {
        log("onPageDone " + done);
        updateProgress.setProgress(done);
    }

    @Override
    public void setRedLineVisible(boolean visible) {
        log("showRedLine " + visible);
        showRedLine = visible;
        if (showRedLine) {
            redLine.setVisibility(View.VISIBLE);
            recentLevels.clear();
            log("showRedLine " + " (drawTask != null && client().isConnected() && isShowRedLine) drawTask.start()" + (drawTask != null && client().isConnected() && showRedLine));
            if (drawTask != null && client().isConnected()) {
                // start() on a running timer would add a second tick chain.
                drawTask.cancel();
                drawTask.start();
            }
            if (statusBlock != null) {
                ViewTreeObserver vto = statusBlock.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Example: a 400 px block with gainLimit 20 gives 400 / (20 * 5) = 4 px
                        // per unit.
                        heightCoefficient = (float) statusBlock.getHeight() / (AppState.gainLimit * (AppState.gainLimit / 4));
                        log("heightCoefficient = " + statusBlock.getHeight());
                        ViewTreeObserver obs = statusLine.getViewTreeObserver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        } else {
            redLine.setVisibility(View.GONE);
            log("showRedLine " + " drawTask != null drawTask.cancel()" + (drawTask != null));
            if (recentLevels != null) {
                recentLevels.clear();
            }
            if (drawTask != null) {
                drawTask.cancel();
            }
        }
    }

    @Override
    public void requestStoragePermission() {
        log("requestPermissionsStorage");
        // Uses request code 101; onRequestPermissionsResult checks only the first result, the read
        // permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
    }

    @Override
    public void exitToSplash() {
        AppState.isStop = false;
        navigator().clearStack();
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void showButtons() {
        applyButtonStyle(false, startButton, stopButton);
        applyButtonStyle(true, manualButton, movieButton, resultsButton, exitButton);
        log("showButton() (drawTask != null && client().isConnected() && isShowRedLine) " + (drawTask != null && client().isConnected() && showRedLine));
        if (drawTask != null && client().isConnected()) {
            drawTask.cancel();
            drawTask.start();
        }
        setButtonListeners();
    }

    @Override
    public void selectMovieButton() {
        movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_active));
        if (resultsButton.isEnabled()) {
            resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
        if (manualButton.isEnabled()) {
            manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
    }

    @Override
    public void selectResultsButton() {
        resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_active));
        if (movieButton.isEnabled()) {
            movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
        if (manualButton.isEnabled()) {
            manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
    }

    @Override
    public void selectManualButton() {
        manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_active));
        if (resultsButton.isEnabled()) {
            resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
        if (movieButton.isEnabled()) {
            movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 24:
                Log.i("TrainerLog", "UPDATE_FIRMWARE: ");
                startFirmwareUpdate();
                break;
            case 22:
                // arg1 4 restarts the bar timer only if the client is connected; arg1 2 stops it
                // and hides the battery view. Other values change nothing.
                if (msg.arg1 == 4) {
                    if (drawTask != null && client().isConnected()) {
                        drawTask.cancel();
                        drawTask.start();
                    }
                }
                if (msg.arg1 == 2) {
                    if (drawTask != null) {
                        drawTask.cancel();
                    }
                    batteryView.setVisibility(View.GONE);
                }
                break;
            case 23:
                log("MESSAGE_STATE_CHANGE_BATTERY" + msg.arg1);
                // A reported battery level of 0 hides the indicator and any other level shows it.
                if (msg.arg1 != 0) {
                    batteryView.setVisibility(View.VISIBLE);
                    batteryView.setmLevel(msg.arg1);
                } else {
                    batteryView.setVisibility(View.GONE);
                }
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (resultCode == 0) {
                Toast.makeText(this, getString(R.string.turn_on_bluetooth), Toast.LENGTH_SHORT).show();
                exitToSplash();
            } else {
                if (!isServiceRunning(BluetoothService.class)) {
                    startService(new Intent(this, BluetoothService.class));
                }
            }
        }
    }


    /**
     * Runs for Long.MAX_VALUE ms, so in practice it only stops when cancelled; onFinish is
     * therefore empty. Every start is preceded by cancel so only one tick chain runs.
     */
    private class DrawTaskTimer extends CountDownTimer {

        private int barHeight;
        private int tickCount = 0;

        DrawTaskTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Covers a tick that arrives before the layout listener has measured the block.
            if (heightCoefficient == 0) {
                heightCoefficient = ((float) statusBlock.getHeight() / (AppState.gainLimit * (AppState.gainLimit / 4)));
            }
            try {
                // Scales the popped level by gainLimit / 4 with integer division, e.g. level 10
                // with gainLimit 20 gives 10 * 5 = 50. IllegalStateException from popHistory marks
                // a tick with no data.
                barHeight = MainAppActivity.this.client().popHistory() * (AppState.gainLimit / 4);
                flagDataOk = true;
                emptyTickCount = 0;
            } catch (IllegalStateException e) {
                emptyTickCount++;
                log("MAIN TICK " + "flagData" + emptyTickCount);
                // At 125 ms per tick, 65 empty ticks are about 8.1 s without data before the link
                // is dropped.
                if (flagDataOk && (emptyTickCount >= 65)) {
                    flagDataOk = false;
                    emptyTickCount = 0;
                    log("MAIN TICK " + "disconectBluetooth()");
                    disconnectBluetooth();
                }
                return;
            }

            // the bar shows the average of the latest levels
            ViewGroup.LayoutParams params = statusLine.getLayoutParams();
            recentLevels.addLast(barHeight);
            // Once more than SMOOTHING_WINDOW levels are stored, the bar is the mean of the last
            // SMOOTHING_WINDOW of them. The list itself is never trimmed here; it is only emptied by
            // the red-line toggle, onStop and onDestroy.
            if (recentLevels.size() > Constants.SMOOTHING_WINDOW.intValue()) {
                int start = recentLevels.size() - Constants.SMOOTHING_WINDOW.intValue();
                int acc = 0;
                for (int i = start; i < recentLevels.size(); i++) {
                    acc += recentLevels.get(i).intValue();
                }
                barHeight = acc / Constants.SMOOTHING_WINDOW.intValue();
                // Clamps the mean to 0..gain_limit_1 * (gainLimit / 4); with gain_limit_1 of 8 and
                // gainLimit 20 the cap is 40.
                if (barHeight < 0) {
                    barHeight = 0;
                } else if (barHeight > limitPrefs.readInt("gain_limit_1") * (AppState.gainLimit / 4)) {
                    barHeight = limitPrefs.readInt("gain_limit_1") * (AppState.gainLimit / 4);
                }
            } else {
                // Before the full window is reached, a shorter window of VALUE_EIGHT / 3 entries
                // (integer division) is used. Ticks with fewer stored levels return early and
                // leave the bar unchanged.
                if (recentLevels.size() < (Constants.VALUE_EIGHT.intValue() / 3)) {
                    return;
                }
                int start = recentLevels.size() - (Constants.VALUE_EIGHT.intValue() / 3);
                int acc = 0;
                for (int i = start; i < recentLevels.size(); i++) {
                    acc += recentLevels.get(i).intValue();
                }
                barHeight = acc / (Constants.VALUE_EIGHT.intValue() / 3);
                if (barHeight < 0) {
                    barHeight = 0;
                } else if (barHeight > limitPrefs.readInt("gain_limit_1") * (AppState.gainLimit / 4)) {
                    barHeight = limitPrefs.readInt("gain_limit_1") * (AppState.gainLimit / 4);
                }
            }
            // Example: a smoothed value of 50 with a coefficient of 4 gives a 200 px bar;
            // requestLayout applies the changed params.
            params.height = (int) (barHeight * heightCoefficient);
            statusLine.requestLayout();
        }

        @Override
        public void onFinish() {

        }
    }

    @Override
    public void onBackPressed() {
        // Lets the navigator pop a fragment first; only when it has nothing to pop does the exit
        // dialog appear. The left menu is made visible again, since a fragment may have hidden it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!navigator().handleBackPress(MainAppActivity.this)) {
                    showExitDialog();
                }
                leftMenuLayout.setVisibility(View.VISIBLE);
                hideSystemUi();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Prefs objects must exist before the permission branch and
        // prepareSession read them. prepareSession sets gainLimit before the bar scale is
        // computed. Views are looked up after setContentView and before listeners and styles use
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_app);
        Fabric.with(this, new Crashlytics());
        destroyed = false;
        handler = new Handler();
        limitPrefs = new GainSettings(getApplicationContext());
        appPrefs = new AppSettings(getApplicationContext());
        // The first-run flag is reset before deleting, so the SX-TrainerFiles folder is wiped at
        // most once even though later branches repeat the check.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            if (appPrefs.readInt("start_one_app") == 1) {
                appPrefs.writeInt("start_one_app", 0);
                log("deleteAppFolder");
                ResultStorage.deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SX-TrainerFiles"));
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((SXApplication) getApplication()).setCallback(this);
        prepareSession();
        ensureBluetoothService();
        // A recreated activity that is already showing fragment 15 keeps it; every other case,
        // including no fragment yet, shows fragment 7.
        if (navigator().currentFragmentId() == null) {
            navigator().replaceFragment(this, 7);
        } else {
            if (navigator().currentFragmentId() != 15) {
                navigator().replaceFragment(this, 7);
            }
        }
        batteryView = (BatteryView) findViewById(R.id.batteryview);
        startButton = (Button) findViewById(R.id.left_menu_start_button);
        stopButton = (Button) findViewById(R.id.left_menu_stop_button);
        movieButton = (Button) findViewById(R.id.left_menu_movie_button);
        resultsButton = (Button) findViewById(R.id.left_menu_results_button);
        exitButton = (Button) findViewById(R.id.left_menu_exit_button);
        manualButton = (Button) findViewById(R.id.left_menu_manual_button);
        leftMenuLayout = (FrameLayout) findViewById(R.id.main_app_left_menu_layout);
        redLine = (LinearLayout) findViewById(R.id.redLine);
        statusBlock = (FrameLayout) findViewById(R.id.statusBlockTestBollards);
        statusLine = (LinearLayout) findViewById(R.id.statusLine);
        ViewTreeObserver vto = statusBlock.getViewTreeObserver();
        // Computes the bar scale once the status block has a real height; before layout, getHeight
        // returns 0.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                heightCoefficient = ((float) statusBlock.getHeight() / (AppState.gainLimit * (AppState.gainLimit / 4)));
                log("heightCoefficient = " + statusBlock.getHeight());
                ViewTreeObserver obs = statusLine.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
        setButtonListeners();
        // Both buttons are enabled here, and the next lines then give the start button its passive
        // drawable, picked from the stored "cur_user" value rather than AppState.currentUser.
        applyButtonStyle(true, startButton, stopButton);
        int currentUser = new AppSettings(getApplicationContext()).readInt("cur_user");
        if ((currentUser == 1)) {
            setStartButtonBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
        } else {
            setStartButtonBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
        }
        if (appPrefs.readString("device_address") == null) {
            Toast.makeText(this, getString(R.string.no_found_bluetooth_device), Toast.LENGTH_SHORT).show();
        }

        recentLevels = new LinkedList<>();
        // Ticks every 125 ms but is only started later by onResume, setRedLineVisible, showButtons
        // or a message with arg1 4, and each requires a connected client.
        drawTask = new DrawTaskTimer(Long.MAX_VALUE, 125);
        log("onCreate new DrawTaskTimer");
        redLine.setVisibility(View.GONE);
        // The gain parameters are read from file only with both storage permissions; if reading
        // fails, defaults are written. Without permission this waits for
        // onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            if (!GainConfig.loadFromFile(new GainSettings(getApplicationContext()), getApplicationContext())) {
                GainConfig.loadDefaults(new GainSettings(getApplicationContext()));
            }
            if (appPrefs.readInt("start_one_app") == 1) {
                appPrefs.writeInt("start_one_app", 0);
                log("deleteAppFolder");
                ResultStorage.deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SX-TrainerFiles"));
            }
        } else {
            requestStoragePermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
        destroyed = true;
        // The delayed step after a firmware result needs this activity's window and binding, so it
        // goes with the activity; the updating flag it would clear is cleared here.
        handler.removeCallbacksAndMessages(null);
        // Only a finished updater clears the flag here; a running update keeps it, so the next
        // activity does not rebind onto the device.
        if (firmwareUpdater != null && firmwareUpdater.getStatus() == FirmwareUpdater.Status.FINISHED) {
            client().setFirmwareUpdating(false);
        }
        if (drawTask != null) {
            drawTask.cancel();
        }
        if (recentLevels != null) {
            recentLevels.clear();
            recentLevels = null;
        }
        log("onDestroy() client().setDeviceConnected(false);");
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("onPause ");
        log("onPause() drawTask != null " + (drawTask != null));
        // Stops bar updates while the screen is not in the foreground; onResume restarts them if
        // still connected.
        if (drawTask != null) {
            drawTask.cancel();
        }
        AppState.finished = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // As in onCreate: the first run clears the folder before the parameter file is
                    // read, so the defaults written then are kept.
                    if (appPrefs.readInt("start_one_app") == 1) {
                        // The flag is reset before deleting, so a repeated grant cannot wipe the
                        // folder again.
                        appPrefs.writeInt("start_one_app", 0);
                        log("deleteAppFolder");
                        ResultStorage.deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SX-TrainerFiles"));
                    }
                    if (!GainConfig.loadFromFile(new GainSettings(getApplicationContext()), getApplicationContext())) {
                        GainConfig.loadDefaults(new GainSettings(getApplicationContext()));
                    }
                } else {
                    // Without storage access the gain parameters are neither loaded from file nor
                    // set to defaults by this activity.
                    Toast.makeText(getApplicationContext(), getString(R.string.add_storage_pref_msg), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("onResume() ");
        // Restarted only when connected and not updating, matching the rules in
        // onServiceConnected.
        if (drawTask != null && client().isConnected() && !client().isFirmwareUpdating()) {
            drawTask.cancel();
            drawTask.start();
        }
        // mBluetoothService is still set only if the binding made in onStart has already
        // connected; otherwise onServiceConnected does the resume.
        if (mBluetoothService != null) {
            if ((!client().isConnected()) && (!client().isFirmwareUpdating())) {
                mBluetoothService.resume();
            }
        }
        AppState.finished = true;
        if (client().isReady()) {
            batteryView.setVisibility(View.VISIBLE);
            // The last reported level is read from "battery_state" rather than waiting for the
            // next battery message.
            batteryView.setmLevel(appPrefs.readInt("battery_state"));
        } else {
            batteryView.setVisibility(View.GONE);
        }
        hideSystemUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideSystemUi();
        // While an update runs, no binding is made; cancelFirmwareUpdate binds when the update
        // ends.
        if (!client().isFirmwareUpdating()) {
            if (isServiceRunning(BluetoothService.class)) {
                bindService(new Intent(this, BluetoothService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Intent intent = new Intent(this, BluetoothService.class);
                startService(intent);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("onStop() ");
        // Old levels are dropped so that, after a return, the smoothing does not average stale and
        // new data.
        if (recentLevels != null) {
            recentLevels.clear();
        }
        AppState.activityVisible = false;
        log("mServer != null && Util.isStop" + (mBluetoothService != null && AppState.isStop));
        // isStop is set to true after this check, so the service stops on an onStop only if no
        // share or exit cleared the flag since the last onStop.
        if ((mBluetoothService != null) && AppState.isStop) {
            mBluetoothService.stop();
        }
        AppState.isStop = true;
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
