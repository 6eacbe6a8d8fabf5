/*
 * Mutable holder that ties a path, fixed at construction, to a list position and offset, plus
 * orientation and grid mode values. All the ints are 0 until set. The path has no getter, so it
 * can be read only through toString.
 */
package com.obralix.filemanager.pathposition;

public class PathPosition {
    private String path;
    private int position;
    private int orientation;
    private int gridMode;
    private int offset;

    public PathPosition(String path) {
        this.path = path;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getGridMode() {
        return gridMode;
    }

    public void setGridMode(int gridMode) {
        this.gridMode = gridMode;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * With path "/sdcard", position 5 and offset 12 this returns "Path : /sdcard", a newline, then
     * "Position : 5, offset : 12".
     */
    @Override
    public String toString() {
        // orientation and gridMode are left out of this text.
        return "Path : " + path + "\nPosition : " + position + ", offset : " + offset;
    }
}
