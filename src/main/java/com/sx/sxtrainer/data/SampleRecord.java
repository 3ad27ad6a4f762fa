package com.sx.sxtrainer.data;

/**
 * One sample's index and value. The timestamp is kept as the given string and is never parsed or
 * checked here.
 */
public class SampleRecord {
    private int sampleIndex;
    private int value;

    private String timestamp;

    public int getValue() {
        return value;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSampleIndex(int sampleIndex) {
        this.sampleIndex = sampleIndex;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
