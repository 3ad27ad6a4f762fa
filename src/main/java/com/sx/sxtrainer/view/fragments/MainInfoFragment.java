package com.sx.sxtrainer.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

/**
 * Start screen of the main activity. The user (1, red, or 2, blue) is chosen here and stored as
 * "cur_user"; the start button moves on to the screen before the test, or to the sensor setup
 * while no sensor is saved. It turns the left menu on.
 */
public class MainInfoFragment extends Fragment {

    /**
     * stores app preferences
     */
    private AppSettings preferences;

    /**
     * Buttons on this dialog
     */
    private Button userOneButton = null;
    private Button userTwoButton = null;
    private Button startButton = null;

    /**
     * local stuff for callbacks to activity
     */
    private ActivityCallback hostActivity;

    /**
     * handles the button click events
     */
    private void bindListeners() {

        userOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUser(1);
            }
        });

        userTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUser(2);
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a saved sensor the setup screen comes first.
                if (preferences.readString("device_address") == null) {
                    getDialogManager().replaceFragment(getActivity(), 4);
                } else {
                    getDialogManager().replaceFragment(getActivity(), 6);
                }
            }
        });
    }

    /**
     * stores the chosen user and shows its colour here and on the left menu
     *
     * @param user 1 or 2
     */
    private void selectUser(int user) {
        preferences.writeInt("cur_user", user);
        showUser(user);
        hostActivity.showButtons();
    }

    /**
     * The start button is red for user 1 and blue for user 2. AppState.currentUser gives the left
     * menu the same colour.
     */
    private void showUser(int user) {
        AppState.currentUser = user;
        if (user == 1) {
            startButton.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
        } else {
            startButton.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
        }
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new AppSettings(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_info, container, false);
        userOneButton = (Button) view.findViewById(R.id.main_info_user_one_button);
        userTwoButton = (Button) view.findViewById(R.id.main_info_user_two_button);
        startButton = (Button) view.findViewById(R.id.main_info_start_button);

        bindListeners();
        showUser(preferences.readInt("cur_user"));

        if (getActivity() instanceof ActivityCallback) {
            hostActivity = (ActivityCallback) getActivity();
        }
        hostActivity.setRedLineVisible(true);
        hostActivity.showButtons();

        return view;
    }
}
