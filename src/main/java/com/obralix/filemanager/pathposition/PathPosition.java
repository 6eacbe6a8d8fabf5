package com.obralix.filemanager.pathposition;

/**
 * Mutable holder for positions tied to one path. The path is set once, and every int starts at 0.
 */
public class PathPosition {
    private String path;
    private int position;
    private int start;
    private int end;
    private int offset;

    public PathPosition(String _path) {
        path = _path;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        // start and end are left out of this text.
        return "Path : " + path + "\nPosition : " + position + ", offset : " + offset;
    }
}
