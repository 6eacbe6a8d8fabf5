// Stands in for the Box Android Content SDK's BoxRequest (not served): one request against the
// local Box folder, with the setters the app chains; send() runs it on the calling thread.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;

public class BoxRequest<T> {
    public enum ContentTypes {URL_ENCODED}

    public interface Action<T> {
        T run(BoxRequest<T> request) throws Exception;
    }

    private final Action<T> action;
    public String fileName;
    public ProgressListener progressListener;
    public boolean recursive;

    public BoxRequest(Action<T> action) {
        this.action = action;
    }

    public BoxRequest<T> setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public BoxRequest<T> setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    public BoxRequest<T> setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    public BoxRequest<T> setContentType(ContentTypes contentType) {
        return this;
    }

    public BoxRequest<T> setTimeOut(int millis) {
        return this;
    }

    public T send() throws BoxException {
        try {
            return action.run(this);
        } catch (BoxException e) {
            throw e;
        } catch (Exception e) {
            throw new BoxException(String.valueOf(e.getMessage()), e);
        }
    }
}
