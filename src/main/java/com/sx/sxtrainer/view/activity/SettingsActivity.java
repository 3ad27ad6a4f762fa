/*
 * Puts a SettingsFragment into the settings container on creation and, on request through
 * ResultCallback, asks for external storage read and write access, showing a hint if read access
 * is not granted. While started it binds BluetoothService without starting it, asks it to
 * reconnect on resume or connection when the session is not connected, and stops the link in
 * onStop unless a back press cleared AppState.isStop.
 */
package com.sx.sxtrainer.view.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.service.BluetoothService;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.view.fragments.SettingsFragment;
import com.sx.sxtrainer.view.navigation.BaseActivity;

/**
 * Hosts SettingsFragment. requestStoragePermission is how the fragment has storage permissions
 * requested.
 */
public class SettingsActivity extends BaseActivity implements ResultCallback {

    /**
     * Set only in the connection callback, so onStop unbinds only after a connection has been
     * made.
     */
    private boolean serviceBound = false;
    private BluetoothService bluetoothService;
    // ------ LifeCycle ---------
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
        setContentView(R.layout.activity_settings);
        // replace puts a fresh fragment into the container on each creation, including after a
        // configuration change.
        replaceFragment(SettingsFragment.class, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // finished is false while paused and true again in onResume.
        AppState.finished = false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code passed in requestStoragePermission. Only the first result (read
        // access) is checked. An empty array, as when the request is interrupted, also shows the
        // hint.
        if (requestCode == 101) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getString(R.string.add_storage_pref_msg), Toast
                        .LENGTH_LONG).show();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.finished = true;

        if (bluetoothService != null && !getSession().isConnected()) {
            bluetoothService.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only binds: with BIND_AUTO_CREATE the service is created if needed, but it is not
        // started here, so this binding alone does not keep it running after unbinding.
        bindService(new Intent(this, BluetoothService.class), serviceConnection, Context.BIND_AUTO_CREATE);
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
            unbindService(serviceConnection);
            serviceBound = false;
        }

    }

    // ------- Overrides -----------
    @Override
    public void requestStoragePermission() {
        logMessage("requestPermissionsStorage");
        // The request code 101 is the one checked in onRequestPermissionsResult, and read access
        // comes first in the array, so it is the first result checked there.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.
                permission.WRITE_EXTERNAL_STORAGE}, 101);
    }

    // ---------------- Service Connection --
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logMessage("Service is connected");
            serviceBound = true;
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

    // ----------- LOGIC -----------------
    private void replaceFragment(Class<? extends android.support.v4.app.Fragment> fragmentClass, Bundle bundle) {
        try {
            // newInstance needs a public no-argument constructor; if it fails, the stack trace is
            // printed and no fragment is shown.
            android.support.v4.app.Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(bundle);
            // commit schedules the transaction, so the fragment appears after onCreate returns,
            // not right away.
            getSupportFragmentManager().beginTransaction().replace(R.id.settingFragmentContainer, fragment)
                    .commit();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void logMessage(String message) {
        Log.i("TrainerLog", this.getClass().getSimpleName() + " " + message);
    }

    private GeneralClient getSession() {
        return GeneralClient.getInstance();
    }
}
