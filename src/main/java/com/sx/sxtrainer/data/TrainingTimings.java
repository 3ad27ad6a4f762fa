package com.sx.sxtrainer.data;

/**
 * Plain holder for one cycle row: id, cycle key, type, average pressure, efficiency, cycle number
 * and session number. Setters store values as given: nothing checks that the values are in range,
 * so callers keep them consistent.
 */
public class TrainingTimings {
    private int id;
    private int cycleKey;
    private int type;
    private int averagePressure;
    private int efficiency;
    private int cycleNumber;
    private int sessionNumber;

    public int getCycleKey() {
        return cycleKey;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setCycleKey(int cycleKey) {
        this.cycleKey = cycleKey;
    }

    public int getAveragePressure() {
        return averagePressure;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEfficiency() {
        return efficiency;
    }

    public void setAveragePressure(int averagePressure) {
        this.averagePressure = averagePressure;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public void setEfficiency(int efficiency) {
        this.efficiency = efficiency;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public void setCycleNumber(int cycleNumber) {
        this.cycleNumber = cycleNumber;
    }

    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }
}
