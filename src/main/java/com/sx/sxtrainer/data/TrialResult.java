package com.sx.sxtrainer.data;

/**
 * One film list row: its id, user id, film path and film name. The user id defaults to 0, and both
 * strings stay null until set.
 */
public class TrialResult {
    private int id;
    private int userId;
    private String filmPath;
    private String filmName;

    public int getUserId() {
        return userId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFilmPath(String filmPath) {
        this.filmPath = filmPath;
    }

    public String getFilmPath() {
        return filmPath;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setFilmName(String filmName) {
        this.filmName = filmName;
    }

    public String getFilmName() {
        return filmName;
    }
}
