/*
 * Holds a path, a count and a label for one task. It is Serializable, so it can be stored in a
 * Bundle or Intent extra.
 */
package com.obralix.filemanager.util;

import java.io.Serializable;

public class TaskInfo implements Serializable {

    private String path;
    private int count;
    private String label;

    /**
     * The constructor is private, so instances only come from create(), which sets all three
     * fields.
     */
    private TaskInfo() {
    }

    public static TaskInfo create(String currentPath, int count, String label) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setPath(currentPath);
        taskInfo.setCount(count);
        taskInfo.setLabel(label);
        return taskInfo;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
