// Stand-in for AndroidYouTubePlayer 0.7.x's listener adapter (the YouTube service is not reachable
// here): every callback does nothing, so the app overrides only what it needs.
package com.pierfrancescosoffritti.youtubeplayer;

public abstract class AbstractYouTubeListener implements YouTubePlayer.YouTubeListener {
    @Override
    public void onReady() {
    }

    @Override
    public void onStateChange(int state) {
    }

    @Override
    public void onCurrentSecond(float second) {
    }

    @Override
    public void onError(int error) {
    }

    @Override
    public void onLog(String log) {
    }
}
