package com.sx.sxtrainer.util.ble;

import com.sx.sxtrainer.chart.AppState;

/**
 * Stateful sample filter. Keeps the last accepted value and returns it in place of
 * samples that are flagged or jump outside the allowed range.
 */
public class PressureFilter {
    private int lastValue;

    /**
     * Apply the filter to a raw sample.
     *
     * @param rawValue the raw sample; bits 8-15 flag the sample, bits 0-9 hold the value
     * @return the filtered 10-bit value, or the raw sample for flagged samples
     *         during the start-up window
     */
    public int filterSample(int rawValue) {
        int result = 0;
        // filteredCount lives in AppState, so every instance shares it, and nothing here resets
        // it.
        if (AppState.filteredCount < AppState.filterWindow * 8) {
            // Start-up window: count flagged samples and accept every other one.
            int highByte = (rawValue & 65280) >> 8;
            if (highByte > 3) {
                AppState.filteredCount = AppState.filteredCount + 1;
                // During the start-up window a flagged sample is returned unmasked.
                result = rawValue;
            } else {
                result = rawValue & 1023;
                lastValue = result;
            }
        } else if ((rawValue & 65280) >> 8 > 3) {
            // Flagged sample: carry forward the last accepted value.
            int previous = lastValue;
            if (previous >= 0) {
                result = previous;
            }
            lastValue = result;
        } else {
            int candidate = rawValue & 1023;
            // With last 500 and the defaults, candidates from 0 to 755 pass. A rejected jump
            // leaves lastValue unchanged.
            if (candidate > lastValue - AppState.lowerJump && candidate < lastValue + AppState.upperJump) {
                if (candidate >= 0) {
                    result = candidate;
                }
                lastValue = result;
            } else {
                // Jump too large: keep the last accepted value.
                int previous = lastValue;
                if (previous >= 0) {
                    result = previous;
                }
            }
        }
        return result;
    }
}
