package com.sx.sxtrainer.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

/**
 * Screen with a start button that checks whether the bars and films are done before moving on. It
 * turns the left menu on.
 */
public class StartTrainingFragment extends Fragment {

    /**
     * stores app preferences
     */
    private AppSettings preferences;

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
                // With the bars done, only unfinished films change the screen, to 9.
                // With the bars not done, the screen switches to 2.
                if (getDeviceManager().isSessionBarsEnd(getActivity())) {
                    // films not done yet: go to the films screen
                    if (!getDeviceManager().isSessionMoviesEnd(getActivity())) {
                        getDialogManager().replaceFragment(getActivity(), 9);
                    }
                } else {
                    // bars not done yet: go to the bars screen
                    getDialogManager().replaceFragment(getActivity(), 2);
                }
            }
        });
    }


    /**
     * gets the current dialog manager
     *
     * @return current instance of the dialog manager
     */
    private FragmentNavigator getDialogManager() {
        return FragmentNavigator.getInstance();
    }


    /**
     * gets the current device client
     *
     * @return current instance of the device client
     */
    private GeneralClient getDeviceManager() {
        return GeneralClient.getInstance();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new AppSettings(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_training, container, false);
        startButton = (Button) view.findViewById(R.id.start_training_button_start);

        bindListeners();

        if (getActivity() instanceof ActivityCallback) {
            hostActivity = (ActivityCallback) getActivity();
        }
        // Enables the left menu, unlike the selection dialogs, which disable it.
        hostActivity.setRedLineVisible(true);
        hostActivity.showButtons();

        return view;
    }
}
