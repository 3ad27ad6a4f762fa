package com.sx.sxtrainer.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.database.dao.SlideshowListDao;
import com.sx.sxtrainer.data.SampleRecord;
import com.sx.sxtrainer.data.PlaybackConfig;
import com.sx.sxtrainer.session.adapter.FolderAdapter;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.activity.CustomGalleryActivity;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import java.util.List;

/**
 * This class displays a Dialog, that allows to add, delete and select
 * local image folders to a image test cycle
 */
public class SelectFolderFragment extends Fragment {

    /**
     * request code for this dialog fragment, used to identify it with onActivityResult
     */
    private final int requestCode = 1;

    /**
     * stores the android preferences
     */
    private AppSettings preferences;

    /**
     * Session of the current user and series. It is reloaded on each select click, so it never
     * holds a stale copy between clicks.
     */
    private PlaybackConfig currentSeries;

    /**
     * local stuff for callbacks to hosting activity
     */
    private ActivityCallback hostActivity;

    /**
     * Buttons on this dialog
     */
    private Button addButton = null;
    private Button deleteButton = null;
    private Button selectButton = null;
    private Button closeButton = null;

    /**
     * ListView
     */
    private ListView folderListView = null;

    /**
     * current adapter for the listview
     */
    private FolderAdapter folderAdapter;

    /**
     * the repository handling images
     */
    private SlideshowListDao folderRepository;

    /**
     * the repository handling the image series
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
                // false here, while the video dialog passes true for the same extra.
                galleryIntent.putExtra("custom_gallery", false);
                startActivityForResult(galleryIntent, requestCode);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVALID_POSITION means no row is checked, and the click then does nothing.
                int pos = folderListView.getCheckedItemPosition();
                if (pos != ListView.INVALID_POSITION) {
                    // make sure that the path is not the default path
                    if (folderAdapter.getFolder(pos).equals("android.resource://com.sx.sxtrainer/raw")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cant_delete_default), Toast.LENGTH_SHORT).show();
                    } else {
                        // selection: select neighbouring folder
                        int selection = pos;
                        // Keeps a neighbour checked. With 4 rows, deleting row 3 checks row 2.
                        // Deleting row 1 keeps index 1, which after removal is the former row 2.
                        // With one row the target becomes -1, which selectItem ignores.
                        if (pos == folderAdapter.getCount() - 1) {
                            selection = folderAdapter.getCount() - 2;
                        }
                        // The path is read from the adapter, so the repository delete must run
                        // before removeFolder shifts the rows.
                        folderRepository.deleteSlideshow(folderAdapter.getFolder(pos));
                        folderAdapter.removeFolder(pos);
                        selectItem(selection);
                    }

                }
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = folderListView.getCheckedItemPosition();
                if (pos != ListView.INVALID_POSITION) {
                    // User 1 and user 2 are handled by separate checks. Any other user value
                    // stores nothing, but the dialog still closes.
                    if (preferences.readInt("cur_user") == 1) {
                        preferences.writeString("cur_image_path_one", folderAdapter.getFolder(pos));
                        // reset the index of the current series
                        currentSeries = seriesRepository.getSession(userId, seriesId);
                        if (currentSeries != null) {
                            // Resets the stored index to 0 so a position from the old folder does
                            // not carry over to the new one.
                            currentSeries.setSlideIndex(0);
                            seriesRepository.updateSession(seriesRepository.getSession(userId, seriesId).getId(), currentSeries);
                        }
                    }
                    if (preferences.readInt("cur_user") == 2) {
                        preferences.writeString("cur_image_path_two", folderAdapter.getFolder(pos));
                        currentSeries = seriesRepository.getSession(userId, seriesId);
                        if (currentSeries != null) {
                            currentSeries.setSlideIndex(0);
                            seriesRepository.updateSession(seriesRepository.getSession(userId, seriesId).getId(), currentSeries);
                        }
                    }
                    // Closes through the navigator's back handling, while the close button calls
                    // the activity's onBackPressed directly.
                    getDialogManager().handleBackPress(getActivity());
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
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
     * selects an item from the list view
     *
     * @param selectedItem index of the item to be selected
     */
    private void selectItem(int selectedItem) {
        // Guards against -1 after deleting the only row and against indexes past the end.
        if (selectedItem < folderAdapter.getCount() && selectedItem >= 0) {
            folderListView.setItemChecked(selectedItem, true);
        }
    }

