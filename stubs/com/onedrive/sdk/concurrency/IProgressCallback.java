// Stands in for the OneDrive SDK's IProgressCallback (not served): a transfer's result and progress.
package com.onedrive.sdk.concurrency;

public interface IProgressCallback<Result> extends ICallback<Result> {
    void progress(long current, long max);
}
