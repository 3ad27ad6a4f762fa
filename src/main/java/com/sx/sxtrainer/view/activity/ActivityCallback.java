package com.sx.sxtrainer.view.activity;

import android.net.Uri;

/**
 * Calls a fragment makes on the activity that hosts it: the system bars, sharing, the Bluetooth
 * link, the red line and the left menu.
 */
public interface ActivityCallback {

    /**
     * Hides the status and navigation bars again, e.g. after a dialog brought them back.
     */
    void hideSystemUi();

    void shareImage(Uri source);

    /**
     * @param fileName name of a file in the results folder
     */
    void shareResultFile(String fileName);

    void disconnectBluetooth();

    void setRedLineVisible(boolean visible);

    void requestStoragePermission();

    void exitToSplash();

    /**
     * Enables the left menu buttons, except start and stop.
     */
    void showButtons();

    void selectMovieButton();

    void selectResultsButton();

    void selectManualButton();
}
