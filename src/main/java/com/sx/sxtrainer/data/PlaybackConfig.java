/*
 * Holds one playback session's settings and result: user, amplification, timestamp, session
 * number, test result, media sources with start offset and slide index, list ids and a cycle key.
 * Setters store values unchecked; validate is the only check, and it requires positive user and
 * session numbers.
 */
package com.sx.sxtrainer.data;

public class PlaybackConfig {
    private int id;
    private int userId;
    private int amplification;
    private long timestamp;
    private long sessionNumber;
    private double testResult = -2;
    /**
     * Both default sources point at resources packaged under the app's raw folder and stay until a
     * caller sets another.
     */
    private String videoUri = "android.resource://com.sx.sxtrainer/raw/video";
    private long startOffset = 0;
    private String slideshowPath = "android.resource://com.sx.sxtrainer/raw";
    private int slideIndex = 0;
    private int filmListId;
    private int slideshowListId;
    /**
     * Casting nanoTime to int keeps only its low 32 bits, so the default key can be negative and
     * differs between instances only by creation time.
     */
    private int cycleKey = (int) System.nanoTime();

    public PlaybackConfig () {
        // Field initializers run before this body, so every new instance reports -1 from getTestResult,
        // never the -2 given at the declaration.
        this.testResult = -1;
    }

    public int getId() {
        return id;
    }

    public void setTestResult(double testResult) {
        this.testResult = testResult;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setVideoUri(String videoUri) {
        this.videoUri = videoUri;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSlideshowPath(String slideshowPath) {
        this.slideshowPath = slideshowPath;
    }

    public int getAmplification() {
        return amplification;
    }

    public void setAmplification(int amplification) {
        this.amplification = amplification;
    }

    public void setSessionNumber(long sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public double getTestResult() {
        return testResult;
    }

    public void setSlideIndex(int slideIndex) {
        this.slideIndex = slideIndex;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public void setFilmListId(int filmListId) {
        this.filmListId = filmListId;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setSlideshowListId(int slideshowListId) {
        this.slideshowListId = slideshowListId;
    }

    public String getSlideshowPath() {
        return slideshowPath;
    }

    /**
     * Replaces the nanoTime default; any int, negative included, is accepted.
     */
    public void setCycleKey(int cycleKey) {
        this.cycleKey = cycleKey;
    }

    public int getSlideIndex() {
        return slideIndex;
    }

    public int getFilmListId() {
        return filmListId;
    }

    public int getSlideshowListId() {
        return slideshowListId;
    }

    public int getCycleKey() {
        return cycleKey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSessionNumber() {
        return sessionNumber;
    }

    /**
     * A session row needs its user (userId) and series (sessionNumber).
     */
    public void validate() {
        // Both fields default to 0, so a new instance throws here until both are set above zero;
        // userId 3 with sessionNumber 0 still throws.
        if (userId <= 0 || sessionNumber <= 0)
            throw new IllegalStateException("Session without user or series");
    }
}
