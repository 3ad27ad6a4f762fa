package com.sx.sxtrainer.data;

/**
 * One trial's index, score, label and note. Score defaults to 0, and both strings stay null until
 * set.
 */
public class TrialResult {
    private int trialIndex;
    private int score;
    private String label;
    private String note;

    public int getScore() {
        return score;
    }

    public void setTrialIndex(int trialIndex) {
        this.trialIndex = trialIndex;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
