/*
 * Clears one named cache in the background: it asks CacheManager to clear the name given as the
 * first argument, deletes that cache's directory under the app cache path if it exists, then shows
 * a success toast on the UI thread whether or not a directory was found.
 */
package com.obralix.filemanager.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.utils.Logger;
import com.utils.ToastUtils;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.cache.CacheManager;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;

public class ClearCacheTask extends AsyncTask<String,Void,Void>{

	
	private Context context;
	public ClearCacheTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(String... source) {
		// Only the first argument is read, so the task must be executed with at least one name.
		String cache = source[0];
		Logger.log("Start action clear cache :"+cache);
		CacheManager.clearCache(cache);
		String pathCache = FileUtils.getCachePath(context, cache);
		File fileCache = new File(pathCache);
		if(fileCache.exists()){
			FileDeleter.delete(fileCache);
		}
		
		return null;
	}

	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		ToastUtils.showToast(context, context.getString(R.string.clear_cache_cloud_success));
	}
	
}
