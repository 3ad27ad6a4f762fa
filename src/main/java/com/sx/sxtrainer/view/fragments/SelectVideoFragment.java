package com.sx.sxtrainer.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.database.dao.FilmListDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.data.PlaybackConfig;
import com.sx.sxtrainer.data.TrialResult;
import com.sx.sxtrainer.session.adapter.FileListAdapter;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.activity.CustomGalleryActivity;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * This class displays a Dialog, that allows to add, delete and select
 * local video paths to a image test cycle
 */
public class SelectVideoFragment extends Fragment {

    /**
     * request code for this dialog fragment, used to identify it with onActivityResult
     */
    private final int requestCode = 1;

    /**
     * stores the android preferences
     */
    private AppSettings preferences;

    /**
     * local stuff for callbacks to activity
     */
    private ActivityCallback hostActivity;

    /**
     * Buttons on this dialog
     */
    private Button onlineButton = null;
    private Button addButton = null;
    private Button deleteButton = null;
    private Button selectButton = null;
    private Button closeButton = null;

    /**
     * ListView
     */
    private ListView videoListView = null;

    /**
     * current adapter for the listview
     */
    private FileListAdapter videoAdapter;

    /**
     * the repository handling videos
     */
    private FilmListDao videoRepository;

    /**
     * the repository handling the video series
     */
    private SessionDao seriesRepository;

    /**
     * the current series id and user id
     */
    private int seriesId;
    /**
     * Set in onCreateView from "cur_user". seriesId comes from "cur_series_one" only when userId
     * is 1; any other user reads "cur_series_two".
     */
    private int userId;

