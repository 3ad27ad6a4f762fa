package com.sx.sxtrainer.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.activity.BluetoothSettingsActivity;

/**
 * Shown while no sensor is saved: a hint and a button that opens the Bluetooth settings, where the
 * sensor is searched for and saved. It turns the left menu on.
 */
public class DeviceSetupFragment extends Fragment {

    /**
     * Buttons on this dialog
     */
    private Button setupButton = null;

    /**
     * local stuff for callbacks to activity
     */
    private ActivityCallback hostActivity;

    /**
     * handles the button click events
     */
    private void bindListeners() {

        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving for the settings keeps the Bluetooth service running.
                AppState.isStop = false;
                startActivity(new Intent(getActivity(), BluetoothSettingsActivity.class));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_setup, container, false);
        setupButton = (Button) view.findViewById(R.id.device_setup_button);

        bindListeners();

        if (getActivity() instanceof ActivityCallback) {
            hostActivity = (ActivityCallback) getActivity();
        }
        hostActivity.setRedLineVisible(true);
        hostActivity.showButtons();

        return view;
    }
}
