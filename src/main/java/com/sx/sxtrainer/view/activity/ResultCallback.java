package com.sx.sxtrainer.view.activity;

/**
 * Lets SettingsFragment ask its activity to request the storage permissions.
 */
public interface ResultCallback {
    void requestStoragePermission();
}
