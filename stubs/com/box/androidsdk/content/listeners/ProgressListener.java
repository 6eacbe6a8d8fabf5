// Stands in for the Box Android Content SDK's ProgressListener (not served): transfer progress.
package com.box.androidsdk.content.listeners;

public interface ProgressListener {
    void onProgressChanged(long numBytes, long totalBytes);
}
