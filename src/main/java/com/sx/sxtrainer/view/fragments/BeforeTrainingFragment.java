package com.sx.sxtrainer.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

/**
 * Screen before the pressure test: a short explanation and a button that opens the test info
 * screen. It turns the left menu on.
 */
public class BeforeTrainingFragment extends Fragment {

    /**
     * Buttons on this dialog
     */
    private Button nextButton = null;

    /**
     * local stuff for callbacks to activity
     */
    private ActivityCallback hostActivity;

    /**
     * handles the button click events
     */
    private void bindListeners() {

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialogManager().replaceFragment(getActivity(), 17);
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_before_training, container, false);
        nextButton = (Button) view.findViewById(R.id.before_training_next_button);

        bindListeners();

        if (getActivity() instanceof ActivityCallback) {
            hostActivity = (ActivityCallback) getActivity();
        }
        hostActivity.setRedLineVisible(true);
        hostActivity.showButtons();

        return view;
    }
}