    /**
     * disables the given buttons
     * if enable is set false the given buttons are disabled. Otherwise they
     * are enabled
     */
    private void setButtonsEnabled(boolean enable, Button... buttons) {
        // Only the start button gets user-dependent drawables: red for user 1, blue otherwise.
        // Every other button uses the left menu drawables.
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
    public void restoreSelection() {
        // If the stored path is no longer listed, the preference falls back to the default and row
        // 0 is checked, so the default folder is expected at row 0. For users other than 1 or 2,
        // nothing is checked.
        if (preferences.readInt("cur_user") == 1) {
            String prefPath = preferences.readString("cur_image_path_one");
            if (folderAdapter.containsFolder(prefPath)) {
                folderListView.setItemChecked(folderAdapter.indexOfFolder(prefPath), true);
            } else {
                preferences.writeString("cur_image_path_one", "android.resource://com.sx.sxtrainer/raw");
                folderListView.setItemChecked(0, true);
            }
        } else if (preferences.readInt("cur_user") == 2) {
            String prefPath = preferences.readString("cur_image_path_two");
            if (folderAdapter.containsFolder(prefPath)) {
                folderListView.setItemChecked(folderAdapter.indexOfFolder(prefPath), true);
            } else {
                preferences.writeString("cur_image_path_two", "android.resource://com.sx.sxtrainer/raw");
                folderListView.setItemChecked(0, true);
            }
        }
    }

    /**
     * handles the return itent after a folder has been selected in the gallery
     *
     * @param requestCode the request code for the original startActivityForResult()
     * @param resultCode  returned code from the activity (RESULT_OK or RESULT_CANCELED)
     * @param data        the received intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            String folderName = data.getStringExtra("folderName");

            // A folder already in the list is ignored: no row is added and the selection stays
            // unchanged.
            if (!folderAdapter.containsFolder(folderName)) {
                int userIndex = preferences.readInt("cur_user");
                SampleRecord record = new SampleRecord();
                // The user index goes in userId and the folder path in folderPath. onCreate reads
                // them back through getSlideshows(curUser) and getFolderPath().
                record.setUserId(userIndex);
                record.setFolderPath(folderName);
                folderRepository.insertSlideshow(record);
                folderAdapter.addFolder(folderName);
                // New folders are appended, so the last index is the one just added.
                selectItem(folderAdapter.getCount() - 1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is filled once here and outlives view recreation. onCreateView only attaches it
        // again.
        folderAdapter = new FolderAdapter(getActivity().getLayoutInflater());

        folderRepository = new SlideshowListDao(getActivity().getApplicationContext());

        preferences = new AppSettings(getActivity().getApplicationContext());

        seriesRepository = new SessionDao(getActivity().getApplicationContext());

        // load the stored slideshows of the current user
        int curUser = preferences.readInt("cur_user");
        List<SampleRecord> slideShows = folderRepository.getSlideshows(curUser);
        for (SampleRecord slideshow : slideShows) {
            folderAdapter.addFolder(slideshow.getFolderPath());
        }

        AppState.appReady = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_folder_with_image, container, false);

        addButton = (Button) view.findViewById(R.id.select_video_add_button);
        deleteButton = (Button) view.findViewById(R.id.select_video_delete_button);
        selectButton = (Button) view.findViewById(R.id.select_video_select_button);
        closeButton = (Button) view.findViewById(R.id.select_video_close_button);
        folderListView = (ListView) view.findViewById(R.id.select_video_list_view);

        bindListeners();
        folderListView.setAdapter(folderAdapter);

        if (getActivity() instanceof ActivityCallback) {
            hostActivity = (ActivityCallback) getActivity();
        }
        // The left menu stays disabled while this dialog is shown.
        hostActivity.setRedLineVisible(false);
        hostActivity.showButtons();
        hostActivity.selectMovieButton();
        // disable result button in menu
        Button resultsButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);
        // The results button is looked up in the activity layout, not in this fragment's view.
        setButtonsEnabled(false, resultsButton);

        // remember the current user and its series
        userId = preferences.readInt("cur_user");
        if (userId == 1) {
            seriesId = preferences.readInt("cur_series_one");
        } else {
            seriesId = preferences.readInt("cur_series_two");
        }

        // Runs after setAdapter, so the row indexes it checks exist.
        restoreSelection();

        return view;
    }
}
