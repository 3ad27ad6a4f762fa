/*
 * Finds the BLE device by scanning for advertisements whose name matches one of two accepted
 * names, and reports each match to a ScanListener. The constructor creates a Handler and the scan
 * callback that fits the SDK level. initBluetooth gets the adapter and then either asks the user
 * to turn Bluetooth on or, when no device address is stored, starts a scan. scanDevice starts the
 * legacy or LE scanner and schedules a stop after six seconds, which ends with onScanTimeout. The
 * scanning flag blocks overlapping scans, and isBluetoothEnabled replaces the shared adapter field
 * each time it is called.
 */
package com.sx.sxtrainer.util.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.settings.AppSettings;

/**
 * BLE scan wrapper that owns the {@link android.bluetooth.BluetoothAdapter} and
 * the scanning Handler.
 */
public class DeviceScanner {
    private final Activity activity;
    private final ScanListener listener;
    /**
     * Used only to read the stored "device_address". A null value there means no device is known
     * yet and triggers the automatic scan.
     */
    private final AppSettings settingsStore;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the constructor must run on
     * a thread that has one, such as the UI thread. The scan-stop runnable runs on that thread.
     */
    private Handler handler = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice remoteDevice = null;
    private BluetoothLeScanner leScanner = null;

    /**
     * Set when a scan starts and cleared only by the delayed stop runnable. While it is true,
     * scanDevice does nothing.
     */
    private boolean scanning;
    /**
     * Only one of these two callbacks is created, depending on the SDK level at construction time.
     */
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Kept so that a repeated prompt cancels the previous toast instead of stacking a new one on
     * top.
     */
    private Toast toast;

    /** Callback bundle a scanning activity must implement. */
    public interface ScanListener {
        void onScanStarted();
        void onDeviceFound(BluetoothDevice device);
        void onLocationRequired();
        void onScanTimeout();
    }

    public DeviceScanner(Activity activity, ScanListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.settingsStore = new AppSettings(activity.getApplicationContext());
        this.handler = new Handler();
        initScanCallbacks();
    }

    private void logMessage(String message) {
        Log.i("Esfer0", this.getClass().getSimpleName() + " " + message);
    }

    /**
     * From Android M on, scans run only while the GPS provider is enabled. Otherwise
     * onLocationRequired is reported.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns null until bluetoothAdapter has been set by initBluetooth or isBluetoothEnabled. The
     * device found is also kept in the remoteDevice field.
     */
    public BluetoothDevice getDeviceByAddress(String address) {
        BluetoothDevice remoteDevice = null;
        if (bluetoothAdapter != null) {
            this.remoteDevice = bluetoothAdapter.getRemoteDevice(address);
            remoteDevice = this.remoteDevice;
        }
        return remoteDevice;
    }

    public void initScanCallbacks() {
        logMessage(" initBluetoothCallback ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    logMessage("result != null  " + (result != null));
                    logMessage("Device " + result.getDevice().getAddress() + " " + result.getDevice().getName());
                    if (result != null) {
                        // Devices without a name are ignored. Nothing removes repeats, so the
                        // listener can get the same device again for each matching advertisement.
                        if (result.getDevice().getName() != null
                                && (result.getDevice().getName().equals("EMG")
                                    || result.getDevice().getName().equals("LOADER"))) {
                            listener.onDeviceFound(result.getDevice());
                        }
                    }
                }
            };
        } else {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    logMessage("Device " + (device != null ? device.getAddress() : device));
                    // The legacy callback moves to the UI thread before calling the listener. The
                    // Lollipop path calls the listener directly on whatever thread delivers the
                    // result.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (device != null
                                    && device.getName() != null
                                    && (device.getName().equals("EMG") || device.getName().equals("LOADER"))) {
                                listener.onDeviceFound(device);
                            }
                        }
                    });
                }
            };
        }
    }

    public void initBluetooth() {
        logMessage("void initBluetooth()");
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        logMessage("bluetoothAdapter " + bluetoothAdapter);
        // When the adapter is missing or off, this asks the user to enable Bluetooth and does not
        // scan. The answer arrives in the activity's onActivityResult with request code 101.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 101);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                logMessage("bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner()");
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            // Scans automatically only when no device address is stored. On M and later this also
            // needs GPS enabled, and below M it always scans.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && settingsStore.readString("device_address") == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isGpsEnabled()) {
                    scanDevice();
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    scanDevice();
                }
            }
        }
        // This runs whether or not Bluetooth is on, so a location request can be reported even
        // after the enable-Bluetooth prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGpsEnabled()) {
            listener.onLocationRequired();
        }
        // Fetches the scanner again even when the else branch already did. It is skipped only when
        // there is no adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothAdapter != null) {
            logMessage("bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner()");
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    public void scanDevice() {
        logMessage("scanDevice()");
        if (!scanning) {
            if (isBluetoothEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGpsEnabled()) {
                    listener.onLocationRequired();
                } else {
                    logMessage(" scan");
                    // Stop scanning after six seconds.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                bluetoothAdapter.stopLeScan(leScanCallback);
                            } else if (bluetoothAdapter.isEnabled()) {
                                // With Bluetooth switched off the scan has already ended, and
                                // stopping it would throw.
                                leScanner.stopScan(scanCallback);
                            }
                            scanning = false;
                            listener.onScanTimeout();
                        }
                    }, 6000L);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        logMessage("scanDevice() bluetoothAdapter" + bluetoothAdapter);
                        logMessage("scanDevice() mLeScanCallback" + leScanCallback);
                        bluetoothAdapter.startLeScan(leScanCallback);
                    } else {
                        logMessage("scanDevice() leScanCallback" + scanCallback);
                        // The scanner is fetched fresh because isBluetoothEnabled has just
                        // replaced bluetoothAdapter with the default adapter.
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                        leScanner.startScan(scanCallback);
                    }
                    scanning = true;
                    listener.onScanStarted();
                }
            } else {
                // When Bluetooth is off, the user only gets a toast, and scanning stays false so a
                // later call can try again.
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(
                        activity.getApplicationContext(),
                        activity.getString(R.string.turn_on_bluetooth),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    public boolean isBluetoothEnabled() {
        // Overwrites the shared field, so scanDevice works even if initBluetooth never ran. It
        // also replaces any adapter that initBluetooth stored.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
