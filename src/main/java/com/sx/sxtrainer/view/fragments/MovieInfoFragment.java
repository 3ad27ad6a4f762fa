/*
 * Offers two actions before a session: choosing media and starting a session. onCreateView
 * inflates the layout, wires both buttons, then binds to the host through ActivityCallback to show
 * the red line and the menu buttons. Navigation goes through the shared FragmentNavigator, and
 * starting is allowed only while GeneralClient reports a connection.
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

public class MovieInfoFragment extends Fragment {

    private Button chooseMediaButton = null;
    private Button startSessionButton = null;
    private ActivityCallback activity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_info, container, false);
        chooseMediaButton = (Button) view.findViewById(R.id.chooseMediaButton);
        startSessionButton = (Button) view.findViewById(R.id.startSessionButton);
        setupClickListeners();

        if(getActivity() instanceof ActivityCallback) {
            activity = (ActivityCallback) getActivity();
        }
        activity.setRedLineVisible(true);
        activity.showButtons();

        return view;
    }

    private void setupClickListeners() {
        chooseMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the current screen with screen id 10 without adding to the back stack.
                getNavigator().replaceFragment(getActivity(), 10);

            }
        });

        startSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When disconnected, the user only gets a short toast and stays here; when
                // connected, screen 3 is pushed onto the back stack so back returns to this one.
                if (getSnorManager().isConnected()) {
                    getNavigator().replaceFragmentAddToBackStack(getActivity(), 3);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.snorDisconnect), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Both helpers fetch the singletons on each call instead of keeping them in fields.
     */
    private GeneralClient getSnorManager() {
        return GeneralClient.getInstance();
    }

    private FragmentNavigator getNavigator() {
        return FragmentNavigator.getInstance();
    }


}
