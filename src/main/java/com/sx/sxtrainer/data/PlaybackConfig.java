package com.sx.sxtrainer.data;

/**
 * Playback settings whose defaults hold until a setter replaces them. Setters store any value,
 * including null URIs.
 */
public class PlaybackConfig {
    private int startFrame;
    private int endFrame;
    private int frameRate;
    private long timeStampA;
    private long timeStampB;
    private double speed = -2;
    private String videoUri = "android.resource://com.sx.sxtrainer/raw/video";
    private long startOffset = 0;
    private String rawUri = "android.resource://com.sx.sxtrainer/raw";
    private int trackIndex = 0;
    private int repeatCount;
    private int delayFrames;
    /**
     * Casting nanoTime to int keeps only its low 32 bits, so the default seed can be negative and
     * differs between instances only by creation time.
     */
    private int seedId = (int) System.nanoTime();

    public PlaybackConfig () {
        // Field initializers run before this body, so every new instance reports -1 from getSpeed,
        // never the -2 given at the declaration.
        this.speed = -1;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setVideoUri(String videoUri) {
        this.videoUri = videoUri;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public void setTimeStampA(long timeStampA) {
        this.timeStampA = timeStampA;
    }

    public void setRawUri(String rawUri) {
        this.rawUri = rawUri;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setTimeStampB(long timeStampB) {
        this.timeStampB = timeStampB;
    }

    public double getSpeed() {
        return speed;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setDelayFrames(int delayFrames) {
        this.delayFrames = delayFrames;
    }

    public String getRawUri() {
        return rawUri;
    }

    public void setSeedId(int seedId) {
        this.seedId = seedId;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getDelayFrames() {
        return delayFrames;
    }

    public int getSeedId() {
        return seedId;
    }

    public long getTimeStampA() {
        return timeStampA;
    }

    public long getTimeStampB() {
        return timeStampB;
    }

    /**
     * A session row needs its user (endFrame) and series (timeStampB).
     */
    public void validate() {
        if (endFrame <= 0 || timeStampB <= 0)
            throw new IllegalStateException("Session without user or series");
    }
}
