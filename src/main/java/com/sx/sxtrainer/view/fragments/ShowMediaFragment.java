/*
 * Runs one media screen of a training session: a local video, a YouTube video or an image
 * slideshow, with a live gain bar and a border marker drawn over it. onCreate reads the current
 * user, media type and saved resume point from preferences and the session store. onCreateView
 * finds the views, sets the gain scale, volume bar and session mode, then starts tickTimer, which
 * pops a gain sample from the GeneralClient singleton eight times a second, resizes the bar and
 * pauses media when samples stop coming. In RELAX mode a countdown thread and broadcasts drive the
 * timer text and call finishSession at zero. Whichever of onDestroyView and onDestroy runs first
 * saves the media path and position and releases the players.
 */
package com.sx.sxtrainer.view.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pierfrancescosoffritti.youtubeplayer.AbstractYouTubeListener;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.MediaFiles;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.settings.GainSettings;
import com.sx.sxtrainer.database.dao.FilmListDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.database.dao.SlideshowListDao;
import com.sx.sxtrainer.data.PlaybackConfig;
import com.sx.sxtrainer.data.SampleRecord;
import com.sx.sxtrainer.data.TrialResult;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.session.MediaMode;
import com.sx.sxtrainer.view.Items.VerticalSeekBar;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ShowMediaFragment extends android.support.v4.app.Fragment implements MediaPlayer.OnPreparedListener {
    /**
     * Holds one PlaybackConfig per user and series. onCreate reads the resume point from it, and
     * the destroy callbacks write the current URL or slide path and position back into it.
     */
    private SessionDao mediaProgressStore;
    private AppSettings prefs;
    private GainSettings config;
    /**
     * Set by whichever of onDestroyView and onDestroy runs first, so the save-and-release block
     * runs only once per fragment.
     */
    private boolean released;
    /**
     * 1 selects video and 2 selects the image slideshow. It is read from select_media_one for user
     * 1 and from select_media_two otherwise. Any other value sets up no media and saves nothing on
     * destroy.
     */
    private int mediaType;
    /**
     * Together with userId it keys the PlaybackConfig record that is read in onCreate and updated
     * on destroy.
     */
    private int seriesId;
    private SlideshowListDao playlistStore;
    private FilmListDao videoStore;
    private TextView timerText;
    /**
     * Loop condition of the countdown thread. onResume and onStart set it to true, and only
     * onDestroy sets it to false.
     */
    private boolean running = true;
    /**
     * Seconds left in RELAX mode. The broadcast receiver and the plus button also change it. It
     * changes on the main thread only; the countdown thread reads it.
     */
    private volatile int countdownSeconds = 20;
    /**
     * Every scaled gain sample is appended here, one per tick that has data. The moving average in
     * tickTimer reads only the last AppState.gainLimit entries.
     */
    private List<Integer> gainHistory = new ArrayList<>();
    private LinearLayout statusLine;
    private View borderView;
    private View alphaView;
    private ImageView plusTimeButton;
    private FrameLayout statusBlock;
    /**
     * Pixels per gain unit, set by the statusBlock layout listener. It stays 0 until that first
     * layout, so any bar height computed before then is 0 px.
     */
    private float coefficient;
    private Button graphButton;
    private Button cancelButton;
    private FrameLayout restLineFrame;
    private FrameLayout restStatusLine;
    private SeekBar seekBar;
    private VerticalSeekBar volumeSeekBar;
    private Handler handler;
    /**
     * URL last passed to a player creator. playNextVideo compares the next URL against it to
     * choose between loading a new video and restarting the current one.
     */
    private String currentUrl;
    /**
     * Built by startCountdownThread but not started there. onStart starts it, and onStop
     * interrupts it and sets it to null so that the next onStart builds a fresh one.
     */
    private Thread countdownThread;
    /**
     * Turns false when a data gap is reported as a disconnect and true again on the next sample,
     * so each gap calls disconnectBluetooth at most once.
     */
    private boolean bluetoothConnected = true;
    private Timer hideTimer;
    private int userId;
    /**
     * Read from the same cur_user key as userId. initGraphSettings uses it to load the stored
     * strength.
     */
    private int savedUserId;
    /**
     * Slide shown when the flipper starts. The flip animation listener updates it after each flip,
     * switching to a new set resets it to 0, and the destroy callbacks save it.
     */
    private int imageIndex = 0;
    private View mainMenuLayout;
    private ProgressBar progressBar;
    private View touchView = null;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private YouTubePlayerView youtubePlayerView;
    private ViewFlipper imageFlipper;
    /**
     * Resume offset from PlaybackConfig.getStartOffset, or 0 if that fails. For local video it is
     * a MediaPlayer position in milliseconds, because that is what the destroy callbacks store.
     * For online video it is the truncated value last reported to onCurrentSecond. playNextVideo
     * resets it to 0.
     */
    private int videoProgress = 0;
    private String imagePath;
    private String videoUrl;
    /**
     * Last position reported by the YouTube listener. createOnlineMediaPlayer seeds it with the
     * start offset, so a save made before the first report keeps the resume point.
     */
    private float videoPosition = 0.0F;
    /**
     * True when MediaFiles.isUrl accepts videoUrl. It selects the YouTube view over the local
     * MediaPlayer, and playNextVideo recomputes it for each new video.
     */
    private boolean isOnline = false;
    /**
     * Set by pausePlayback when samples stop. It keeps tickTimer from pausing again on every empty
     * tick and tells it to resume once the session manager is ready.
     */
    private boolean pausedForDataGap = false;
    /**
     * Width of restStatusLine after its first layout. The rest broadcast scales against it, and
     * resthide restores blockWidth to it.
     */
    private int fullBlockWidth;
    private int blockWidth;
    private ActivityCallback activityCallback;
    private AudioManager audioManager;

    /**
     * Measures restStatusLine once after its first layout and keeps that width as the full length
     * of the rest bar. The listener then removes itself, so later layouts, including the ones
     * caused by the rest broadcast shrinking the bar, do not overwrite the stored widths.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            blockWidth = restStatusLine.getWidth();
            fullBlockWidth = blockWidth;
            float coefficient = restStatusLine.getWidth() / 19.5F / 8.0F;
            logDebug("restLineBlockWidth " + blockWidth);
            logDebug("restLineCoefficient " + coefficient);
            ViewTreeObserver viewTreeObserver = restStatusLine.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists from API 16. Older platforms only have the older
            // removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT >= 16) {
                viewTreeObserver.removeOnGlobalLayoutListener(this);

            } else {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            }
            // The rest bar stays hidden until the first rest broadcast makes it visible.
            restLineFrame.setVisibility(View.GONE);
        }
    };
    /**
     * Handles the three actions registered in onResume, so broadcasts reach this screen only
     * between onResume and onPause.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rest action shows the time extra and shortens the rest bar by the share given in
            // timeLine. For example, timeLine 9500 gives 9500 × 100 / 19000 = 50 in long integer
            // math, and with a full width of 600 px that is 300 px. The bar is then set to
            // blockWidth − 300 = 300 px.
            if (intent.getAction().equals("com.sxtrainer.sxtrainer.mediaview.rest")) {
                timerText.setText(intent.getIntExtra("time", 0) + "");
                // The percentage is taken in whole steps, because the division happens on longs
                // before the value becomes a double.
                double restLineCurrentTimeInPixel = (double) (intent.getLongExtra("timeLine", 0) * 100 / 19000) * fullBlockWidth / 100.0;
                restLineFrame.setVisibility(View.VISIBLE);
                restStatusLine.getLayoutParams().width = (int) (blockWidth - restLineCurrentTimeInPixel);
                restStatusLine.requestLayout();
            } else if (intent.getAction().equals("com.sxtrainer.sxtrainer.mediaview.resthide")) {
                Log.e("TrainerLog", "rest line hide");
                restLineFrame.setVisibility(View.GONE);
                blockWidth = fullBlockWidth;
                if (countdownSeconds <= 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishSession();
                        }
                    });
                } else {
                    if (!AppState.sessionActive) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishSession();
                            }
                        });
                    }
                }
            }
            // Checked separately from the two branches above. This action sets countdownSeconds to
            // the time extra, or to 0 when the extra is missing, and that replaces any time added
            // with the plus button.
            if (intent.getAction().equals("com.sxtrainer.sxtrainer.player.time")) {
                timerText.setText(intent.getIntExtra("time", 0) + "");
                countdownSeconds = intent.getIntExtra("time", 0);
            }
        }
    };
    /**
     * When local playback reaches its end, the next video in the user's list is loaded.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playNextVideo();
        }
    };
    /**
     * Counts consecutive ticks without a gain sample, as described in tickTimer.
     */
    private int missedTicks = 0;
    /**
     * Sets AppState.levelLimit, which scales each gain sample, the bar coefficient and the border
     * margin. onCreateView calls it before the status block is measured.
     */
    private void initGraphSettings() {
        logDebug("initializeGraphSettings()");
        // Strength levels map in reverse: 1 reads gain_limit_3 and 3 reads gain_limit_1. Any other
        // value leaves AppState.levelLimit as it was.
        int strength = getSessionManager().loadStrength(getActivity(), savedUserId);
        if (strength == 1) {
            AppState.levelLimit = config.readInt("gain_limit_3");
        } else if (strength == 2) {
            AppState.levelLimit = config.readInt("gain_limit_2");
        } else if (strength == 3) {
            AppState.levelLimit = config.readInt("gain_limit_1");
        }
    }
    /**
     * Needs an attached activity: it keeps the screen on, builds the stores over the application
     * context, enters fullscreen and loads the per-user media selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        mediaProgressStore = new SessionDao(getActivity().getApplicationContext());
        playlistStore = new SlideshowListDao(getActivity().getApplicationContext());
        videoStore = new FilmListDao(getActivity().getApplicationContext());
        prefs = new AppSettings(getActivity().getApplicationContext());
        config = new GainSettings(getActivity().getApplicationContext());

        hideSystemUi();

        running = true;

        // User 1 reads the keys ending in _one and any other user reads the _two keys for series
        // and media type. The video URL and image path are loaded only for user 1 or user 2, so
        // any other user leaves them null.
        userId = prefs.readInt("cur_user");
        audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (userId == 1) {
            seriesId = prefs.readInt("cur_series_one");
        } else {
            seriesId = prefs.readInt("cur_series_two");
        }
        if (prefs.readInt("cur_user") == 1) {
            mediaType = prefs.readInt("select_media_one");
        } else {
            mediaType = prefs.readInt("select_media_two");
        }
        savedUserId = prefs.readInt("cur_user");

        // The record can be null. The reads below are wrapped in try/catch, so a missing record or
        // any failure falls back to the start of the video or to the first slide.
        PlaybackConfig playback = mediaProgressStore.getSession(userId, seriesId);

        switch (mediaType) {
            case 1:
                if (userId == 1) {
                    videoUrl = prefs.readString("cur_video_one");
                }
                if (userId == 2) {
                    videoUrl = prefs.readString("cur_video_two");
                }
                // Decides which player the first video uses. playNextVideo recomputes it for each
                // following video.
                isOnline = MediaFiles.isUrl(videoUrl);
                try {
                    // The stored long offset is narrowed to int for MediaPlayer.seekTo and YouTube
                    // loadVideo.
                    videoProgress = (int) playback.getStartOffset();
                } catch (Exception e) {
                    videoProgress = 0;
                }
                logDebug("onCreate currentVideo " + videoUrl);
                logDebug("onCreate isOnline " + isOnline);
                logDebug("onCreate videoProgress " + videoProgress);
                break;

            case 2:
                if (userId == 1) {
                    imagePath = prefs.readString("cur_image_path_one");
                }
                if (userId == 2) {
                    imagePath = prefs.readString("cur_image_path_two");
                }
                try {
                    imageIndex = playback.getSlideIndex();
                } catch (Exception e) {
                    imageIndex = 0;
                }
                logDebug("onCreate currentPath" + imagePath);
                break;
        }
    }
    /**
     * The task runs on a Timer thread, so it hands the hiding of both seek bars to the UI thread.
     * If the fragment has been detached, getActivity() returns null, and the resulting exception
     * is caught and printed.
     */
    private TimerTask createHideControlsTask() {
        logDebug("getTimerTask()");
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setVisibility(View.GONE);
                            volumeSeekBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    private void logDebug(String message) {
        Log.i("TrainerLog", getClass().getSimpleName() + " " + message);
    }
    /**
     * Sets the seek bar range to 0 … count − 1 so that each progress value is a flipper child
     * index; with 5 files the max is 4. Glide loads each bitmap asynchronously, and the ImageView
     * is added to the flipper at once, in list order.
     */
    private void loadImagesFromFiles(List<String> imageFilePaths) {
        seekBar.setMax(imageFilePaths.size() - 1);
        for (String path : imageFilePaths) {
            ImageView imageView = new ImageView(getContext());
            Glide.with(getActivity().getApplicationContext())
                    .load(String.valueOf(new File(path)))
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
            imageFlipper.addView(imageView);
            logDebug("viewFlipper.addView");
        }
    }
    /**
     * True only with two or more films, since with a single film the next video would be the same
     * one.
     */
    private boolean hasNextVideoInSeries() {
        List<TrialResult> videoRecords = videoStore.getFilms(userId);
        return videoRecords != null && videoRecords.size() > 1;
    }
    /**
     * Hides the activity's left menu while the screen is shown. Both destroy callbacks make it
     * visible again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show_movie, container, false);
        mainMenuLayout = getActivity().findViewById(R.id.main_app_left_menu_layout);
        mainMenuLayout.setVisibility(View.GONE);
        imageFlipper = (ViewFlipper) rootView.findViewById(R.id.contentViewFlipper);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
        youtubePlayerView = (YouTubePlayerView) rootView.findViewById(R.id.youtube_player_view);
        timerText = (TextView) rootView.findViewById(R.id.textTimer);
        graphButton = (Button) rootView.findViewById(R.id.graph_button);
        cancelButton = (Button) rootView.findViewById(R.id.canselButton);
        plusTimeButton = (ImageView) rootView.findViewById(R.id.plus_time_button);
        restStatusLine = (FrameLayout) rootView.findViewById(R.id.restMediaViewStatusLine);
        restLineFrame = (FrameLayout) rootView.findViewById(R.id.restLineFrameLayout);
        statusBlock = (FrameLayout) rootView.findViewById(R.id.status_block_media_view);
        statusLine = (LinearLayout) rootView.findViewById(R.id.staus_line_media_view);
        borderView = rootView.findViewById(R.id.borderview);
        alphaView = rootView.findViewById(R.id.alphaView);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        volumeSeekBar = (VerticalSeekBar) rootView.findViewById(R.id.volumeSeekBar);
        touchView = rootView.findViewById(R.id.touchView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // Finds the YouTube player's own title, logo and fullscreen controls inside its view and
        // hides them.
        ImageView youtubeImage = (ImageView) youtubePlayerView.findViewById(R.id.youtube_button);
        ImageView fullScreenImage = (ImageView) youtubePlayerView.findViewById(R.id.fullscreen_button);
        TextView videoTitle = (TextView) youtubePlayerView.findViewById(R.id.video_title);
        youtubeImage.setVisibility(View.INVISIBLE);
        fullScreenImage.setVisibility(View.INVISIBLE);
        videoTitle.setVisibility(View.INVISIBLE);
        // Measures the rest bar once; see layoutListener.
        restStatusLine.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        restLineFrame = (FrameLayout) rootView.findViewById(R.id.restLineFrameLayout);
        // Order matters here. levelLimit must be set before the status block listener computes
        // coefficient, and setupSessionType needs every view found above.
        initGraphSettings();
        initVolumeBar();
        setupSessionType();

        statusBlock.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Pixels per gain unit, chosen so that a value of levelLimit × (levelLimit/4)
                // fills the block. A height of 800 with levelLimit 40 gives 800 / (40 × 10) = 2.0.
                // levelLimit must be at least 4 for a finite result, and initGraphSettings must
                // already have set it.
                coefficient = (float) statusBlock.getHeight() / (AppState.levelLimit * (AppState.levelLimit / 4));
                ViewTreeObserver viewTreeObserver = statusLine.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= 16) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }
            }
        });
        // The seek bar starts hidden, and touch handlers show it for a few seconds.
        seekBar.setVisibility(View.GONE);
        // activityCallback is set only when the host activity implements ActivityCallback.
        // tickTimer checks it for null before reporting a disconnect.
        if (getActivity() instanceof ActivityCallback) {
            activityCallback = (ActivityCallback) getActivity();
        }
        activityCallback.setRedLineVisible(false);
        // Gain polling starts here, before onStart, and runs until one of the destroy callbacks
        // cancels tickTimer.
        tickTimer.start();

        return rootView;
    }
    /**
     * Same as loadImagesFromFiles, but for bundled resource ids: the seek bar max becomes count −
     * 1, and each id gets its own ImageView filled by Glide.
     */
    private void loadImagesFromResources(List<Integer> resourceIds) {
        seekBar.setMax(resourceIds.size() - 1);
        for (Integer resId : resourceIds) {
            ImageView imageView = new ImageView(getContext());
            Glide.with(getActivity().getApplicationContext())
                    .load(resId)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
            imageFlipper.addView(imageView);
        }
    }
    /**
     * Applies sticky immersive fullscreen to the decor view. The visibility listener watches the
     * FULLSCREEN bit and applies the same three flags again when it clears.
     */
    private void hideSystemUi() {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final View decorView = getActivity().getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // re-enter fullscreen whenever the system bars come back
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
    }
    /**
     * RELAX mode buttons: plus adds time to the local countdown, and cancel ends the session at
     * once.
     */
    private void setupButtonListeners() {
        plusTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseTime();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishSession();
            }
        });
    }
    /**
     * Picks the next screen from AppState flags in a fixed order. isOneServiceEnd is checked
     * first, and within it isSeriesEnd wins over isAutoEnd, with a plain back press otherwise.
     * Only if it is false does isBarsMode apply, where isBarsEnd selects a replacement screen and
     * otherwise back is pressed. With neither outer flag set, nothing happens and the screen
     * stays.
     */
    private void finishSession() {
        if (AppState.isOneServiceEnd) {
            if (AppState.isSeriesEnd) {
                // Replaces the current screen with navigator entry 12, then removes the listed
                // entries through FragmentNavigator.
                getNavigationManager().replaceFragment(getActivity(), 12);
                getNavigationManager().removeFromBackStack(3);
                getNavigationManager().removeFromBackStack(9);
                getNavigationManager().removeFromBackStack(16);
                getNavigationManager().removeFromBackStack(15);
            } else if (AppState.isAutoEnd) {
                getNavigationManager().replaceFragment(getActivity(), 3);
                getNavigationManager().removeFromBackStack(2);
            } else {
                getActivity().onBackPressed();
            }
        } else if (AppState.isBarsMode) {
            logDebug("Util.isBarsEnd" + AppState.isBarsEnd);
            if (AppState.isBarsEnd) {
                getNavigationManager().replaceFragment(getActivity(), 9);
                getNavigationManager().removeFromBackStack(2);
                getNavigationManager().removeFromBackStack(15);
            } else {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        }
    }
    /**
     * WORK mode buttons: plus sends a change.time broadcast instead of touching the local
     * countdown, and the graph button returns with a back press.
     */
    private void setupGraphButtons() {
        plusTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.sxtrainer.sxtrainer.change.time");
                getActivity().sendBroadcast(intent);
            }
        });
        graphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }
    /**
     * Adds ten seconds, capped at 99. For example, 85 becomes 95, 95 becomes 105 and is clamped to
     * 99, and at 99 a press changes nothing. It runs on the main thread, like the countdown's
     * decrement, so the two never write at the same moment.
     */
    private void increaseTime() {
        if (countdownSeconds < 99) {
            countdownSeconds += 10;
            if (countdownSeconds >= 99) {
                countdownSeconds = 99;
            }

            timerText.setText(String.valueOf(countdownSeconds));
        }
    }
    /**
     * Builds the RELAX countdown without starting it. Once per second the loop posts either
     * finishSession, when the count is at or below zero, or a display-and-decrement step to the UI
     * thread. Starting from 20, the text shows 20, 19, … down to 1, and the session ends on the
     * next check. The interrupt from onStop wakes the sleep with InterruptedException, which the
     * outer catch takes, and that ends the thread.
     */
    private void startCountdownThread() {
        logDebug("startTimeBack() ");
        Runnable countdownRunnable = new Runnable() {
            public void run() {
                try {
                    while (running) {
                        // finishSession is posted again each second for as long as the count stays
                        // at or below zero and the loop keeps running.
                        if (countdownSeconds <= 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishSession();
                                }
                            });
                        } else if (getSessionManager().getMode() == MediaMode.RELAX_SHOW_MEDIA) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    timerText.setText(countdownSeconds + "");
                                    countdownSeconds--;
                                }
                            });
                        }
                        TimeUnit.MILLISECONDS.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        countdownThread = new Thread(countdownRunnable);
    }
    /**
     * Forces RELAX mode unless AppState.isBarsEnd is set, so WORK mode applies only when isBarsEnd
     * is true and the mode was already WORK. It then sets up buttons for the mode and prepares the
     * media. For video, both the YouTube player and the surface are initialised, and the isOnline
     * checks inside their callbacks decide which one plays.
     */
    private void setupSessionType() {
        logDebug("TypeSession: " + getSessionManager().getMode());
        if (!AppState.isBarsEnd) {
            getSessionManager().setMode(MediaMode.RELAX_SHOW_MEDIA);
        }
        switch (getSessionManager().getMode()) {
            case WORK_SHOW_MEDIA:
                cancelButton.setVisibility(View.GONE);
                graphButton.setVisibility(View.VISIBLE);
                setupGraphButtons();
                break;
            case RELAX_SHOW_MEDIA:
                // Shows 20 because that is the initial value of countdownSeconds.
                timerText.setText(String.valueOf(20));
                cancelButton.setVisibility(View.VISIBLE);
                graphButton.setVisibility(View.GONE);
                setupButtonListeners();
                startCountdownThread();
                break;
        }
        logDebug("userMedia " + mediaType);
        switch (mediaType) {
            case 1:
                if (isOnline) {
                    seekBar.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    youtubePlayerView.setVisibility(View.VISIBLE);
                } else {
                    seekBar.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.VISIBLE);
                }
                initYouTubePlayer();
                setupSurface();
                imageFlipper.setVisibility(View.GONE);
                break;
            case 2:
                imageFlipper.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.GONE);
                youtubePlayerView.setVisibility(View.GONE);
                initImageMedia();
                break;
        }
    }

    /**
     * Puts the embedded player in fullscreen before initialising it. onReady starts loading only
     * for an online video, and on a background thread. onError and onStateChange 0 hand over to
     * the next video. onCurrentSecond keeps videoPosition current, so the destroy callbacks can
     * save where playback stood.
     */
    private void initYouTubePlayer() {
        youtubePlayerView.enterFullScreen();
        youtubePlayerView.initialize(new AbstractYouTubeListener() {
            @Override
            public void onCurrentSecond(float second) {
                super.onCurrentSecond(second);
                videoPosition = second;
                logDebug("onCurrentSecond " + second);
            }

            @Override
            public void onError(int error) {
                super.onError(error);
                // After an error it moves on when another film exists, and otherwise ends the
                // session.
                if (hasNextVideoInSeries()) {
                    playNextVideo();
                } else {
                    finishSession();
                }
            }

            @Override
            public void onLog(String log) {
                super.onLog(log);
                logDebug(" onLog " + log);
            }

            @Override
            public void onReady() {
                // The view changes run on the UI thread, and loading runs on a new thread through
                // createOnlineMediaPlayer.
                if (isOnline) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alphaView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    seekBar.setVisibility(View.INVISIBLE);
                                    return false;
                                }
                            });
                            logDebug("URL video = " + currentUrl);
                            seekBar.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.GONE);
                            youtubePlayerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            createOnlineMediaPlayer(videoUrl);
                        }
                    }).start();
                }
            }

            @Override
            public void onStateChange(int state) {
                super.onStateChange(state);
                if (state == 0) {
                    playNextVideo();
                }
                logDebug("onStateChange " + state);
            }
        }, true);
        // The seek bar stays invisible for online video, and the touch listener set in onReady
        // keeps it that way.
        seekBar.setVisibility(View.INVISIBLE);
    }
    /**
     * Sets up the slideshow. The touch handler shows the seek bar for 5 s. Images come from
     * bundled resources when imagePath is the raw marker, and from a folder listing otherwise. A
     * null list moves to the next set, or ends the session when only one set exists. Flipping
     * starts at the saved imageIndex, changing slides every 3000 ms.
     */
    private void initImageMedia() {
        alphaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (seekBar.getVisibility() == View.GONE) {
                    seekBar.setVisibility(View.VISIBLE);
                    hideTimer = new Timer();
                    hideTimer.schedule(createHideControlsTask(), 5000);
                }
                return false;
            }
        });
        List<String> allImagePaths;
        List<Integer> resourceImageIds;
        imageFlipper.setAutoStart(true);
        // This exact string selects bundled raw images. Any other path is listed with
        // MediaFiles.listMediaFiles.
        if (imagePath.equals("android.resource://com.sx.sxtrainer/raw")) {
            resourceImageIds = MediaFiles.getRawImageIds();
            if (resourceImageIds == null) {
                if (hasNextImageSet()) {
                    switchToNextImageSet();
                } else {
                    finishSession();
                }
            } else {
                loadImagesFromResources(resourceImageIds);
            }
        } else {
            allImagePaths = MediaFiles.listMediaFiles(imagePath, false);
            if (allImagePaths == null) {
                if (hasNextImageSet()) {
                    switchToNextImageSet();
                } else {
                    finishSession();
                }
            } else {
                loadImagesFromFiles(allImagePaths);
            }
        }
        // The progress bar stays visible until the first in-animation starts, and the animation
        // listener then hides it.
        progressBar.setVisibility(View.VISIBLE);
        imageFlipper.setFlipInterval(3000);
        // Restores the saved slide on both the seek bar and the flipper before flipping starts.
        seekBar.setProgress(imageIndex);
        imageFlipper.setDisplayedChild(imageIndex);
        imageFlipper.startFlipping();
        setupFlipAnimation();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the flipper. Progress set by the animation listener is
                // ignored here, which avoids a loop.
                if (fromUser) {
                    imageFlipper.setDisplayedChild(progress);
                    imageFlipper.startFlipping();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Hidden until a touch on alphaView shows it.
        seekBar.setVisibility(View.GONE);
    }
    /**
     * True only with at least two sets, since with one set switching would stay on the same
     * images.
     */
    private boolean hasNextImageSet() {
        List<SampleRecord> imageSets = playlistStore.getSlideshows(userId);
        return imageSets != null && imageSets.size() > 1;
    }
    /**
     * Moves to the set after the one whose getFolderPath() equals imagePath. With sets A, B, C, a
     * current B goes to C and a current C wraps to A. An unmatched path counts as index 0, so it
     * moves to the second set. A single set that is already current restarts at its first image
     * without reloading.
     */
    private void switchToNextImageSet() {
        progressBar.setVisibility(View.VISIBLE);
        List<SampleRecord> imageSets = playlistStore.getSlideshows(userId);
        // Every switch starts at the first image of the set, even when the set stays the same.
        imageIndex = 0;

        if (imageSets != null && imageSets.size() > 0) {
            int currentIndex = 0;

            for (int i = 0; i < imageSets.size(); i++) {
                if (imageSets.get(i).getFolderPath().equals(imagePath)) {
                    currentIndex = i;
                    break;
                }
            }

            // Not the last set: advance. On the last set, wrap to the first set, unless it is
            // already current, in which case only restart it.
            if (imageSets.size() - 1 != currentIndex) {
                imagePath = imageSets.get(currentIndex + 1).getFolderPath();
                reloadImages();
            } else {
                if (!imagePath.equals(imageSets.get(0).getFolderPath())) {
                    imagePath = imageSets.get(0).getFolderPath();
                    reloadImages();
                } else {
                    progressBar.setVisibility(View.GONE);
                    imageFlipper.setDisplayedChild(imageIndex);
                    imageFlipper.startFlipping();
                }
            }
        } else {
            progressBar.setVisibility(View.GONE);
            imageFlipper.setDisplayedChild(imageIndex);
            imageFlipper.startFlipping();
        }
    }
    /**
     * Replaces the flipper's children with the images of the new imagePath. The animations are
     * detached while the children change, and setupFlipAnimation attaches them again at the end,
     * which also registers the listener that tracks imageIndex again.
     */
    private void reloadImages() {
        imageFlipper.setInAnimation(null);
        imageFlipper.setOutAnimation(null);

        if (imagePath.equals("android.resource://com.sx.sxtrainer/raw")) {
            List<Integer> mediaFiles = MediaFiles.getRawImageIds();
            imageFlipper.removeAllViews();
            progressBar.setVisibility(View.VISIBLE);
            loadImagesFromResources(mediaFiles);
            imageFlipper.startFlipping();
        } else {
            List<String> mediaFiles = MediaFiles.listMediaFiles(imagePath, false);
            imageFlipper.removeAllViews();
            progressBar.setVisibility(View.VISIBLE);
            loadImagesFromFiles(mediaFiles);
            imageFlipper.startFlipping();
        }

        setupFlipAnimation();
    }
    /**
     * Loads the slide animations and listens to the in-animation. After each flip the displayed
     * child becomes imageIndex and is mirrored on the seek bar. When the last child has been
     * shown, flipping stops and switchToNextImageSet runs. With 5 images that happens after index
     * 4.
     */
    private void setupFlipAnimation() {
        imageFlipper.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.go_next_in));
        imageFlipper.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.go_next_out));
        imageFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                progressBar.setVisibility(View.GONE);
                imageIndex = imageFlipper.getDisplayedChild();
                logDebug("displayedChild " + imageIndex);
                int totalImages = imageFlipper.getChildCount();
                if (imageIndex == totalImages - 1) {
                    imageFlipper.stopFlipping();
                    switchToNextImageSet();
                }
                seekBar.setProgress(imageIndex);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    /**
     * The surface callback creates the local MediaPlayer only when a surface exists and the video
     * is not online. When the surface goes away, the player is detached from it but kept; it is
     * released on destroy. The video seek bar works in milliseconds, because onPrepared sets its
     * max to the duration: dragging pauses playback, and releasing seeks and resumes.
     */
    private void setupSurface() {
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                logDebug("SurfaceView created!");
                // Online videos ignore the surface, since the YouTube view plays them.
                if (!isOnline) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.VISIBLE);
                            youtubePlayerView.setVisibility(View.GONE);
                            alphaView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (seekBar.getVisibility() == View.GONE) {
                                        seekBar.setVisibility(View.VISIBLE);
                                        hideTimer = new Timer();
                                        hideTimer.schedule(createHideControlsTask(), 5000);
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                    // The new player draws into this holder.
                    createStandardMediaPlayer(videoUrl, holder);
                }
            }
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
            public void surfaceDestroyed(SurfaceHolder holder) {
                logDebug("SurfaceView destroyed!");
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
                mediaPlayer.pause();
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.seekTo(seekBar.getProgress());
                mediaPlayer.start();
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }
    /**
     * Pauses whichever player is active and unregisters the receiver that onResume registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isOnline) {
            if (youtubePlayerView != null) {
                youtubePlayerView.pauseVideo();
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }
        getActivity().unregisterReceiver(receiver);
    }
    /**
     * Binds the vertical bar to the music stream, from 0 to its maximum, starting at the current
     * volume. Every progress change, whether by the user or by code, sets the stream volume. A
     * touch on touchView shows the bar for 3 s.
     */
    private void initVolumeBar() {
        logDebug("initVolumeBar");
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setVisibility(View.GONE);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.ADJUST_SAME);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);

        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    // hideTimer is shared with the seek bar handlers and ends up holding the most
                    // recently created Timer.
                    hideTimer = new Timer();
                    hideTimer.schedule(createHideVolumeTask(), 3000);
                }
                return false;
            }
        });
    }

    /**
     * Runs on a Timer thread and posts the hiding of the volume bar to the UI thread. Exceptions,
     * such as a detached fragment, are caught and printed.
     */
    private TimerTask createHideVolumeTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            volumeSeekBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sizes the surface, seeks to the resume offset and starts playback. The seek bar max becomes
     * the duration in milliseconds. The posted runnable copies the current position to the seek
     * bar, then posts itself again 125 ms later on the same handler. It repeats until onStop or
     * playNextVideo removes the handler's callbacks.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        logDebug("onPrepared");
        adjustVideoSize(mediaPlayer);
        logDebug("onPrepared videoProgress " + videoProgress);
        seekBar.setProgress(videoProgress);
        mediaPlayer.seekTo(videoProgress);
        mediaPlayer.start();

        progressBar.setVisibility(View.GONE);

        handler = new Handler();
        logDebug("onPrepared mediaPlayer.getDuration() " + mediaPlayer.getDuration());
        seekBar.setMax(mediaPlayer.getDuration());

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, 125);
            }
        });
    }
    /**
     * Scales the surface to the screen while keeping the aspect ratio. A portrait video shorter
     * than the screen is stretched to the screen height: 720×1280 on a 1080×1920 screen becomes
     * 1080×1920. A taller one keeps its own size. A landscape or square video narrower than the
     * screen is stretched to the screen width: 1280×720 on a 1920-wide screen becomes 1920×1080.
     * Otherwise it takes the screen width and its own height.
     */
    private void adjustVideoSize(MediaPlayer mediaPlayer) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        if (videoHeight > videoWidth) {
            if (videoHeight < screenHeight) {
                // screenWidth is reused here to hold the surface width that is applied below.
                screenWidth = (int) (((float) videoWidth / videoHeight) * screenHeight);
                videoHeight = screenHeight;
            } else {
                screenWidth = videoWidth;
            }
        } else if (videoWidth < screenWidth) {
            videoHeight = (int) (((float) videoHeight / videoWidth) * screenWidth);
        }
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = videoHeight;
        surfaceView.setLayoutParams(layoutParams);
    }
    /**
     * Registers the receiver for the rest, rest-hide and time actions. onPause unregisters it, so
     * broadcasts are handled only while the screen is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.sxtrainer.sxtrainer.mediaview.rest");
        getActivity().registerReceiver(receiver, filter);
        IntentFilter filterHide = new IntentFilter("com.sxtrainer.sxtrainer.mediaview.resthide");
        getActivity().registerReceiver(receiver, filterHide);
        IntentFilter filterTime = new IntentFilter("com.sxtrainer.sxtrainer.player.time");
        getActivity().registerReceiver(receiver, filterTime);
        running = true;
    }
    /**
     * On the first start the thread built during onCreateView already exists and is started. After
     * an onStop it is null and is rebuilt before starting. Either way the countdown runs only in
     * RELAX mode.
     */
    @Override
    public void onStart() {
        super.onStart();
        logDebug("onStart() ");
        if (getSessionManager().getMode() == MediaMode.RELAX_SHOW_MEDIA
                && countdownThread != null) {
            countdownThread.start();
        }
        if (getSessionManager().getMode() == MediaMode.RELAX_SHOW_MEDIA && countdownThread == null) {
            startCountdownThread();
            countdownThread.start();
        }
        mainMenuLayout.setVisibility(View.GONE);
        running = true;
    }
    /**
     * Saves progress and releases players, guarded by released so that only the first of
     * onDestroyView and onDestroy does it. For video, the current URL goes to the per-user
     * preference and the position goes to the session record. For slides, the path and index are
     * saved instead. The menu is restored on every call.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!released) {
            released = true;
            switch (mediaType) {
                case 1:
                    if (userId == 1) {
                        prefs.writeString("cur_video_one", videoUrl);
                    }
                    if (userId == 2) {
                        prefs.writeString("cur_video_two", videoUrl);
                    }
                    if (isOnline) {
                        if (youtubePlayerView != null) {
                            logDebug("onDestroy videoProgress " + youtubePlayerView.getDrawingTime());
                            logDebug("onDestroy currentVideo " + videoUrl);
                            PlaybackConfig status = mediaProgressStore.getSession(userId, seriesId);
                            if (status != null) {
                                status.setVideoUri(videoUrl);
                                status.setStartOffset((long) videoPosition);
                                // The record is looked up again for its id, then overwritten with
                                // the updated copy.
                                mediaProgressStore.updateSession(mediaProgressStore.getSession(userId, seriesId).getId(), status);
                            }
                        }
                    } else {
                        if (mediaPlayer != null) {
                            logDebug("onDestroy videoProgress " + mediaPlayer.getCurrentPosition());
                            logDebug("onDestroy currentVideo " + videoUrl);
                            PlaybackConfig status = mediaProgressStore.getSession(userId, seriesId);
                            if (status != null) {
                                status.setVideoUri(videoUrl);
                                status.setStartOffset(mediaPlayer.getCurrentPosition());
                                mediaProgressStore.updateSession(mediaProgressStore.getSession(userId, seriesId).getId(), status);
                            }
                        }
                    }
                    break;
                case 2:
                    if (userId == 1) {
                        prefs.writeString("cur_image_path_one", imagePath);
                    }
                    if (userId == 2) {
                        prefs.writeString("cur_image_path_two", imagePath);
                    }
                    PlaybackConfig status = mediaProgressStore.getSession(userId, seriesId);
                    logDebug("onDestroy displayedChild " + imageIndex);
                    if (status != null) {
                        status.setSlideIndex(imageIndex);
                        status.setSlideshowPath(imagePath);
                        mediaProgressStore.updateSession(mediaProgressStore.getSession(userId, seriesId).getId(), status);
                    }
                    break;
            }
            // Releases and drops the players and views, and cancels tickTimer so that no gain
            // ticks touch views that are gone.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (imageFlipper != null) {
                imageFlipper.stopFlipping();
                imageFlipper.setAnimation(null);
                imageFlipper.setInAnimation(null);
                imageFlipper.setOutAnimation(null);
                imageFlipper.removeAllViews();
                imageFlipper = null;
            }
            if (youtubePlayerView != null) {
                youtubePlayerView.pauseVideo();
                youtubePlayerView.destroyDrawingCache();
                youtubePlayerView = null;
            }
            if (surfaceView != null) {
                surfaceView = null;
            }
            if(tickTimer!=null){
                tickTimer.cancel();
            }
        }
        // Runs outside the released guard, so the left menu is shown again every time.
        mainMenuLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Sets running to false, so the countdown loop exits at its next check. It then performs the
     * same save-and-release as onDestroyView when that has not already run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("onDestroy() ");
        running = false;
        if (!released) {
            released = true;
            switch (mediaType) {
                case 1:
                    if (userId == 1) {
                        prefs.writeString("cur_video_one", videoUrl);
                    }
                    if (userId == 2) {
                        prefs.writeString("cur_video_two", videoUrl);
                    }
                    if (isOnline) {
                        if (youtubePlayerView != null) {
                            logDebug("onDestroy videoProgress " +
                                    youtubePlayerView.getDrawingTime());
                            logDebug("onDestroy currentVideo " + videoUrl);
                            PlaybackConfig status = mediaProgressStore.getSession(userId, seriesId);
                            if (status != null) {
                                status.setVideoUri(videoUrl);
                                status.setStartOffset((long) videoPosition);
                                mediaProgressStore.updateSession(mediaProgressStore.getSession(userId, seriesId).getId(), status);
                            }
                        }
                    } else {
                        if (mediaPlayer != null) {
                            logDebug("onDestroy videoProgress " + mediaPlayer.getCurrentPosition());
                            logDebug("onDestroy currentVideo " + videoUrl);
                            PlaybackConfig status = mediaProgressStore.getSession(userId, seriesId);
                            if (status != null) {
                                status.setVideoUri(videoUrl);
                                status.setStartOffset(mediaPlayer.getCurrentPosition());
                                mediaProgressStore.updateSession(mediaProgressStore.getSession(userId, seriesId).getId(), status);
                            }
                        }
                    }
                    break;
                case 2:
                    if (userId == 1) {
                        prefs.writeString("cur_image_path_one", imagePath);
                    }
                    if (userId == 2) {
                        prefs.writeString("cur_image_path_two", imagePath);
                    }
                    PlaybackConfig status = mediaProgressStore.getSession(userId, seriesId);
                    logDebug("onDestroy displayedChild " + imageIndex);
                    if (status != null) {
                        status.setSlideIndex(imageIndex);
                        status.setSlideshowPath(imagePath);
                        mediaProgressStore.updateSession(mediaProgressStore.getSession(userId, seriesId).getId(), status);
                    }
                    break;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (imageFlipper != null) {
                imageFlipper.stopFlipping();
                imageFlipper.setAnimation(null);
                imageFlipper.setInAnimation(null);
                imageFlipper.setOutAnimation(null);
                imageFlipper.removeAllViews();
                imageFlipper = null;
            }
            if (youtubePlayerView != null) {
                youtubePlayerView.pauseVideo();
                youtubePlayerView.destroyDrawingCache();
                youtubePlayerView = null;
            }
            if (surfaceView != null) {
                surfaceView = null;
            }
            if(tickTimer!=null){
                tickTimer.cancel();
            }
        }
        mainMenuLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Stops the countdown thread and drops it, so onStart will build a new one. Removing the
     * handler's callbacks stops the 125 ms seek bar polling.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
    /**
     * Has a Long.MAX_VALUE duration with a 125 ms interval, so in practice it never finishes and
     * ticks until a destroy callback cancels it. Each tick reads one sample, pauses or resumes
     * media around data gaps, sets the bar height and moves the border marker.
     */
    private CountDownTimer tickTimer = new CountDownTimer(Long.MAX_VALUE, 1000/8) {
        public void onFinish() {
        }
        public void onTick(long millisUntilFinished) {
            int barHeight = 0;
            int gain;
            try {
                // popHistory reports "no sample this tick" by throwing IllegalStateException, so
                // the catch below is the normal no-data path. The sample is scaled by levelLimit/4
                // in integer math: levelLimit 40 gives a factor of 10, and any levelLimit below 4
                // gives 0.
                gain = getSessionManager().popHistory() * (AppState.levelLimit / 4);
                // Playback is resumed only if this screen paused it and the session manager
                // reports ready.
                if (getSessionManager().isReady() && pausedForDataGap) {
                    resumePlayback();
                    pausedForDataGap = false;
                }
                bluetoothConnected = true;
                missedTicks = 0;
            } catch (IllegalStateException e) {
                // missedTicks counts consecutive ticks without a sample, and every successful pop
                // resets it to 0. bluetoothConnected makes disconnectBluetooth fire once per gap,
                // because it turns true again only after a sample arrives.
                missedTicks++;
                // about 8 seconds without data counts as a lost connection
                if ( bluetoothConnected && missedTicks >= 65) {
                    bluetoothConnected = false;
                    logDebug("bar disconectBluetooth()");
                    if(activityCallback!=null){
                        activityCallback.disconnectBluetooth();
                    }
                }
                // pausePlayback sets pausedForDataGap, so media is paused on the first empty tick
                // of a gap, not on all eight per second.
                if (!pausedForDataGap) {
                    pausePlayback();
                }
                return;
            }
            // Each tick that has a sample marks the session manager as connected again.
            getSessionManager().setConnected(true);
            ViewGroup.LayoutParams params = statusLine.getLayoutParams();
            gainHistory.add(gain);
            // moving average over the last samples, negative values shown as zero
            if (gainHistory.size() < AppState.gainLimit) {
                // Until gainLimit samples exist, the raw sample is shown without averaging. For
                // example, with gainLimit 4 and the last samples 10, 20, 30 and 40, the average is
                // 100 / 4 = 25.
                barHeight = gain;
            } else {
                int startIndex = gainHistory.size() - AppState.gainLimit;
                int sum = 0;
                for (int i = startIndex; i < gainHistory.size(); i++) {
                    sum += gainHistory.get(i);
                }
                int average = sum / AppState.gainLimit;
                if (average >= 0) {
                    // Caps the bar at gain_limit_1, scaled the same way as the samples.
                    // gain_limit_1 of 30 with levelLimit 40 caps it at 300.
                    barHeight = average > config.readInt("gain_limit_1") * (AppState.levelLimit / 4)
                            ? config.readInt("gain_limit_1") * (AppState.levelLimit / 4) : average;
                }
            }
            // With a scale of 2.0, a bar value of 25 becomes 50 px.
            params.height = (int) (barHeight * coefficient);
            statusLine.requestLayout();
            // The overlay opacity follows the session manager's current intensity.
            alphaView.setAlpha(getSessionManager().getIntensity());
            // The border marker is moved on every tick that has a sample.
            updateBorderView(AppState.gainScaleY);
        }
    };
    /**
     * Positions the border marker as a bottom margin inside its FrameLayout, on the same pixel
     * scale as the gain bar.
     */
    private void updateBorderView(float borderLevel) {
        logDebug("ChangeBorderView " + borderLevel);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) borderView.getLayoutParams();
        // coefficient is the pixel scale, and borderLevel is AppState.gainScaleY. With scale 2.0,
        // levelLimit 40 and gainScaleY 5, the bottom margin is 2.0 × (40 × 5 / 10 × 10) = 400 px.
        params.setMargins(0, 0, 0, (int) (this.coefficient * (AppState.levelLimit * borderLevel / 10 * (AppState.levelLimit / 4))));
        borderView.setLayoutParams(params);
    }
    /**
     * Runs on a background thread from onReady or playNextVideo. It hands the YouTube view the
     * part of the URL after the equals sign, as extracted by MediaFiles.getAfterEquals, starting
     * at videoProgress. The listed runtime exceptions show an error toast. A NullPointerException
     * moves on to the next film, or ends the session when there is none.
     */
    private void createOnlineMediaPlayer(String url) {
        logDebug("createMediaPlayerOnline");
        try {
            currentUrl = url;
            logDebug("ID video = " + MediaFiles.getAfterEquals(url));
            videoPosition = videoProgress;
            youtubePlayerView.loadVideo(MediaFiles.getAfterEquals(url), videoProgress);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_play_video),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (NullPointerException npe) {
            if (hasNextVideoInSeries()) {
                playNextVideo();
            } else {
                finishSession();
            }
        }
    }
    /**
     * Builds the local player on the given holder. The check asks whether currentUrl appears
     * inside the raw marker string, so the marker itself, or any part of it, selects the bundled
     * R.raw.video; any other value is parsed as a Uri. MediaPlayer.create returns null when it
     * cannot create a player, so the following calls throw NullPointerException, and that moves on
     * to the next film or ends the session.
     */
    private void createStandardMediaPlayer(String url, SurfaceHolder holder) {
        logDebug("createMediaPlayerStandart");
        try {
            currentUrl = url;
            logDebug("URL video = " + url);
            logDebug("Const.CUR_VIDEO_PATH.contains(curentUrl) "
                    + "android.resource://com.sx.sxtrainer/raw/video".contains(currentUrl));
            if ("android.resource://com.sx.sxtrainer/raw/video".contains(currentUrl)) {
                mediaPlayer = MediaPlayer.create(getActivity(), R.raw.video);
            } else {
                mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(currentUrl));
            }
            mediaPlayer.setDisplay(holder);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Both channels use AppState.volume.
            mediaPlayer.setVolume(AppState.volume, AppState.volume);
        } catch (SecurityException | IllegalStateException e) {
            Toast.makeText(getActivity(), getString(R.string.error_play_video), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            if (hasNextVideoInSeries()) {
                playNextVideo();
            } else {
                finishSession();
            }
        }
    }
    /**
     * Called when a local video completes, when the YouTube player reports state 0 or an error,
     * and when player creation fails. If the chosen URL differs from currentUrl, it starts a new
     * local player on the existing surface, or loads the video into the YouTube view. If it
     * matches, it restarts the same video from 0. Nothing is switched once surfaceView has been
     * cleared on destroy.
     */
    private void playNextVideo() {
        if (isOnline) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Advances to the entry after the one whose getFilmPath() equals videoUrl, wrapping from the
        // last entry to the first. An unmatched URL counts as index 0 and goes to the second
        // entry. An empty or null list keeps the current URL.
        List<TrialResult> videoRecords = videoStore.getFilms(userId);
        // Every next video starts from the beginning. onPrepared and loadVideo use this value as
        // the start position.
        videoProgress = 0;
        if (videoRecords != null && videoRecords.size() > 0) {
            int currentIndex = 0;
            for (int i = 0; i < videoRecords.size(); i++) {
                if (videoRecords.get(i).getFilmPath().equals(videoUrl)) {
                    currentIndex = i;
                    break;
                }
            }
            if (videoRecords.size() - 1 != currentIndex) {
                videoUrl = videoRecords.get(currentIndex + 1).getFilmPath();
            } else {
                videoUrl = videoRecords.get(0).getFilmPath();
            }
        }
        isOnline = MediaFiles.isUrl(videoUrl);
        // newUrl gives the anonymous Runnable below a local to capture, because videoUrl is a
        // field that may change later.
        String newUrl = videoUrl;
        if (isOnline) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        logDebug("isOnline " + isOnline);
        logDebug("setNextVideo " + newUrl);
        logDebug("!curentUrl.equals(newUrl)" + !currentUrl.equals(newUrl));
        if (surfaceView != null) {
            if (!currentUrl.equals(newUrl)) {
                // The position polling for the old player stops before that player is released.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                if (!isOnline) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            seekBar.setVisibility(View.VISIBLE);
                            surfaceView.setVisibility(View.VISIBLE);
                            youtubePlayerView.setVisibility(View.GONE);
                            logDebug("alphaView.setOnTouchListener 3 ");
                            alphaView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (seekBar.getVisibility() == View.GONE) {
                                        seekBar.setVisibility(View.VISIBLE);
                                        hideTimer = new Timer();
                                        hideTimer.schedule(createHideControlsTask(), 5000);
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                    logDebug("surfaceView.getVisibility() " + surfaceView.getVisibility());
                    SurfaceHolder holder = surfaceView.getHolder();
                    if (youtubePlayerView != null) {
                        youtubePlayerView.pauseVideo();
                        youtubePlayerView.destroyDrawingCache();
                    }
                    if (mediaPlayer != null) {
                        // The old player is released, and createStandardMediaPlayer puts a new one
                        // in mediaPlayer.
                        mediaPlayer.release();
                    }
                    createStandardMediaPlayer(newUrl, holder);
                } else {
                    logDebug("alphaView.setOnTouchListener 4 ");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alphaView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    seekBar.setVisibility(View.INVISIBLE);
                                    return false;
                                }
                            });
                            logDebug("URL video = " + currentUrl);
                            seekBar.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.GONE);
                            youtubePlayerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    // A local player that exists is paused instead of released while YouTube
                    // plays.
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                    if (youtubePlayerView != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                createOnlineMediaPlayer(newUrl);
                            }
                        }).start();
                    } else {
                        // Without a YouTube view, the player is initialised again, and its onReady
                        // loads videoUrl.
                        initYouTubePlayer();
                    }
                }
            } else {

                // Same URL, as happens with a single film: restart it from 0 in whichever player
                // is active.
                if (!isOnline) {
                    progressBar.setVisibility(View.GONE);
                    seekBar.setProgress(0);
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else {
                    youtubePlayerView.loadVideo(MediaFiles
                            .getAfterEquals(newUrl), 0);
                }
            }
        }
    }
    /**
     * Counterpart of pausePlayback. It leaves pausedForDataGap alone, and tickTimer clears that
     * flag after calling this.
     */
    private void resumePlayback() {
        switch (mediaType) {
            case 1:
                if (isOnline) {
                    if (youtubePlayerView != null) {
                        logDebug("youTubePlayerView.playVideo()");
                        youtubePlayerView.playVideo();
                    }
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                }
                break;
            case 2:
                if (imageFlipper != null) {
                    imageFlipper.startFlipping();
                }
                break;
        }
    }
    /**
     * Sets pausedForDataGap before pausing, so tickTimer stops calling this for the rest of the
     * data gap. It pauses only the player or flipper that matches mediaType and isOnline.
     */
    private void pausePlayback() {
        pausedForDataGap = true;
        switch (mediaType) {
            case 1:
                if (isOnline) {
                    if (youtubePlayerView != null) {
                        youtubePlayerView.pauseVideo();
                    }
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                }
                break;
            case 2:
                if (imageFlipper != null) {
                    imageFlipper.stopFlipping();
                }
                break;
        }
    }

    /**
     * Shared session state from the GeneralClient singleton: the mode, gain samples, readiness,
     * intensity and stored strength.
     */
    private GeneralClient getSessionManager() {
        return GeneralClient.getInstance();
    }
    /**
     * Screen switching goes through the FragmentNavigator singleton.
     */
    private FragmentNavigator getNavigationManager() {
        return FragmentNavigator.getInstance();
    }
}
