/*
 * Watches one path through Android's FileObserver and turns selected events into commands for
 * ObserverService. When an entry inside the watched folder is created or finishes being written,
 * it sends an add_path intent with that entry's full path and the event code. When the watched
 * path itself is deleted, it sends remove_path with that path. Every other event is ignored.
 */
package com.obralix.filemanager.observer;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

public class PathEventObserver extends FileObserver {

    String path = null;
    Context context = null;

    public PathEventObserver(Context appContext, String path) {
        super(path);
        this.path = path;
        this.context = appContext;
    }

    @Override
    public void onEvent(int event, String file) {
        Intent intent = new Intent(context.getApplicationContext(), ObserverService.class);

        // Events on a folder carry the kernel's directory flag too, so only the event bits are compared.
        switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.CREATE:
                intent.setAction("com.obralix.filemanager.add_path");
                // The event's file name is relative to the watched folder, so it is joined to it:
                // watching /sdcard/Docs and creating a.txt sends /sdcard/Docs/a.txt.
                intent.putExtra("path", path + "/" + file);
                intent.putExtra("action_event", FileObserver.CREATE);
                context.startService(intent);
                break;
            case FileObserver.CLOSE_WRITE:
                intent.setAction("com.obralix.filemanager.add_path");
                intent.putExtra("path", path + "/" + file);
                intent.putExtra("action_event", FileObserver.CLOSE_WRITE);
                context.startService(intent);
                break;
            case FileObserver.DELETE_SELF:
                intent.setAction("com.obralix.filemanager.remove_path");
                intent.putExtra("path", path);
                context.startService(intent);
                break;
        }
    }
}
