package com.sx.sxtrainer.view.activity;

/**
 * Callback with no arguments: implementers learn only that a result arrived.
 */
public interface ResultCallback {
    void onResult();
}
