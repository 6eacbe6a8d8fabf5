// Stands in for the OneDrive SDK's ChunkedUploadProvider (not served): writes the stream to the
// session's file chunk by chunk, reporting progress after each chunk. With the option
// "@name.conflictBehavior" = "fail" an existing file makes the upload fail.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.options.Option;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ChunkedUploadProvider<T> {
    private final OneDriveClient client;
    private final File target;
    private final InputStream stream;
    private final int streamSize;

    ChunkedUploadProvider(OneDriveClient client, File target, InputStream stream, int streamSize) {
        this.client = client;
        this.target = target;
        this.stream = stream;
        this.streamSize = streamSize;
    }

    @SuppressWarnings("unchecked")
    public void upload(List<Option> options, IProgressCallback<T> callback, int... configs) throws IOException {
        for (Option option : options) {
            if ("@name.conflictBehavior".equals(option.getName()) && "fail".equals(option.getValue()) && target.exists()) {
                callback.failure(new ClientException("nameAlreadyExists: " + target.getName(), null));
                return;
            }
        }
        byte[] chunk = new byte[configs[0]];
        long done = 0;
        try (InputStream in = stream; OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
                done += n;
                callback.progress(done, streamSize);
            }
        }
        callback.success((T) client.item(target));
    }
}
