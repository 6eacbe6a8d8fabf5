/*
 * Callback for a click that passes the view and the item position.
 */
package com.obralix.filemanager.filemanager.listeners;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
