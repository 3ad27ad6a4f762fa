/*
 * Lets the user scan for Bluetooth devices, pick one, save it as the device to use, and run a
 * firmware update on it. DeviceScanner reports scan start, each found device and the scan timeout
 * through ScanListener. Those callbacks fill the BluetoothDeviceAdapter behind the list view, and
 * the checked list position is what save, update and firmware-version messages act on. The
 * BluetoothService is started and bound in onStart and unbound in onStop, while the GeneralClient
 * singleton holds the connected and firmware-updating flags that decide whether the service is
 * resumed or bound at all. An update first releases the service, then FirmwareUpdater reports page
 * count, page progress and the result, and the result path binds the service again after a delay.
 */
package com.sx.sxtrainer.view.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.logging.Logger;
import com.sx.sxtrainer.util.ble.DeviceScanner;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.service.BluetoothService;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.session.adapter.BluetoothDeviceAdapter;
import com.sx.sxtrainer.firmware.FirmwareUpdater;
import com.sx.sxtrainer.view.Items.BatteryView;
import com.sx.sxtrainer.view.application.SXApplication;
import com.sx.sxtrainer.view.navigation.BaseActivity;

import io.fabric.sdk.android.Fabric;

import java.util.List;

/**
 * Bluetooth Settings Activity
 * <p>
 * This activity for select and connect to bluetooth device
 * check location permission
 * check gps is enable or not
 * works bluetooth adapter
 * connect to bluetooth service and work with changeDevice
 * </p>
 */
