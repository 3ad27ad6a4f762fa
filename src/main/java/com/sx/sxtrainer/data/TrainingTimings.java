package com.sx.sxtrainer.data;

/**
 * Plain holder for a cycle's bounds and five step values. Setters store values as given: nothing
 * checks that cycleStart precedes cycleEnd or that the steps are in range, so callers keep them
 * consistent.
 */
public class TrainingTimings {
    private int cycleStart;
    private int cycleEnd;
    private int stepOne;
    private int stepTwo;
    private int stepThree;
    private int stepFour;
    private int stepFive;

    public int getCycleEnd() {
        return cycleEnd;
    }

    public void setCycleStart(int cycleStart) {
        this.cycleStart = cycleStart;
    }

    public int getStepOne() {
        return stepOne;
    }

    public void setCycleEnd(int cycleEnd) {
        this.cycleEnd = cycleEnd;
    }

    public int getStepTwo() {
        return stepTwo;
    }

    public void setStepOne(int stepOne) {
        this.stepOne = stepOne;
    }

    public int getStepThree() {
        return stepThree;
    }

    public void setStepTwo(int stepTwo) {
        this.stepTwo = stepTwo;
    }

    public int getStepFour() {
        return stepFour;
    }

    public void setStepThree(int stepThree) {
        this.stepThree = stepThree;
    }

    public int getStepFive() {
        return stepFive;
    }

    public void setStepFour(int stepFour) {
        this.stepFour = stepFour;
    }

    public void setStepFive(int stepFive) {
        this.stepFive = stepFive;
    }
}
