package com.sx.sxtrainer.chart;

import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    // The time in which the second tap should be done in order to qualify as
    // a double click
    private static final long DEFAULT_QUALIFICATION_SPAN = 300;
    long timestampLastClick = 0;

    @Override
    public void onClick(View v) {
        // Each tap within 300 ms of the previous one is a double, even in a run of three. The
        // first tap of a pair is always reported as a single first, and the 0 start makes the very
        // first click single.
        long clickTime = System.currentTimeMillis();
        if(clickTime - timestampLastClick < DEFAULT_QUALIFICATION_SPAN) {
            onDoubleClick(v);
        } else {
            onSingleClick(v);
        }
        timestampLastClick = clickTime;
    }

    public abstract void onSingleClick(View v);
    public abstract void onDoubleClick(View v);
}
