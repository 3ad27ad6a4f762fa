/*
 * Lets the user choose video files or a folder of pictures from external storage and returns the
 * choice to the caller as an activity result. The "custom_gallery" extra sets the mode in
 * onCreate: video mode starts in Movies, uses SelectableItemAdapter and returns the selected file
 * paths, while picture mode starts in Pictures, uses GalleryAdapter and returns the folder path.
 * Tapping a directory reloads the list through loadItems and clears selections, and the back arrow
 * jumps to the storage root. While started it binds BluetoothService, and the shared AppState
 * flags decide in onStop whether the Bluetooth link is stopped.
 */
package com.sx.sxtrainer.view.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.MediaFiles;
import com.sx.sxtrainer.service.BluetoothService;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.session.adapter.GalleryAdapter;
import com.sx.sxtrainer.session.adapter.SelectableItemAdapter;
import com.sx.sxtrainer.view.Items.GalleryItem;
import com.sx.sxtrainer.view.Items.VideoItemView;
import com.sx.sxtrainer.view.navigation.BaseActivity;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class CustomGalleryActivity extends BaseActivity {

    private TextView emptyView;

    private ListView listView;
    private Button okButton;
    private Button cancelButton;

    /**
     * Starts at the storage root, and onCreate appends the mode folder. Directory taps,
     * refreshList and the fallback in loadItems change it later, and the picture OK button returns
     * it.
     */
    private String currentFolder = Environment.getExternalStorageDirectory().getPath();
    /**
     * Never reassigned, so refreshList and the loadItems fallback always go to the storage root.
     */
    private String rootFolder = Environment.getExternalStorageDirectory().getPath();
    private ImageView backButton;

    /**
     * The current folder listing, in the order listFiles returned it; every entry of
     * selectedPositions indexes into it, so each reload also clears the selections.
     */
    private List<GalleryItem> items = null;
    private BaseAdapter adapter = null;
    /**
     * Kept in step with the adapter's own selectedPositions: both change together in the item
     * click listener and are cleared together on a reload. It is created only at the end of
     * onCreate.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * True for video mode; it fixes which adapter type is created, so every cast of adapter in
     * this class depends on it.
     */
    private boolean customGallery = false;
    /**
     * Set only in the connection callback, so onStop unbinds only after a connection has been
     * made.
     */
    private boolean serviceBound = false;
    private BluetoothService bluetoothService;

    //----------------- Activity Overrides -------------------------------------------------

    @Override
    public void onBackPressed() {
        // Clearing isStop here keeps the Bluetooth link alive through the onStop that follows this
        // back navigation.
        AppState.isStop = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_folders);
        Fabric.with(this, new Crashlytics());
        // Keeps the screen awake while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        listView = (ListView) findViewById(R.id.custom_gallery_gridView);
        emptyView = (TextView) findViewById(R.id.emptyTextView);
        okButton = (Button) findViewById(R.id.custom_gallery_ok_button);
        cancelButton = (Button) findViewById(R.id.custom_gallery_cancel_button);
        backButton = (ImageView) findViewById(R.id.returnImageView);

        emptyView.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);

        // Defaults to false, so without the extra the screen runs in picture mode.
        customGallery = getIntent().getBooleanExtra("custom_gallery", false);

        if (customGallery) {
            currentFolder += "/Movies";
            adapter = new SelectableItemAdapter(this);
            setupVideoListeners();
        } else {
            currentFolder += "/Pictures";
            adapter = new GalleryAdapter(this);
            setupPictureListeners();
        }

        // The adapter is attached before any items are set; loadItems also switches between the
        // list and the empty text.
        setupListView();
        // If the mode folder cannot be listed, loadItems lists the root instead and resets
        // currentFolder.
        items = loadItems(currentFolder);

        if (customGallery) {
            ((SelectableItemAdapter) adapter).setItems(items);
        } else {
            ((GalleryAdapter) adapter).setItems(items);
        }

        selectedPositions = new ArrayList<Integer>();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // finished is false while paused and true again in onResume.
        AppState.finished = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.finished = true;
        // On the first start bluetoothService is still null here, and onServiceConnected makes the
        // same reconnect check once binding finishes.
        if (bluetoothService != null && !getSession().isConnected()) {
            bluetoothService.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        enableImmersiveMode();

        // A running service is only bound; otherwise it is first started, which keeps it alive
        // after this screen unbinds, and then bound.
        if (isServiceRunning(BluetoothService.class)) {
            Intent intent = new Intent(this, BluetoothService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent startService = new Intent(this, BluetoothService.class);
            startService(startService);
            Intent bindService = new Intent(this, BluetoothService.class);
            bindService(bindService, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // activityVisible is cleared on every stop.
        AppState.activityVisible = false;
        // isStop holds for one stop only and is then reset to true. Any exit that did
        // not clear it just before drops the Bluetooth link.
        if (bluetoothService != null && AppState.isStop) {
            bluetoothService.stop();
        }
        AppState.isStop = true;

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    // ---------------- Service Connection --
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logMessage("Service is connected");
            serviceBound = true;
            // The cast requires the service to return its BluetoothBinder, which holds when the
            // service runs in this process.
            BluetoothService.BluetoothBinder binder = (BluetoothService.BluetoothBinder) service;
            bluetoothService = binder.getService();

            if (bluetoothService != null && !getSession().isConnected()) {
                bluetoothService.resume();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logMessage("Service is disconnected");
            serviceBound = false;
            bluetoothService = null;
        }
    };
    // ----------- LOGIC -----------------

    private void refreshList() {
        // Goes back to the storage root, not to the parent folder.
        currentFolder = rootFolder;
        items = loadItems(rootFolder);
        // Both selection lists are cleared so no stale position points into the new list.
        selectedPositions.clear();
        if (customGallery) {
            ((SelectableItemAdapter) adapter).selectedPositions.clear();
            ((SelectableItemAdapter) adapter).setItems(items);
        } else {
            ((GalleryAdapter) adapter).setItems(items);
        }
        listView.smoothScrollToPosition(0);
    }

    private List<GalleryItem> loadItems(String folderPath) {
        List<GalleryItem> result = new ArrayList<GalleryItem>();
        // The filter depends on the mode: video files in video mode, image files in picture mode.
        FileFilter fileFilter =null;
        if(customGallery){
            fileFilter = new MediaFiles.VideoFileFilter();
        }else{
            fileFilter = new MediaFiles.ImageFileFilter();
        }

        // Fall back to the storage root when the folder cannot be listed; currentFolder follows, so
        // the picture result names the folder shown
        File[] files = new File(folderPath).listFiles(fileFilter);
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            currentFolder = rootFolder;
            files = new File(rootFolder).listFiles(fileFilter);
        }
        // The root can fail as well, leaving the result empty.
        if (files != null) {
            for (File file : files) {
                result.add(new GalleryItem(file.getAbsolutePath(), file.getName(), file.isDirectory()));
            }
        }

        // An empty result hides the list and shows the empty text instead.
        if (result.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
        return result;
    }

    /**
     * Keeps only non-directory entries; for example, two subfolders and three images give three
     * paths. The picture OK button only checks whether this is non-empty.
     */
    private ArrayList<String> filePaths(List<GalleryItem> galleryItems) {
        List<String> resPaths = new ArrayList<>();
        for (GalleryItem item : galleryItems) {
            if (!item.isDirectory()) {
                resPaths.add(item.getPath());
            }
        }
        // The cast holds because resPaths is created as an ArrayList.
        return (ArrayList<String>) resPaths;
    }

    /**
     * Maps positions in the order they were tapped: tapping 4 then 1 gives the paths of items 4
     * and 1 in that order. Positions stay valid because each reload clears selectedPositions.
     */
    private List<String> selectedPaths(List<GalleryItem> galleryItems) {
        List<String> resPaths = new ArrayList<>();
        for (Integer itemPosition : selectedPositions) {
            resPaths.add(galleryItems.get(itemPosition).getPath());
        }

        return resPaths;
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode and puts them back into hiding
     * whenever the system clears the fullscreen flag.
     */
    private void enableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        });
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services; the match is by class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private GeneralClient getSession() {
        return GeneralClient.getInstance();
    }

    private void logMessage(String message) {
        Log.i("TrainerLog", getClass().getSimpleName() + " " + message);
    }

    private void setupVideoListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cleared first so the onStop after finish keeps the Bluetooth link.
                AppState.isStop = false;

                List<String> videoList = selectedPaths(items);
                // A non-empty selection is returned under "videoList"; with nothing selected a
                // toast is shown and the screen stays open.
                if (videoList.size() > 0) {
                    Intent intent = new Intent();
                    // The cast holds because selectedPaths builds an ArrayList.
                    intent.putStringArrayListExtra("videoList", (ArrayList<String>) videoList);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_folder_msg), Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.isStop = false;
                onBackPressed();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshList();
            }
        });
    }

    private void setupPictureListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.isStop = false;
                // currentFolder may have been reset to the root by the loadItems fallback, so this
                // is the folder actually shown.
                File folder = new File(currentFolder);

                ArrayList<String> picturePaths = filePaths(items);
                // The folder is returned only if it holds at least one non-directory entry.
                // Otherwise the screen still closes, but without setResult, so the caller gets
                // RESULT_CANCELED.
                if (picturePaths.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("folderName", folder.getAbsolutePath());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_folder_msg), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the video cancel, this relies on onBackPressed alone to clear isStop.
                onBackPressed();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshList();
            }
        });
    }

    private void setupListView() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // In video mode a file tap toggles its selection in both lists and changes the row
                // highlight; the cast to VideoItemView assumes the rows SelectableItemAdapter
                // creates.
                if (customGallery) {
                    if (!items.get(position).isDirectory()) {
                        if (((SelectableItemAdapter) adapter).selectedPositions.indexOf(position) > -1) {
                            ((SelectableItemAdapter) adapter).selectedPositions.remove((Integer) position);
                            ((VideoItemView) v).highlight(false);
                            // Casting to Integer removes the matching value, not the element at
                            // that index.
                            selectedPositions.remove((Integer) position);
                        } else {
                            ((SelectableItemAdapter) adapter).selectedPositions.add(position);
                            ((VideoItemView) v).highlight(true);
                            selectedPositions.add(position);
                        }
                    }
                }
                // A directory tap opens that folder in either mode.
                if (items.get(position).isDirectory()) {
                    // Set before loadItems, which may still change it to the root if the folder
                    // cannot be listed.
                    currentFolder = items.get(position).getPath();
                    items = loadItems(items.get(position).getPath());
                    selectedPositions.clear();

                    if (customGallery) {
                        ((SelectableItemAdapter) adapter).selectedPositions.clear();
                        ((SelectableItemAdapter) adapter).setItems(items);
                    } else {
                        ((GalleryAdapter) adapter).setItems(items);
                    }
                    // Each new folder is shown from its first entry.
                    listView.smoothScrollToPosition(0);
                }
            }
        });
    }
}