    /**
     * handles the button click events
     */
    private void bindListeners() {

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isStop = false;
                Intent galleryIntent = new Intent(getActivity(), CustomGalleryActivity.class);
                // true here, while the folder dialog passes false for the same extra.
                galleryIntent.putExtra("custom_gallery", true);
                startActivityForResult(galleryIntent, requestCode);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = videoListView.getCheckedItemPosition();
                if (pos != ListView.INVALID_POSITION) {
                    // make sure that the path is not the default path
                    if (videoAdapter.getEntry(pos).getFilmPath().equals("android.resource://com.sx.sxtrainer/raw/video")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cant_delete_default), Toast.LENGTH_SHORT).show();
                    } else {
                        // select neighbouring entry
                        int selection = pos;
                        // Keeps a neighbour checked. With 3 rows, deleting row 2 checks row 1.
                        // Deleting a middle row keeps the index, which then points at the
                        // following entry. With one row the target becomes -1 and selectItem
                        // ignores it.
                        if (pos == videoAdapter.getCount() - 1) {
                            selection = videoAdapter.getCount() - 2;
                        }
                        // The film path is read from the adapter, so the repository delete must run
                        // before removeEntry shifts the rows.
                        videoRepository.deleteFilm(videoAdapter.getEntry(pos).getFilmPath());
                        videoAdapter.removeEntry(pos);
                        selectItem(selection);
                    }
                }
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = videoListView.getCheckedItemPosition();
                if (pos != ListView.INVALID_POSITION) {
                    // The chosen film path is stored twice: in the user's preference and as the
                    // session's video URI. The start offset is reset to 0 so playback does not
                    // resume at an old position.
                    if (preferences.readInt("cur_user") == 1) {
                        preferences.writeString("cur_video_one", videoAdapter.getEntry(pos).getFilmPath());
                        // store the video in the current series and reset its offset
                        PlaybackConfig currentSeries = seriesRepository.getSession(userId, seriesId);
                        if (currentSeries != null) {
                            currentSeries.setVideoUri(videoAdapter.getEntry(pos).getFilmPath());
                            currentSeries.setStartOffset(0L);
                            seriesRepository.updateSession(seriesRepository.getSession(userId, seriesId).getId(), currentSeries);
                        }
                    }
                    if (preferences.readInt("cur_user") == 2) {
                        preferences.writeString("cur_video_two", videoAdapter.getEntry(pos).getFilmPath());
                        // store the video in the current series and reset its offset
                        PlaybackConfig currentSeries = seriesRepository.getSession(userId, seriesId);
                        if (currentSeries != null) {
                            currentSeries.setVideoUri(videoAdapter.getEntry(pos).getFilmPath());
                            currentSeries.setStartOffset(0L);
                            seriesRepository.updateSession(seriesRepository.getSession(userId, seriesId).getId(), currentSeries);
                        }
                    }
                    // Closes through the activity directly, while the folder dialog uses the
                    // navigator's back handling.
                    getActivity().onBackPressed();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes on the back stack, so pressing back returns to this dialog.
                getDialogManager().replaceFragmentAddToBackStack(getActivity(), 5);
            }
        });
    }

    /**
     * for logging with a fixed tag
     *
     * @param logStr String to be logged
     */
    private void logDebug(String logStr) {
        // Every message carries the tag "AppTrace" plus the simple class name.
        String className = getClass().getSimpleName();
        Log.i("AppTrace", className + " " + logStr);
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
     * selects an item from the list view
     *
     * @param selectedItem index of the item to be selected
     */
    private void selectItem(int selectedItem) {
        if (selectedItem < videoAdapter.getCount() && selectedItem >= 0) {
            videoListView.setItemChecked(selectedItem, true);
        }
    }

    /**
     * disables the given buttons
     * if enable is set false the given buttons are disabled. Otherwise they
     * are enabled
     */
    private void setButtonsEnabled(boolean enable, Button... buttons) {
        for (Button b : buttons) {
            b.setEnabled(enable);
            if (b.getId() == R.id.left_menu_start_button) {
                if (AppState.currentUser == 1) {
                    if (enable) {
                        b.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
                        b.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        b.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                        b.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                } else {
                    if (enable) {
                        b.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
                        b.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        b.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                        b.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                }
            } else {
                if (enable) {
                    b.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
                    b.setTextColor(getResources().getColor(R.color.font_black));
                } else {
                    b.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
                    b.setTextColor(getResources().getColor(R.color.font_passive_grey));
                }
            }
        }
    }

    /**
     * assures that the current selection in list view is already selected
     */
    private void restoreSelection() {
        // If the stored path is no longer listed, the preference falls back to the default and row
        // 0 is checked, so the default video is expected at row 0. For users other than 1 or 2,
        // nothing is checked.
        if (preferences.readInt("cur_user") == 1) {
            String prefPath = preferences.readString("cur_video_one");
            logDebug("prefPath file " + prefPath);
            if (videoAdapter.containsPath(prefPath)) {
                videoListView.setItemChecked(videoAdapter.indexOfPath(prefPath), true);
            } else {
                preferences.writeString("cur_video_one", "android.resource://com.sx.sxtrainer/raw/video");
                videoListView.setItemChecked(0, true);
            }
        }
        if (preferences.readInt("cur_user") == 2) {
            String prefPath = preferences.readString("cur_video_two");
            if (videoAdapter.containsPath(prefPath)) {
                videoListView.setItemChecked(videoAdapter.indexOfPath(prefPath), true);
            } else {
                preferences.writeString("cur_video_two", "android.resource://com.sx.sxtrainer/raw/video");
                videoListView.setItemChecked(0, true);
            }
        }
    }

    /**
     * handles the return itent after files have been selected in the gallery
     *
     * @param requestCode the request code for the original startActivityForResult()
     * @param resultCode  returned code from the activity (RESULT_OK or RESULT_CANCELED)
     * @param data        the received intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // New files go only to the repository, not the adapter. onResume rebuilds the list from
        // the repository and uses videosPending to check the last row.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            // get result array from returned intent
            ArrayList<String> resultList = data.getStringArrayListExtra("videoList");

            // skip processing, if no entries in array
            if (!resultList.isEmpty()) {

                int userIndex = preferences.readInt("cur_user");

                for (String fileName : resultList) {
                    if (!videoAdapter.containsPath(fileName)) {
                        AppState.videosPending = true;
                        // not in the list yet: add it
                        TrialResult trialResult = new TrialResult();
                        // The user id holds the user index and the film path holds the path. onResume
                        // reads them back through getFilms with the same user index.
                        trialResult.setUserId(userIndex);
                        trialResult.setFilmPath(fileName);
                        videoRepository.insertFilm(trialResult);
                    }
                }
                // This acts on the list as it was before onResume rebuilds it.
                selectItem(videoAdapter.getCount() - 1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created empty; onResume fills it.
        videoAdapter = new FileListAdapter(getActivity().getLayoutInflater());

        videoRepository = new FilmListDao(getActivity().getApplicationContext());

        seriesRepository = new SessionDao(getActivity().getApplicationContext());

        preferences = new AppSettings(getActivity().getApplicationContext());

        AppState.appReady = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_video, container, false);

        onlineButton = (Button) view.findViewById(R.id.video_online_button);
        addButton = (Button) view.findViewById(R.id.select_video_add_button);
        deleteButton = (Button) view.findViewById(R.id.select_video_delete_button);
        selectButton = (Button) view.findViewById(R.id.select_video_select_button);
        closeButton = (Button) view.findViewById(R.id.select_video_close_button);
        videoListView = (ListView) view.findViewById(R.id.select_video_list_view);

        bindListeners();
        videoListView.setAdapter(videoAdapter);

        if (getActivity() instanceof ActivityCallback) {
            hostActivity = (ActivityCallback) getActivity();
        }
        hostActivity.setRedLineVisible(false);
        hostActivity.showButtons();
        hostActivity.selectMovieButton();
        // disable result button in menu
        Button resultsButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);
        setButtonsEnabled(false, resultsButton);

        // remember the current user and its series
        userId = preferences.readInt("cur_user");
        if (userId == 1) {
            seriesId = preferences.readInt("cur_series_one");
        } else {
            seriesId = preferences.readInt("cur_series_two");
        }
        return view;
    }

    @Override
    public void onResume() {
        // The list is rebuilt on every resume, so entries inserted while away show up, including
        // those from onActivityResult.
        super.onResume();

        // re-populate the video list
        videoAdapter.clear();
        // Load Video Path table
        List<TrialResult> currentEntries = new ArrayList<>();
        int userIndex = preferences.readInt("cur_user");
        List<TrialResult> videoEntries = videoRepository.getFilms(userIndex);
        for (TrialResult entry : videoEntries) {
            currentEntries.add(entry);
        }
        videoAdapter.addEntries(currentEntries);

        // if videos were just added, select the last entry
        if (AppState.videosPending) {
            selectItem(videoAdapter.getCount() - 1);
            AppState.videosPending = false;
        } else {
            restoreSelection();
        }
    }
}
