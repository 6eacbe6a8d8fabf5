/*
 * Serializable file entry whose identity is its path: equals and hashCode look only at path, so
 * entries with different names, sizes or selection state still match in sets, maps and list
 * lookups. Name and type go through accessors, and most other state is public fields. positionData
 * is transient, so an entry that went through serialization comes back with it null.
 */
package com.obralix.filemanager.models.actionfile;

import com.obralix.filemanager.pathposition.PathPosition;

import java.io.Serializable;

/**
 * One file entry passed between screens, services, intents and caches. Two entries are equal
 * when their paths are equal.
 */
public class FileInfo implements Serializable {
    public String path;
    private String name;
    /**
     * New entries count as a plain file until setType changes it.
     */
    private String type = "file";
    public boolean isDirectory;
    public boolean isSelectItem;
    public long sizeFile;
    public long modifyTime;
    public long deleteTime;
    public String pathOrigin;
    public String thumbnailPath;
    public int childFiles;
    /**
     * Starts at -1, which stays until an id is assigned.
     */
    public long idFileMark = -1;
    public int currentPosition;
    public int offsetPosition;
    // PathPosition is not Serializable: the saved scroll state stays in this process
    private transient PathPosition positionData;

    /**
     * Leaves path and name null. A null path equals only other null-path entries and hashes to 0.
     */
    public FileInfo() {
    }

    public FileInfo(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSizeFile() {
        return sizeFile;
    }

    public void setSizeFile(long sizeFile) {
        this.sizeFile = sizeFile;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setSelectItem(boolean selectItem) {
        isSelectItem = selectItem;
    }

    public PathPosition getPositionData() {
        return positionData;
    }

    public void setPositionData(PathPosition positionData) {
        this.positionData = positionData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileInfo)) return false;
        String other = ((FileInfo) o).path;
        // Null-safe comparison: two entries made with FileInfo() both have a null path and so are
        // equal.
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal paths give equal hashes, and a null path gives 0.
        return path == null ? 0 : path.hashCode();
    }
}
