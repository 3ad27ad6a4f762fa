package com.sx.sxtrainer.data;

/**
 * One slideshow list row: its id, user id and folder path. The folder path is kept as the given
 * string and is never parsed or checked here.
 */
public class SampleRecord {
    private int id;
    private int userId;

    private String folderPath;

    public int getUserId() {
        return userId;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
