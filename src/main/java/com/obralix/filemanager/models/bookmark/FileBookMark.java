/*
 * Entity for one FILE_BOOK_MARK row, read and written by FileBookMarkDao through the getters and
 * setters. id is a boxed Long, so a new bookmark stays null until insert, when the DAO sets the
 * generated row id. Creation time and type are primitives stored in NOT NULL columns.
 */
package com.obralix.filemanager.models.bookmark;

/**
 * A bookmarked (favourite) file, one row of FILE_BOOK_MARK.
 */
public class FileBookMark {
    private Long id;
    private String name;
    private String pathFile;
    private long timeMillisecondsCreate;
    private int type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathFile() {
        return pathFile;
    }

    public void setPathFile(String pathFile) {
        this.pathFile = pathFile;
    }

    public long getTimeMillisecondsCreate() {
        return timeMillisecondsCreate;
    }

    public void setTimeMillisecondsCreate(long timeMillisecondsCreate) {
        this.timeMillisecondsCreate = timeMillisecondsCreate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
