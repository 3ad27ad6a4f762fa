/*
 * Keeps the session's intensity, media mode, connection and activity flags and a two-int history
 * in one Snapshot, guarding each field with its own lock object. A thread setting one field
 * therefore never waits on a thread reading another. Every getter and setter locks only the object
 * paired with its field.
 */
package com.sx.sxtrainer.session;

import java.io.Serializable;

public class PlaybackState {

    /**
     * The single holder that all accessors read and write; it is created once and never replaced.
     */
    private final Snapshot snapshot = new Snapshot();

    private final Object stateLock = new Object();
    private final Object historyLock = new Object();
    private final Object spareLock = new Object();
    private final Object modeLock = new Object();
    private final Object intensityLock = new Object();
    private final Object activeLock = new Object();

    public void setIntensity(float intensity) {
        synchronized (intensityLock) {
            snapshot.intensity = intensity;
        }
    }

    public void setMode(MediaMode mode) {
        synchronized (modeLock) {
            snapshot.mode = mode;
        }
    }

    public void setConnected(boolean isConnected) {
        synchronized (stateLock) {
            snapshot.connected = isConnected;
        }
    }

    public boolean isConnected() {
        synchronized (stateLock) {
            return snapshot.connected;
        }
    }

    public void setActive(boolean isActive) {
        synchronized (activeLock) {
            snapshot.active = isActive;
        }
    }

    /**
     * Stores the reference it is given, not a copy, so the caller can still write the stored
     * array.
     */
    public void setHistory(int[] history) {
        synchronized (historyLock) {
            snapshot.history = history;
        }
    }

    /**
     * Returns the shared array itself, so writes through it skip historyLock.
     */
    public int[] getHistory() {
        synchronized (historyLock) {
            return snapshot.history;
        }
    }

    /**
     * Zeroes slots 0 and 1 of the current array; a shorter array stored through setHistory makes
     * this throw ArrayIndexOutOfBoundsException.
     */
    public void resetHistory() {
        synchronized (historyLock) {
            snapshot.history[0] = 0;
            snapshot.history[1] = 0;
        }
    }

    public MediaMode getMode() {
        synchronized (modeLock) {
            return snapshot.mode;
        }
    }

    public float getIntensity() {
        synchronized (intensityLock) {
            return snapshot.intensity;
        }
    }

    public boolean isActive() {
        synchronized (activeLock) {
            return snapshot.active;
        }
    }

    /**
     * Defaults: history [0, 0], mode RELAX_SHOW_MEDIA, intensity 0, inactive and disconnected.
     */
    private static class Snapshot implements Serializable {
        int level = 1;
        int history[] = new int[2];
        MediaMode mode = MediaMode.RELAX_SHOW_MEDIA;
        float intensity = 0;
        boolean active = false;
        boolean connected = false;
    }
}
