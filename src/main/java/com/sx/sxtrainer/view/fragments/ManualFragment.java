/*
 * Shows the help manual as a full-screen PDF and locks the surrounding left menu while it is open.
 * When the view is built, it hides the system bars and loads a language-specific PDF asset at a
 * fixed zoom. It then binds to the host through ActivityCallback and greys out four menu buttons
 * that belong to the activity's layout. The close button leaves through the activity, and
 * onDestroy clears AppState.manualShown.
 */
package com.sx.sxtrainer.view.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.barteksc.pdfviewer.PDFView;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.view.activity.ActivityCallback;

import java.util.Locale;

public class ManualFragment extends Fragment {

    /**
     * Host activity seen through its callback interface; it is assigned in onCreateView and used
     * right after to adjust the red line and the menu buttons.
     */
    private ActivityCallback activity;

    /**
     * Hides the system user interface.
     */
    private void hideSystemUi() {

        // Immersive sticky mode, together with the fullscreen and hide-navigation flags, hides the
        // status and navigation bars and lets an edge swipe show them only briefly.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY| View.SYSTEM_UI_FLAG_FULLSCREEN|
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );

        final View decorView = getActivity().getWindow().getDecorView();

        // Whenever the fullscreen bit is cleared, the listener reapplies the same three flags, so
        // bars the system brings back are hidden again. Each call replaces any earlier listener on
        // this decor view, and onCreateView calls it every time a view is built.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                    decorView
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                }

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        hideSystemUi();
        View view = inflater.inflate(R.layout.fragment_manual, container, false);
        Button closeButton = (Button) view.findViewById(R.id.manual_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the activity's back handling, so it behaves like the system
                // back key.
                getActivity().onBackPressed();
            }
        });


        // These four buttons live in the activity's layout, not in the fragment's view, which is
        // why they are looked up through getActivity().
        Button resultButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);
        Button startButton = (Button) getActivity().findViewById(R.id.left_menu_start_button);
        Button movieButton = (Button) getActivity().findViewById(R.id.left_menu_movie_button);
        Button stopButton = (Button) getActivity().findViewById(R.id.left_menu_stop_button);
        PDFView pdfView = (PDFView) view.findViewById(R.id.manual_web_view);
        // getLanguage() yields the language code alone, so any Russian locale such as ru_RU loads
        // help_ru.pdf and every other language loads help.pdf.
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        // Masking screenLayout keeps only the size class: extra-large screens get scale 1.9 and
        // all other sizes 2.1, in both language branches.
        int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        float scale;
        if (locale.startsWith("ru")) {
            scale = layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 1.9f : 2.1f;
            // Pages scroll vertically from page 0, with no scroll handle, no password and no
            // annotations drawn.
            pdfView.fromAsset("help_ru.pdf")
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(false)
                    .password(null)
                    .scrollHandle(null)
                    .enableSwipe(true)
                    .load();
            pdfView.zoomTo(scale);
        }else {
            scale = layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 1.9f : 2.1f;
            pdfView.fromAsset("help.pdf")
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(false)
                    .password(null)
                    .scrollHandle(null)
                    .enableSwipe(true)
                    .load();
            pdfView.zoomTo(scale);
        }
        // Setting minimum, middle and maximum zoom to one scale pins every zoom level the view
        // steps through to that value. On an extra-large screen, for example, all three become
        // 1.9.
        pdfView.setMinZoom(scale);
        pdfView.setMidZoom(scale);
        pdfView.setMaxZoom(scale);
        if(getActivity() instanceof ActivityCallback) {
            activity = (ActivityCallback) getActivity();
        }
        activity.setRedLineVisible(false);
        activity.showButtons();
        activity.selectManualButton();
        // All four menu buttons are disabled while the manual is open; the start button takes its
        // passive red or blue look by user.
        styleMenuButtons(false, resultButton, startButton, stopButton, movieButton);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared flag so AppState no longer reports the manual as shown once this
        // fragment is gone.
        AppState.manualShown = false;
    }
    /**
     * Sets the enabled state and a matching look on each given button. Only the start button is
     * coloured by user: red when AppState.currentUser is 1, blue for any other value.
     * Disabled buttons get a passive background and grey text. An empty argument list does
     * nothing.
     */
    private void styleMenuButtons(boolean isEnabled, Button... buttons) {
        for(Button button: buttons) {
            button.setEnabled(isEnabled);
            if (button.getId() == R.id.left_menu_start_button) {
                if (AppState.currentUser == 1) {
                    if(isEnabled) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    }else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                } else {
                    if(isEnabled) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    }else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                }
            } else {
                if(isEnabled) {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
                    button.setTextColor(getResources().getColor(R.color.font_black));
                }else {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
                    button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                }
            }

        }
    }
}
