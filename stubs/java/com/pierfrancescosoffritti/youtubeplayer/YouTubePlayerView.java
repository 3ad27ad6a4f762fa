// Stand-in for AndroidYouTubePlayer 0.7.x's YouTubePlayerView (the YouTube service is not reachable
// here): a black FrameLayout holding the overlay views the app looks up (youtube_button,
// fullscreen_button, video_title). Nothing is streamed; initialize() reports onReady(), and
// loadVideo/playVideo/pauseVideo report their states and the playing second to the listener on the
// main thread, the second advancing with the clock while "playing".
package com.pierfrancescosoffritti.youtubeplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer {
    private static final long TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private YouTubePlayer.YouTubeListener listener;
    private String videoId;
    private int state = UNSTARTED;
    private float second;
    private long playStartedAt;
    private float secondAtPlayStart;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != PLAYING) {
                return;
            }
            // The playing second only follows the clock. ENDED is never reported, and onError is
            // never called, because there is no real video.
            second = secondAtPlayStart + (SystemClock.uptimeMillis() - playStartedAt) / 1000f;
            if (listener != null) {
                listener.onCurrentSecond(second);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        TextView title = new TextView(context);
        title.setId(com.sx.sxtrainer.R.id.video_title);
        title.setTextColor(Color.WHITE);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        ImageView youtubeButton = new ImageView(context);
        youtubeButton.setId(com.sx.sxtrainer.R.id.youtube_button);
        addView(youtubeButton, new LayoutParams(48, 48, Gravity.BOTTOM | Gravity.START));
        ImageView fullscreenButton = new ImageView(context);
        fullscreenButton.setId(com.sx.sxtrainer.R.id.fullscreen_button);
        addView(fullscreenButton, new LayoutParams(48, 48, Gravity.BOTTOM | Gravity.END));
    }

    /**
     * handleNetworkEvents is ignored. onReady() is posted at once, with no web player loaded.
     */
    public void initialize(final YouTubePlayer.YouTubeListener listener, boolean handleNetworkEvents) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (YouTubePlayerView.this.listener == listener) {
                    listener.onReady();
                }
            }
        });
    }

    public void enterFullScreen() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(lp);
        }
    }

    @Override
    public void loadVideo(final String videoId, final float startSeconds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                YouTubePlayerView.this.videoId = videoId;
                handler.removeCallbacks(tick);
                second = startSeconds;
                setState(BUFFERING);
                startPlaying();
            }
        });
    }

    @Override
    public void playVideo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoId != null && state != PLAYING) {
                    startPlaying();
                }
            }
        });
    }

    @Override
    public void pauseVideo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == PLAYING) {
                    handler.removeCallbacks(tick);
                    second = secondAtPlayStart + (SystemClock.uptimeMillis() - playStartedAt) / 1000f;
                    setState(PAUSED);
                    if (listener != null) {
                        listener.onCurrentSecond(second);
                    }
                }
            }
        });
    }

    private void startPlaying() {
        secondAtPlayStart = second;
        playStartedAt = SystemClock.uptimeMillis();
        setState(PLAYING);
        tick.run();
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.onStateChange(newState);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(tick);
        if (state == PLAYING) {
            state = PAUSED;
        }
    }
}
