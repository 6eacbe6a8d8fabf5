package com.obralix.filemanager.models;

/**
 * The "show more" row of a recent-files group.
 */
public class ItemMoreRecent {
    public String title;
    public int groupIndex;
}
