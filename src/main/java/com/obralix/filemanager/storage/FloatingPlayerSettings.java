/*
 * Enabled only when AppSettings reports the floating player available; then the
 * "floating_media_player" preference decides, defaulting to true.
 */
package com.obralix.filemanager.storage;

import android.content.Context;

import com.utility.Prefs;
import com.obralix.filemanager.util.AppSettings;

public class FloatingPlayerSettings {

	public static boolean isFloatingPlayerEnabled(Context context) {
		if (AppSettings.getInstance().isFloatingPlayerAvailable(context)) {
			return Prefs.getBoolean(context, "floating_media_player", true);
		}
		return false;
	}
}
