/*
 * Loads a list of FileInfo for one type and key from CacheHolder, from data already held in
 * memory, or by calling the subclass's loadData, either on the caller's thread or on the AsyncTask
 * thread pool. Each path ends in setFiles or updateFiles, which record the list, move the state
 * field and fire the matching LoaderListener callback, so listeners learn of results only through
 * those callbacks. A LoaderBuilder supplies the initial settings through applyTo before loadFiles
 * is called. setCacheKey picks the entry that loadFiles, clearCache and the cache saves use.
 * Subclasses that implement PagedDataSource can fetch further pages with loadMore, and those pages
 * go to the listener instead of being stored.
 */
package com.obralix.filemanager.activities.base.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.utils.Logger;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanager.cache.CacheHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFileLoader {
    /**
     * The values are 0, 1, 2, 4 and 8, but the state field is always set to exactly one of them
     * and compared with ==.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_LOADING = 1 << 0;
    public static int STATE_LOADED = 1 << 1;
    public static int STATE_COMPLETE = 1 << 2;
    public static int STATE_CACHED = 1 << 3;

    protected Context context;
    protected String type;
    private String cacheKey;
    private int state;
    private List<FileInfo> files;
    private LoaderListener listener;
    protected boolean useCache;
    protected boolean asyncLoad;

    /**
     * Page counter for loadMore. applyBuilder resets it to 0, and each loadMore that passes its
     * guards raises it before fetching, so the first extra page runs with pageIndex 1.
     */
    protected int pageIndex = 0;
    protected boolean hasMore = false;
    protected boolean loadingMore = false;

    /**
     * Runs on a pool thread when asyncLoad is true, otherwise on the thread that called loadFiles;
     * its result is published through updateFiles.
     */
    protected abstract List<FileInfo> loadData();

    /**
     * Copies every builder setting and resets paging, so reapplying a builder also puts state back
     * to the builder's IDLE and swaps in the builder's list. It is package-private, so callers go
     * through LoaderBuilder.applyTo.
     */
    void applyBuilder(LoaderBuilder builder) {
        this.context = builder.context;
        this.type = builder.type;
        this.cacheKey = builder.cacheKey;
        this.state = builder.state;
        this.files = builder.files;
        this.listener = builder.listener;
        this.useCache = builder.useCache;
        this.asyncLoad = builder.asyncLoad;
        this.hasMore = builder.hasMore;
        pageIndex = 0;
        loadingMore = false;
    }

    /**
     * The base version ignores the key and returns the current list; the argument only matters to
     * an overriding subclass, and media-type loading passes the key "allfile" when choosing what
     * to save.
     */
    public List<FileInfo> getFiles(String cacheKey) {
        return files;
    }

    public String getType() {
        return type;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * While state is LOADING, loadFiles and loadMore both return without work, which keeps a
     * second call from starting a duplicate load.
     */
    public void startLoading() {
        this.state = STATE_LOADING;
        if (listener != null)
            listener.onLoadStarted();
    }

    /**
     * Used for cache hits: it sets state LOADED and fires onLoadFinished.
     */
    public void setFiles(List<FileInfo> files) {
        this.state = STATE_LOADED;
        this.files = files;
        if (listener != null)
            listener.onLoadFinished();
    }

    /**
     * Used after a fresh load or when media data is reused: it sets state COMPLETE and fires
     * onDataChanged, and that state lets a later loadFiles on a media type reuse this list.
     */
    public void updateFiles(List<FileInfo> files) {
        this.state = STATE_COMPLETE;
        this.files = files;
        if (listener != null)
            listener.onDataChanged();
    }

    /**
     * Combines type and the current cacheKey through CacheHolder.buildUri, so the cache entry
     * follows whatever setCacheKey last stored.
     */
    private String buildCacheKey() {
        return CacheHolder.buildUri(type, cacheKey);
    }

    /**
     * Resetting to IDLE matters for media types, because otherwise a later loadFiles would take
     * the reuse branch and republish the old list instead of loading again.
     */
    void clearCache() {
        state = STATE_IDLE;
        CacheHolder.getDefault().remove(buildCacheKey());
    }

    @SuppressLint("StaticFieldLeak")
    void loadFiles() {
        // The cache is checked first; a hit skips loadData entirely and ends in setFiles.
        if (useCache && CacheHolder.getDefault().contains(buildCacheKey())) { // check cache
            List<FileInfo> fileInfos = CacheHolder.getDefault().load(buildCacheKey());
            Logger.log("get cache : " + buildCacheKey() + " - result : " + fileInfos.size());
            // Media types pass the cached list to the onCacheLoaded hook and then publish
            // getFiles(cacheKey) instead of the cached list itself; with the base no-op hook and
            // base getFiles, that republishes the list already held.
            if (ViewUtils.isMediaType(type)) {
                onCacheLoaded(fileInfos);
                setFiles(getFiles(cacheKey));
            } else {
                setFiles(fileInfos);
            }
        } else {
            // With no cache entry, a media loader that already finished reuses its list through
            // updateFiles, while other types fall through and load again. Example: a media type in
            // state COMPLETE republishes its list, but a non-media type in state COMPLETE calls
            // loadData again.
            if (ViewUtils.isMediaType(type) && (state == STATE_COMPLETE || state == STATE_LOADED)) {
                Logger.log("get from loaded data");
                // already loaded: reuse the loaded data
                updateFiles(getFiles(cacheKey));
            } else if (state != STATE_LOADING) { // start load data
                Logger.log("loading data");
                if (asyncLoad) {
                    // By AsyncTask's contract, onPreExecute and onPostExecute run on the main
                    // thread and doInBackground on the pool, so startLoading, updateFiles and the
                    // listener callbacks stay off the worker thread. executeOnExecutor lets
                    // several loaders run in parallel instead of queuing serially.
                    new AsyncTask<Void, Void, List<FileInfo>>() {
                        @Override
                        protected void onPreExecute() {
                            startLoading();
                        }

                        @Override
                        protected List<FileInfo> doInBackground(Void[] voids) {
                            return loadData();
                        }

                        @Override
                        protected void onPostExecute(List<FileInfo> fileInfos) {
                            handleResult(fileInfos);
                        }

                        // Publishes first, then saves. Media types save the list returned by
                        // getFiles("allfile"), other types save the list loadData returned, and
                        // nothing is written unless useCache is set.
                        protected void handleResult(List<FileInfo> files) {
                            updateFiles(files);
                            if (useCache) {
                                if (ViewUtils.isMediaType(type)) {
                                    Logger.log("save media cache : " + buildCacheKey() + " - data : " + getFiles("allfile").size());
                                    CacheHolder.getDefault().save(buildCacheKey(), getFiles("allfile"));
                                } else {
                                    Logger.log("save file cache : " + buildCacheKey() + " - data : " + files.size());
                                    CacheHolder.getDefault().save(buildCacheKey(), files);
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // In the synchronous variant, loadData blocks the calling thread and the
                    // listener callbacks fire before loadFiles returns.
                    startLoading();
                    List<FileInfo> files = loadData();
                    updateFiles(files);
                    if (useCache) {
                        if (ViewUtils.isMediaType(type)) {
                            Logger.log("save media cache : " + buildCacheKey() + " data : " + getFiles("allfile").size());
                            CacheHolder.getDefault().save(buildCacheKey(), getFiles("allfile"));
                        } else {
                            Logger.log("save file cache : " + buildCacheKey() + " data : " + files.size());
                            CacheHolder.getDefault().save(buildCacheKey(), files);
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void loadMore() {
        Logger.log("check LoadMoreData");
        // Returns early unless more pages exist, no load or page load is running, and this loader
        // implements PagedDataSource; canLoadMore applies the same test.
        if (!hasMore || state == STATE_LOADING || loadingMore || !(this instanceof PagedDataSource)) {
            return;
        }
        Logger.log("start LoadMoreData");
        pageIndex++;
        // Pages reach the listener through onFilesLoaded and are not stored in files by this
        // method.
        if (asyncLoad) {
            new AsyncTask<Void, Void, List<FileInfo>>() {
                @Override
                protected void onPreExecute() {
                    state = STATE_LOADING;
                }

                @Override
                protected List<FileInfo> doInBackground(Void[] voids) {
                    return ((PagedDataSource) BaseFileLoader.this).loadNextPage();
                }

                @Override
                protected void onPostExecute(List<FileInfo> fileInfos) {
                    handleResult(fileInfos);
                }

                protected void handleResult(List<FileInfo> files) {
                    state = STATE_COMPLETE;
                    if (listener != null)
                        listener.onFilesLoaded(files);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // In the synchronous path, state returns to COMPLETE only after the listener has
            // handled the page.
            state = STATE_LOADING;
            List<FileInfo> fileInfos = ((PagedDataSource) this).loadNextPage();
            if (listener != null)
                listener.onFilesLoaded(fileInfos);
            state = STATE_COMPLETE;
        }
    }

    public boolean canLoadMore() {
        return hasMore && !loadingMore && state != STATE_LOADING && this instanceof PagedDataSource;
    }

    /**
     * Hook called with the cached list for media types before a cache hit is published; it does
     * nothing here.
     */
    protected void onCacheLoaded(List<FileInfo> fileInfos) {

    }

    /**
     * Collects loader settings. state and files have no setters, so every applied builder starts a
     * loader at IDLE with an empty list, and cacheKey and listener stay null unless set.
     */
    public static class LoaderBuilder {
        private final Context context;
        private final String type;
        private String cacheKey;
        private int state;
        private List<FileInfo> files;
        private LoaderListener listener;
        private boolean useCache;
        private boolean asyncLoad;
        private boolean hasMore;

        public LoaderBuilder(Context context, String type) {
            this.context = context;
            this.type = type;
            state = STATE_IDLE;
            files = new ArrayList<>();
            useCache = false;
            asyncLoad = false;
            hasMore = false;
        }

        public LoaderBuilder setListener(LoaderListener listener) {
            this.listener = listener;
            return this;
        }

        public LoaderBuilder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public LoaderBuilder setAsyncLoad(boolean async) {
            this.asyncLoad = async;
            return this;
        }

        public LoaderBuilder setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
            return this;
        }

        public LoaderBuilder setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
            return this;
        }

        public void applyTo(BaseFileLoader loader) {
            loader.applyBuilder(this);
        }
    }
}
