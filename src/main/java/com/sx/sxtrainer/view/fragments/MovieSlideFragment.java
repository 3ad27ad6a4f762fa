/*
 * Lets the current user choose between film and slides, remembers that choice per user in
 * AppSettings and opens the matching chooser screen. onCreate builds the settings object, and
 * onCreateView then reads the stored choice to highlight a button. A single tap on either button
 * saves and highlights it. A double tap, or the select button, also opens screen 14 for film or 13
 * for slides, but only when both storage permissions are granted; otherwise the host is asked to
 * request them. The flags filmSelected and slideSelected, written only by the two highlight
 * methods, tell the select button which screen to open.
 */
package com.sx.sxtrainer.view.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.DoubleClickListener;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

public class MovieSlideFragment extends Fragment {


    /**
     * Mutually exclusive flags; both stay false until a highlight method runs, and while both are
     * false the select button opens nothing.
     */
    private boolean filmSelected = false;
    private boolean slideSelected = false;
    /**
     * Created in onCreate, which the fragment lifecycle runs before onCreateView, so the reads
     * there find it set.
     */
    private AppSettings preferences;

    private Button filmButton = null;
    private Button slideButton = null;
    private Button slideSelectButton = null;
    private Button slideCloseButton = null;

    private ActivityCallback activity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_slide, container, false);
        filmButton = (Button) view.findViewById(R.id.movie_slide_film_button);
        // Both media buttons start with the plain stroke background, so a stored value other than
        // 1 or 2 leaves neither highlighted.
        filmButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.layout_stroke, null));
        slideButton = (Button) view.findViewById(R.id.movie_slide_slide_button);
        slideButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.layout_stroke, null));
        slideSelectButton = (Button) view.findViewById(R.id.movie_slide_slide_select_button);
        slideCloseButton = (Button) view.findViewById(R.id.movie_slide_slide_close_button);
        Button resultButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);

        int selectedMedia;
        // Each user has its own key: cur_user 1 reads select_media_one, and any other value reads
        // select_media_two.
        if (preferences.readInt("cur_user") == 1) {
            selectedMedia = preferences.readInt("select_media_one");
        } else {
            selectedMedia = preferences.readInt("select_media_two");
        }
        switch (selectedMedia) {
            case 1:
                highlightFilm();
                break;
            case 2:
                highlightSlide();
                break;
        }

        setupClickListeners();
        if(getActivity() instanceof ActivityCallback) {
            activity = (ActivityCallback) getActivity();
        }

        activity.setRedLineVisible(false);
        activity.showButtons();
        activity.selectMovieButton();
        // Only the results button from the activity's layout is disabled and greyed here; the
        // other menu buttons are left as they are.
        styleMenuButtons(false, resultButton);
        return view;
    }

    private void setupClickListeners() {
        slideCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing uses the activity's back handling, like the system back key.
                getActivity().onBackPressed();
            }
        });

        // Single and double taps both save value 1 and highlight film first, so the choice is
        // stored even when the permission check that follows fails.
        filmButton.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                saveSelectedMedia(1);
                highlightFilm();
            }

            @Override
            public void onDoubleClick(View v) {
                saveSelectedMedia(1);
                highlightFilm();
                // Both read and write external storage must be granted. If either is missing, no
                // screen opens and the host, when bound, is asked to request them.
                if(ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Screen 14 is pushed onto the back stack so back returns here.
                    getNavigator().replaceFragmentAddToBackStack(getActivity(), 14);
                } else {
                    if (activity != null) {
                        activity.requestStoragePermission();
                    }
                }
            }
        });

        // Mirrors the film button, with value 2 and screen 13.
        slideButton.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                saveSelectedMedia(2);
                highlightSlide();
            }

            @Override
            public void onDoubleClick(View v) {
                saveSelectedMedia(2);
                highlightSlide();
                if(ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    getNavigator().replaceFragmentAddToBackStack(getActivity(), 13);
                } else {
                    if (activity != null) {
                        activity.requestStoragePermission();
                    }
                }
            }
        });

        slideSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the in-memory flags, not the stored value; after a tap on slides, for
                // example, slideSelected is true and screen 13 opens.
                if(ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (filmSelected) {
                        getNavigator().replaceFragmentAddToBackStack(getActivity(), 14);
                    } else if (slideSelected) {
                        getNavigator().replaceFragmentAddToBackStack(getActivity(), 13);
                    }
                } else {
                    if (activity != null) {
                        activity.requestStoragePermission();
                    }
                }
            }
        });
    }

    /**
     * Highlights film in blue, resets slides to the stroke look and sets both flags together so
     * they are never both true.
     */
    private void highlightFilm() {
        filmButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_background_blue, null));
        slideButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.layout_stroke, null));
        filmSelected = true;
        slideSelected = false;
    }

    private void highlightSlide() {
        filmButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.layout_stroke, null));
        slideButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_background_blue, null));
        slideSelected = true;
        filmSelected = false;
    }

    /**
     * Writes to the same per-user key that onCreateView reads, so the next visit restores this
     * choice; for example, cur_user 2 with a slide tap stores 2 under select_media_two.
     */
    private void saveSelectedMedia(int id) {
        if (preferences.readInt("cur_user") == 1) {
            preferences.writeInt("select_media_one", id);
        } else {
            preferences.writeInt("select_media_two", id);
        }
    }

    private FragmentNavigator getNavigator() {
        return FragmentNavigator.getInstance();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the application context, which outlives the hosting activity.
        preferences = new AppSettings(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared flag so AppState no longer reports the movie screen as shown.
        AppState.movieShown = false;
    }
    /**
     * Follows the same rules as ManualFragment.styleMenuButtons. The start button's colour follows
     * AppState.currentUser, and disabled buttons get passive backgrounds and grey text.
     */
    private void styleMenuButtons(boolean isEnabled, Button... buttons) {
        // With only the results button passed from onCreateView, just the last else branch runs,
        // giving it the passive menu background and grey text.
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