public class BluetoothSettingsActivity extends BaseActivity implements Handler.Callback,
        FirmwareUpdater.UpdateListener, DeviceScanner.ScanListener {
    /**
     * Settings store read and written by string key; the keys used here are device_address,
     * device_firmware, is_equalse_version, battery_state and is_fw_update.
     */
    private AppSettings preferences;
    /**
     * Created on the main thread in onCreate; updater callbacks post UI work through it, including
     * the 20-second step after a firmware result, and onDestroy removes everything still queued on
     * it.
     */
    private Handler handler;

    private BatteryView batteryView;

    private Button scanButton;
    private Button updateButton;
    private Button saveButton;

    private Switch automaticUpdateSwitch;

    private ListView deviceList;

    /**
     * Device last picked from the list or restored from the saved address; stays null until one is
     * found, and is put back into the list each time a scan starts.
     */
    private BluetoothDevice selectedDevice = null;
    /**
     * Backs deviceList; created in onCreate, and cleared and set to null in onDestroy.
     */
    private BluetoothDeviceAdapter deviceAdapter = null;

    /**
     * Spinner shown by onScanStarted and dismissed in onScanTimeout.
     */
    private ProgressDialog scanDialog = null;
    /**
     * Set from the binder in onServiceConnected and set to null in onServiceDisconnected; each use
     * here checks it for null, because binding is asynchronous and is skipped while a firmware
     * update runs.
     */
    private BluetoothService bluetoothService;

    private DeviceScanner deviceScanner;
    /**
     * Update run for the selected device, started with execute() and reporting back through
     * UpdateListener; cancelFirmwareUpdate cancels it and sets this to null.
     */
    private FirmwareUpdater firmwareUpdateTask;

    /**
     * progressBar counts sent pages; secondaryProgressBar is hidden while pages go out and takes
     * its place once the result arrives.
     */
    private ProgressBar progressBar, secondaryProgressBar;
    private AlertDialog updateDialog;
    /**
     * Failed update results counted since the last success; reset to 0 on success, and reaching 2
     * sets AppState.firmwareUpdateFailed.
     */
    private int updateErrorCount = 0;
    /**
     * True from onServiceConnected until an unbind or a disconnect; guards unbindService so it is
     * only called after a connection has been reported.
     */
    private boolean serviceBound = false;

    private void logMessage(String message) {
        // Every log line uses the same fixed tag and is prefixed with the runtime class name.
        Log.i("Esfer0", this.getClass().getSimpleName() + " " + message);
    }

    /**
     * Check whether the given service is running
     * @param serviceClass service
     * @return true if the service is running
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Walks the running services the ActivityManager reports and matches on the fully
        // qualified class name; callers use the answer to decide whether the service must be
        // started before binding.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Set buttons enable or disable
     * @param enabled true/false
     */
    private void setButtonsEnabled(boolean enabled) {
        scanButton.setEnabled(enabled);
        updateButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
    }
    /**
     * Create scan progress dialog
     */
    private void createScanDialog() {
        // Built once in onCreate and reused for each scan; it is not cancelable, so the user
        // cannot dismiss it before onScanTimeout.
        scanDialog = new ProgressDialog(this);
        scanDialog.setTitle(getString(R.string.scanning_title));
        scanDialog.setMessage(getString(R.string.scanning_message));
        scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        scanDialog.setCancelable(false);
    }

    /**
     * Setup buttons listeners
     */
    private void setupClickListeners() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results come back asynchronously through onScanStarted, onDeviceFound and
                // onScanTimeout.
                deviceScanner.scanDevice();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns -1 when nothing is checked; the checks below also reject a position past
                // the end of the adapter, for example position 3 when only 2 devices are listed.
                int position = deviceList.getCheckedItemPosition();
                /** check the selected device in the list view **/
                if (deviceAdapter != null && position != -1 && deviceAdapter.getCount() != 0 && deviceAdapter.getCount() > position) {
                    /** check bluetooth device **/
                    if (deviceAdapter.getDevice(position) != null) {
                        /** select a device in a list view **/
                        selectedDevice = deviceAdapter.getDevice(position);
                        // Save runs in this order: store the address, switch the service to the
                        // new device if the address changed, connect if no session is active, then
                        // open the main screen.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                /** if a new device **/
                                if ((selectedDevice != null && !selectedDevice.getAddress()
                                        .equals(preferences.readString("device_address")))) {
                                    preferences.writeString("device_address", selectedDevice.getAddress());
                                    // A new device address resets the stored battery level to 0,
                                    // so onResume does not show the previous device's level for
                                    // the new one.
                                    preferences.writeInt("battery_state", 0);
                                    logMessage("saveButton mServer.changeDevice");
                                    /** server is run ?**/
                                    if (bluetoothService != null) {
                                        // If the service is not bound, only the stored address
                                        // changes here.
                                        bluetoothService.changeDevice(selectedDevice, true);
                                    }
                                }
                                /** if no session is active and the service is bound **/
                                if (!client().isConnected() && bluetoothService != null) {
                                    logMessage("saveButton mServer.connectToDevice");
                                    // Runs even when the address did not change, so saving the
                                    // same device again connects it when no session is active.
                                    bluetoothService.connect(selectedDevice);
                                }
                                /** start main activity **/
                                AppState.isStop = false;
                                // isStop false lets the onStop that follows this start leave the
                                // service running for MainAppActivity.
                                startActivity(new Intent(BluetoothSettingsActivity.this, MainAppActivity.class));
                            }
                        });
                                        /* if no device is selected **/
                    } else {
                        // Shown when the checked row holds no device.
                        Toast.makeText(BluetoothSettingsActivity.this, getString(R.string.choose_device_text_view),
                                Toast.LENGTH_LONG).show();
                    }
                                /* if no device is selected **/
                } else {
                    // Shown when no row is checked, the list is empty, or the position lies past
                    // the end.
                    Toast.makeText(BluetoothSettingsActivity.this, getString(R.string.choose_device_text_view),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update runs only when the stored firmware value is above 1703020 and
                // is_equalse_version is 1; a stored 1703021 with the flag at 1 starts it, while
                // 1703020, or any value with the flag at 0, does nothing.
                int version = preferences.readInt("device_firmware");
                boolean isEquals = preferences.readInt("is_equalse_version") == 1;
                if (version > 1703020 && isEquals) {
                    // Cleared before a user-started update; onFinished sets it again on the second
                    // failure.
                    AppState.firmwareUpdateFailed = false;
                    startFirmwareUpdate();
                }
            }
        });
    }

    /**
     * Starts an update of the checked device: builds the updater and a progress dialog, releases
     * the Bluetooth service, then executes the updater. Does nothing when no valid row is checked.
     * Called from the update button and from message 24.
     */
    private void startFirmwareUpdate() {
        int position = deviceList.getCheckedItemPosition();
        // if a user selected some ble device
        if (deviceAdapter != null && position != -1 && deviceAdapter.getCount() != 0 && deviceAdapter.getCount() > position) {
            if(deviceAdapter.getDevice(position) != null) {
                logMessage("SERVER " + (bluetoothService != null));
                // get selected ble from list view
                selectedDevice = deviceAdapter.getDevice(position);
                // create updater
                firmwareUpdateTask = new FirmwareUpdater(selectedDevice, this, this);
                // create dialog a progress bar
                View updateView = getLayoutInflater().inflate(R.layout.firmware_update, null, false);
                // Its cancel listener calls cancelFirmwareUpdate, but setCancelable(false) below
                // keeps back and outside taps from cancelling it; the dialog is closed with
                // dismiss in onFinished, which does not call that listener.
                updateDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.firmwareUpdateTitle)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // after dialog closed cancel update
                                cancelFirmwareUpdate();
                            }
                        })
                        .setView(updateView)
                        .create();

                // progress bar
                progressBar = (ProgressBar) updateView.findViewById(android.R.id.progress);
                // second progres bar
                secondaryProgressBar = (ProgressBar) updateView.findViewById(android.R.id.secondaryProgress);
                // Only the page bar is shown while the update runs; onTotalPages sets its maximum.
                secondaryProgressBar.setVisibility(View.GONE);
                // start update
                prepareForUpdate();
                // prepareForUpdate has already run, so the service is stopped and unbound before
                // the updater executes.
                updateDialog.setCancelable(false);
                updateDialog.show();
                // run asynctask for work with ble
                firmwareUpdateTask.execute();
            }
        }
    }

    /**
     * Releases the bluetooth service before the updater uses the device: stop it and unbind it when
     * bound, then mark the client as updating. The updating flag makes onStart skip binding and makes onResume
     * and onServiceConnected skip connect().
     */
    private void prepareForUpdate() {
        // set button disabled
        setButtonsEnabled(false);
        // stop work with bluetooth sevice, when it is bound
        if (bluetoothService != null) {
            bluetoothService.stop();
        }
        // check bluetooth service binding
        if(serviceBound) {
            // if binding unbind bluetooth service
            unbindService(serviceConnection);
            // Cleared here because unbindService does not call onServiceDisconnected, so
            // bluetoothService keeps its reference after this.
            serviceBound = false;
        }
        // show the progress bar
        progressBar.setVisibility(View.VISIBLE);
        // mark no session as active
        client().setConnected(false);
        // set update for bluetooth state firmware updateing = true
        client().setFirmwareUpdating(true);
    }

    /**
     * Ends an update, cancelled or finished: cancels the updater if one exists, clears the
     * updating flag, enables the buttons again, then starts or binds the service. The flag is
     * cleared before binding so that onServiceConnected resumes the service.
     */
    private void cancelFirmwareUpdate() {
        logMessage("cancelUpdateFirmware");
        // restore immersive mode
        enableImmersiveMode();
        // firmware updates task is not null
        if (firmwareUpdateTask != null) {
            // cancel task
            firmwareUpdateTask.cancel(true);
            firmwareUpdateTask = null;
        }
        client().setFirmwareUpdating(false);
        // set buttons enabled
        setButtonsEnabled(true);
        // When the service is not running it is started before binding, so it keeps running after
        // this activity unbinds; a bind alone with BIND_AUTO_CREATE ends with the last unbind.
        if (isServiceRunning(BluetoothService.class)) {
            Intent service = new Intent(this, BluetoothService.class);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent service = new Intent(BluetoothSettingsActivity.this, BluetoothService.class);
            startService(service);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void enableImmersiveMode() {
        // Hides the status and navigation bars; with sticky immersive mode a swipe shows them only
        // for a moment.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // If the system clears fullscreen, the same three flags are set again, so the bars
                // do not stay visible.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });
    }
    /**
     * Check whether GPS is enabled or no
     * @return true if the GPS provider is enabled
     */
    private boolean isGpsEnabled() {
        // Only the GPS provider counts here; network location being on is not enough.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            return true;
        }
        return false;
    }

    private GeneralClient client() {
        // Singleton fetched on each call; holds the connected, ready and firmware-updating flags
        // this activity reads and writes.
        return GeneralClient.getInstance();
    }

    /**
     * Enable buttons
     */
    private void enableButtons() {
        // Unlike setButtonsEnabled, this also puts back the drawable background that
        // disableButtons replaced with grey.
        scanButton.setEnabled(true);
        scanButton.setBackground(getResources().getDrawable(R.drawable.button_background));
        updateButton.setEnabled(true);
        updateButton.setBackground(getResources().getDrawable(R.drawable.button_background));
        saveButton.setEnabled(true);
        saveButton.setBackground(getResources().getDrawable(R.drawable.button_background));
    }

    /**
     * Disable buttons
     */
    private void disableButtons() {
        scanButton.setEnabled(false);
        scanButton.setBackgroundColor(getResources().getColor(R.color.transparent_grey));
        updateButton.setEnabled(false);
        updateButton.setBackgroundColor(getResources().getColor(R.color.transparent_grey));
        saveButton.setEnabled(false);
        saveButton.setBackgroundColor(getResources().getColor(R.color.transparent_grey));
    }

    /**
     * Interface
     * Called when scanning start.
     */
    @Override
    public void onScanStarted() {
        // Disable all buttons
        disableButtons();
        // The list is emptied at each scan, and the current selection is added back first, so it
        // stays listed even if it is not found again during this scan.
        deviceAdapter.clear();
        if (selectedDevice != null) {
            deviceAdapter.addDevice(selectedDevice);
        }
        // show scan progress dialog
        scanDialog.show();
        //  Disable scan-button
        scanButton.setEnabled(false);
        scanButton.setBackgroundColor(getResources().getColor(R.color.transparent_grey));
    }

    /**
     * Interface
     * Called when the number of firmware pages is known.
     */
    @Override
    public void onTotalPages(final int pages) {
        // Called by the updater, so the view changes are posted to handler to run on the main
        // thread.
        logMessage("setNumberOfPages " + pages);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // hide the second progres bar
                secondaryProgressBar.setVisibility(View.GONE);
                // set max page
                progressBar.setMax(pages);
                // sets progres bar visibili
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Interface
     * Called when next device was scanned.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // Makes a new adapter if onDestroy has already set it to null.
        if (deviceAdapter == null) {
            deviceAdapter = new BluetoothDeviceAdapter(getApplicationContext());
        }
        // Add new device to list
        boolean shouldAdd = true;
        // Removes duplicates by hardware address: a device reported several times in one scan is
        // added only the first time, so reports A, B, A give a list of A, B.
        List<BluetoothDevice> devices = deviceAdapter.getDevices();
        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                BluetoothDevice listDevice = devices.get(i);
                if (device.getAddress().equals(listDevice.getAddress())) {
                    shouldAdd = false;
                    break;
                }
            }
        }
        if (shouldAdd) deviceAdapter.addDevice(device);
    }

    /**
     * Interface
     * Called when the firmware update has finished.
     */
    @Override
    public void onFinished(final boolean success) {
        // Moves to the UI thread, records the result in AppState and preferences, swaps the
        // progress bars, then 20 seconds later shows the toast, dismisses the dialog and binds the
        // service again through cancelFirmwareUpdate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.logFirmwareUpdate("FW_UPDATE ", "onReady " + success, this.getClass().getSimpleName());
                // Final so the delayed runnable below can read the message chosen by the branches.
                final int resourceId;
                if (success) {
                    // show complite message
                    resourceId = R.string.firmwareUpdateDone;
                    // firmware update done
                    AppState.firmwareUpdated = true;
                                        // reset error count
                                        updateErrorCount = 0;
                    // clear the forced update flag
                    AppState.firmwareUpdateFailed = false;
                    // write to a sharet preferences a new version of the firmware
                    preferences.writeInt("device_firmware", 1703020);
                    // set a button invisible, for update file
                    updateButton.setVisibility(View.GONE);
                } else {
                                        // show error message
                    resourceId = R.string.firmwareUpdateError;
                    // get next error count
                                        updateErrorCount++;
                    // firmware update error
                                        AppState.firmwareUpdated = false;
                    // Example: the first failure makes the count 1 and leaves the flag alone; the
                    // second makes it 2 and sets firmwareUpdateFailed; a third makes it 3 and the
                    // flag stays true until a success.
                    Logger.logFirmwareUpdate("FW_UPDATE ", "numberErrorUpdate " + updateErrorCount, this.getClass().getSimpleName());
                    // after the second error set the forced update flag
                                        if (updateErrorCount == 2) {
                                                AppState.firmwareUpdateFailed =  true;
                                        }
                }
                // The secondary bar takes the page bar's place for the wait before the dialog
                // closes.
                secondaryProgressBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Runs 20000 ms later on handler; onDestroy removes it if the activity is
                // destroyed first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BluetoothSettingsActivity.this, resourceId, Toast.LENGTH_LONG).show();
                        /* show message about finished update **/
                        updateDialog.dismiss();
                        // Besides cancelling, this clears the updating flag and binds the service
                        // again, which is how normal Bluetooth work resumes after an update.
                        cancelFirmwareUpdate();
                    }
                }, 20000);
            }
        });
    }
    /**
     * Interface
     * Called when scanning finisher
     */
    @Override
    public void onScanTimeout() {
        // Closes the scan UI, then makes sure the saved device is in the list and, unless
        // device_firmware is -1, marks its row with setFirmwarePosition.
        scanDialog.dismiss();
        scanButton.setEnabled(true);
        enableButtons();
        scanButton.setBackground(getResources().getDrawable(R.drawable.button_background));
        enableImmersiveMode();
        if (preferences != null) {
            String address = preferences.readString("device_address");
            if (address != null && deviceScanner != null) {
                // Looks the saved address up through the scanner; a null result leaves the list as
                // the scan built it.
                selectedDevice = deviceScanner.getDeviceByAddress(address);
                if (selectedDevice != null) {
                    boolean shouldAdd = true;
                    List<BluetoothDevice> devices = deviceAdapter.getDevices();
                    if (devices.size() > 0) {
                        for (int i = 0; i < devices.size(); i++) {
                            BluetoothDevice listDevice = devices.get(i);
                            if (selectedDevice.getAddress().equals(listDevice.getAddress())) {
                                shouldAdd = false;
                                // The saved device is already listed, so only its row index is
                                // marked; a device_firmware of -1 skips the marking.
                                if (preferences.readInt("device_firmware") != -1) {
                                    deviceAdapter.setFirmwarePosition(i);
                                }
                                break;
                            }
                        }
                    }
                    if (shouldAdd) {
                        deviceAdapter.addDevice(selectedDevice);
                        if (preferences.readInt("device_firmware") != -1) {
                            // The device just added is last, so its index is size - 1; three found
                            // devices plus this one gives position 3.
                            deviceAdapter.setFirmwarePosition(deviceAdapter.getDevices().size() - 1);
                        }
                    }

                }
            }
        }
    }
    /**
     * Interface
     * Called when next page of the firmware has been sent
     */
    @Override
    public void onPageProgress(int page) {
        // page goes straight to the bar, whose maximum onTotalPages set to the page count; page 50
        // of 200 shows the bar a quarter full.
        logMessage("onPageDone " + page);
        // change progress bar status
        progressBar.setProgress(page);
    }

    /**
     * Show GPS disabled dialog
     */
    @Override
    public void onLocationRequired() {
        // Enable opens the location settings with request 102, so onActivityResult can start the
        // scan; close finishes the activity.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.gps_disable_message))
                .setPositiveButton(getString(R.string.button_enable), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 102);
                    }
                })
                .setNegativeButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(BluetoothSettingsActivity.this, getString(R.string.turn_gps_message), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .create().show();
    }
    /**
     * Interface
     * Allows send a messages for ui activity
     * from different thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Messages come from another thread as the class comment states; only codes 22 to 25 act,
        // and false is returned for every code.
        switch (msg.what) {
            case 22: {
                // For message 22, arg1 4 shows the battery view. arg1 2 hides it and calls
                // setFirmwarePosition with -1.
                if (msg.arg1 == 4) {
                    batteryView.setVisibility(View.VISIBLE);
                }
                if (msg.arg1 == 2) {
                    batteryView.setVisibility(View.GONE);
                    deviceAdapter.setFirmwarePosition(-1);
                }
                break;
            }
            // A nonzero arg1 is the level to draw; 0 hides the view.
            case 23:
                logMessage("MESSAGE_STATE_CHANGE_BATTERY" + msg.arg1);
                if (msg.arg1 != 0) {
                    batteryView.setVisibility(View.VISIBLE);
                    batteryView.setmLevel(msg.arg1);
                } else {
                    batteryView.setVisibility(View.GONE);
                }
                break;
            case 25:
                logMessage("MESSAGE_FW_VERSION " + msg.arg1);
                // gets currently selected position
                int position = deviceList.getCheckedItemPosition();
                if (deviceAdapter != null && position != -1 && deviceAdapter.getCount() != 0 && deviceAdapter.getCount() > position) {
                    deviceAdapter.setFirmwarePosition(position);
                }
                // receives data from bluetooth and enable button
                boolean isEquals = false;
                int version = preferences.readInt("device_firmware");
                if (preferences.readInt("is_equalse_version") == 1) {
                    isEquals = true;
                }
                if (version > 1703020 && isEquals) {
                    updateButton.setVisibility(View.VISIBLE);
                } else {
                    updateButton.setVisibility(View.GONE);
                }
                break;
            case 24:
                Log.i("Esfer0", "UPDATE_FIRMWARE: ");
                // Starts an update without the version check that the update button applies and
                // without clearing firmwareUpdateFailed.
                startFirmwareUpdate();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 101, cancel finishes the activity; any other result, on SDK 21 and up with
        // no saved address, starts a scan at once, and from SDK 23 only when GPS is on.
        switch (requestCode) {
            case 101:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED: {
                        Toast.makeText(this, getString(R.string.turn_on_bluetooth), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    }
                    default: {
                        // Example: SDK 22 with no saved address scans at once; SDK 26 with no
                        // saved address scans only if GPS is on; a saved address means no
                        // automatic scan on any SDK.
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (preferences.readString("device_address") == null) {
                                if (Build.VERSION.SDK_INT >= 23 && isGpsEnabled()) {
                                    scanButton.callOnClick();
                                }
                                if (Build.VERSION.SDK_INT < 23) {
                                    scanButton.callOnClick();
                                }
                            }
                        }
                        break;
                    }
                }
                // Returning from another screen can clear the fullscreen flags, so they are set
                // again here.
                enableImmersiveMode();
                break;
            // Return from the location settings opened by onLocationRequired. The same
            // auto-scan rule applies, without the SDK 21 check.
            case 102:
                if (preferences.readString("device_address") == null) {
                    if (Build.VERSION.SDK_INT >= 23 && isGpsEnabled()) {
                        scanButton.callOnClick();
                    }
                    if (Build.VERSION.SDK_INT < 23) {
                        scanButton.callOnClick();
                    }
                }
                enableImmersiveMode();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens SplashActivity rather than finishing this one; isStop false keeps the service
        // running across the onStop that follows.
        AppState.isStop = false;
        startActivity(new Intent(BluetoothSettingsActivity.this, SplashActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_settings);
        Fabric.with(BluetoothSettingsActivity.this, new Crashlytics());
        // The screen stays on while this activity's window is shown, for example during a firmware
        // update.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler = new Handler();
        preferences = new AppSettings(this.getApplicationContext());
        // The activity is both the scanner's context and its listener.
        deviceScanner = new DeviceScanner(this, this);
        batteryView = (BatteryView) findViewById(R.id.batteryview);
        // buttons
        scanButton = (Button) findViewById(R.id.bluetooth_setting_scan_button);
        updateButton = (Button) findViewById(R.id.bluetooth_setting_update_button);
        saveButton = (Button) findViewById(R.id.bluetooth_setting_save_button);
        // Switch
        automaticUpdateSwitch = (Switch) findViewById(R.id.automaticUpdateFwSwitch);
        // List
        deviceList = (ListView) findViewById(R.id.bluetooth_setting_list_view);
        setupClickListeners();
        // gets the firmware version from the shared preferences
        int version = preferences.readInt("device_firmware");
        boolean isEquals = false;
        if (preferences.readInt("is_equalse_version") == 1) {
            isEquals = true;
        }
        logMessage("vers " + version);
        logMessage("vers1 1703020");
        // Same visibility rule as message 25 in handleMessage.
        if (version > 1703020 && isEquals) {
            updateButton.setVisibility(View.VISIBLE);
        } else {
            updateButton.setVisibility(View.GONE);
        }
        ((SXApplication) getApplication()).setCallback(this);
        deviceAdapter = new BluetoothDeviceAdapter(this);
        deviceAdapter.notifyDataSetChanged();
        deviceList.setAdapter(deviceAdapter);
        deviceList.setItemChecked(0, true);
        setupClickListeners();
        createScanDialog();
        deviceScanner.initScanCallbacks();
        // From SDK 23 the coarse location grant must be held at runtime before Bluetooth setup;
        // when it is missing, setup waits for onRequestPermissionsResult. PERMISSION_GRANTED is 0,
        // so any other value means not granted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            } else {
                deviceScanner.initBluetooth();
            }
        } else {
            deviceScanner.initBluetooth();
        }
        // Puts the saved device into the list at startup, marked by setFirmwarePosition the same
        // way onScanTimeout does, so it appears before any scan.
        if (preferences != null) {
            String address = preferences.readString("device_address");
            if (address != null) {
                selectedDevice = deviceScanner.getDeviceByAddress(address);
                if (selectedDevice != null) {
                    deviceAdapter.addDevice(selectedDevice);
                    logMessage("preferencesUtils.get(PreferencesUtils.DEVICE_FIRMWARE) != -1 "
                            + (preferences.readInt("device_firmware") != -1) + " size " + (deviceAdapter.getDevices().size() - 1));
                    if (preferences.readInt("device_firmware") != -1) {
                        deviceAdapter.setFirmwarePosition(deviceAdapter.getDevices().size() - 1);
                    }
                }
            }
        }

        // Any stored value other than 0 counts as enabled.
        boolean isUpdateEnabled = preferences.readInt("is_fw_update") == 0 ? false : true;
        automaticUpdateSwitch.setChecked(isUpdateEnabled);

        // The listener is set after setChecked, so loading the stored state does not write it
        // back.
        automaticUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.writeInt("is_fw_update", 1);
                } else {
                    preferences.writeInt("is_fw_update", 0);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed step after a firmware result needs this activity's window and binding, so it
        // goes with the activity; the updating flag it would clear is cleared here.
        handler.removeCallbacksAndMessages(null);
        if (firmwareUpdateTask != null && firmwareUpdateTask.getStatus() == FirmwareUpdater.Status.FINISHED) {
            client().setFirmwareUpdating(false);
        }
        deviceAdapter.clear();
        deviceAdapter = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // finished is true only from onResume until onPause of this activity.
        AppState.finished = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the code passed to requestPermissions in onCreate; a refusal finishes the
        // activity.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                deviceScanner.initBluetooth();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.finished = true;
        // Same resume rule as onServiceConnected; on first start the service is not bound yet, so
        // the resume happens there instead.
        if (bluetoothService != null && !client().isConnected() && !client().isFirmwareUpdating()) {
            bluetoothService.resume();
        }
        // The level shown is the stored battery_state value, so it is the last level saved, which
        // is 0 right after a new device is saved.
        if (client().isReady()) {
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setmLevel(preferences.readInt("battery_state"));
        } else {
            batteryView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        enableImmersiveMode();
        // Skipped while an update runs, so the service does not take the device back;
        // cancelFirmwareUpdate binds once the update ends.
        if (!client().isFirmwareUpdating()) {
            logMessage("bindService" + isServiceRunning(BluetoothService.class));
            if (isServiceRunning(BluetoothService.class)) {
                Intent service = new Intent(this, BluetoothService.class);
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Intent service = new Intent(BluetoothSettingsActivity.this, BluetoothService.class);
                startService(service);
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppState.activityVisible = false;
        // isStop is reset to true on every stop. A false value therefore spares the
        // service for exactly one onStop, the one right after save or back. Every other stop stops
        // the service.
        if (bluetoothService != null && AppState.isStop){
            bluetoothService.stop();
        }
        AppState.isStop = true;
        // Every start binds and every stop unbinds, so each visible period holds one binding at
        // most.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    // gets an instance of bluetooth service
    ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds; keeps the service and resumes it
        // unless a session is active or an update is running.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logMessage("Service is connected");
            serviceBound = true;
            BluetoothService.BluetoothBinder binder = (BluetoothService.BluetoothBinder) service;
            bluetoothService = binder.getService();
            // if no session and no firmware update is running
            if (bluetoothService != null && !client().isConnected() && !client().isFirmwareUpdating()) {
                // set up a connection with bluetooth
                bluetoothService.resume();
            }
        }
        // Called when the service's process ends unexpectedly, not on unbindService, which is why
        // the unbind paths clear serviceBound themselves.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            logMessage("Service is disconnected");
            serviceBound = false;
            bluetoothService = null;
        }
    };
}
