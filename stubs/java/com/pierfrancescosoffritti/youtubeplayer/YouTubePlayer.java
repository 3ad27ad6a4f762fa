// Stand-in for AndroidYouTubePlayer 0.7.x's player interface (the YouTube service is not reachable
// here): the calls ShowMediaFragment makes and the listener it implements. State values follow the
// YouTube IFrame API's player states.
package com.pierfrancescosoffritti.youtubeplayer;

public interface YouTubePlayer {
    int UNSTARTED = -1;
    int ENDED = 0;
    int PLAYING = 1;
    int PAUSED = 2;
    int BUFFERING = 3;
    int VIDEO_CUED = 5;

    void loadVideo(String videoId, float startSeconds);

    void playVideo();

    void pauseVideo();

    interface YouTubeListener {
        void onReady();

        void onStateChange(int state);

        void onCurrentSecond(float second);

        void onError(int error);

        void onLog(String log);
    }
}
