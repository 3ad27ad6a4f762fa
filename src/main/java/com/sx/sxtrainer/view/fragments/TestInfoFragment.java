/*
 * Shows a test-info screen whose start button moves on to screen 1 only while the device client
 * reports a connection, and otherwise shows a short toast. onCreateView inflates the layout, wires
 * the start button, then has the host activity show the red line and its buttons.
 */
package com.sx.sxtrainer.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

public class TestInfoFragment extends Fragment {

    /**
     * Buttons on this dialog
     */
    private Button startButton = null;

    /**
     * local stuff for callbacks to activity
     */
    private ActivityCallback hostActivity;

    /**
     * handles the button click events
     */
    private void bindListeners() {

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection is checked on each click, not when the view is built, so a device
                // that connects after the screen appears is still accepted.
                if (getDeviceManager().isConnected()) {
                    getDialogManager().replaceFragment(getActivity(), 1);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.snorDisconnect), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * gets the current device client
     *
     * @return current instance of the device client
     */
    private GeneralClient getDeviceManager() {
        return GeneralClient.getInstance();
    }


    /**
     * gets the current dialog manager
     *
     * @return current instance of the dialog manager
     */
    private FragmentNavigator getDialogManager() {
        return FragmentNavigator.getInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_info, container, false);
        startButton = (Button) view.findViewById(R.id.test_info_start_button);

        // Must run after startButton is looked up, because bindListeners dereferences that field.
        bindListeners();

        if (getActivity() instanceof ActivityCallback) {
            hostActivity = (ActivityCallback) getActivity();
        }
        // Unlike the folder and video screens, which hide the red line, this screen turns it on.
        hostActivity.setRedLineVisible(true);
        hostActivity.showButtons();

        return view;
    }
}
