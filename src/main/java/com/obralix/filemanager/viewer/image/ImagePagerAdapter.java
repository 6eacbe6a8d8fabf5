/*
 * Supplies one ImageViewerFragment per FileInfo to a ViewPager. It keeps the list it is given
 * without copying it, so removeAt also shrinks the caller's list before notifyDataSetChanged
 * rebuilds the pages.
 */
package com.obralix.filemanager.viewer.image;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    private List<FileInfo> files;

    ImagePagerAdapter(FragmentManager fm, List<FileInfo> files) {
        super(fm);
        this.files = files;
    }

    @Override
    public Fragment getItem(int position) {
        // Called when the pager needs a page. The fragment receives its FileInfo through its
        // arguments.
        return ImageViewerFragment.newInstance(files.get(position));
    }

    @Override
    public int getCount() {
        return files.size();
    }

    /**
     * Every page is rebuilt after a change, so removeAt drops the removed file's page.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Returns null for an out-of-range position, which includes every position on an empty list.
     */
    public FileInfo getFileAt(int position) {
        if (position >= 0 && position < files.size()) {
            return files.get(position);
        }
        return null;
    }

    void removeAt(int position){
        if(position>=0 && position<files.size()){
            files.remove(position);
            notifyDataSetChanged();
        }
    }
}
