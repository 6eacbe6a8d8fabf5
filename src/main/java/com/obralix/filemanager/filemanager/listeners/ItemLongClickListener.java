/*
 * Long-click callback with view and position; returning void, it consumes nothing.
 */
package com.obralix.filemanager.filemanager.listeners;

import android.view.View;

public interface ItemLongClickListener {
    void onLongClick(View view, int position);
}
