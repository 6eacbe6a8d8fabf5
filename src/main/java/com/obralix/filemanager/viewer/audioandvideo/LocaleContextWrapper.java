/*
 * Builds a Context whose resources use the language saved in preferences. wrap reads the saved
 * tag, and updateLocale turns it into a Locale, makes it the JVM default and applies it to the
 * resources' configuration. The result is returned wrapped in this class.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.utility.Prefs;

import java.util.Locale;

/**
 * Wrapper applying app language
 */

public class LocaleContextWrapper extends ContextWrapper {

	public LocaleContextWrapper(Context base) {
		super(base);
	}

	public static Context wrap(Context context) {
		String language = getSavedLanguage(context);
		return updateLocale(context, language);
	}

	@SuppressWarnings("deprecation")
	public static String getSavedLanguage(Context context) {
		// Falls back to the device locale as the language plus an optional hyphen and country,
		// e.g. en-US, or just en when no country is set.
		return Prefs.getString(context, "LANGUAGE_SELECTED", Locale.getDefault().getLanguage() + (TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "" : "-" + Locale.getDefault().getCountry()));
	}

	private static ContextWrapper updateLocale(Context context, String language) {
		Locale locale;
		if (language.equals("auto")) {
			locale = Resources.getSystem().getConfiguration().locale;
		} else {
			// Chinese tags are mapped by hand; other tags are split on a hyphen, so pt-BR gives
			// Locale(pt, BR) and fr gives Locale(fr).
			if (language.equals("zh-rCN") || language.equals("zh")) {
				locale = Locale.SIMPLIFIED_CHINESE;
			} else if (language.equals("zh-rTW")) {
				locale = Locale.TRADITIONAL_CHINESE;
			} else {
				String[] langArr = language.split("-");
				if (langArr.length > 1) {
					locale = new Locale(langArr[0], langArr[1]);
				} else {
					locale = new Locale(langArr[0]);
				}
			}
		}

		Locale.setDefault(locale);
		Configuration configuration = context.getResources().getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			configuration.setLocale(locale);
		} else {
			configuration.locale = locale;
		}

		// From API 17 a new context carries the configuration; older versions update the given
		// context's resources in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			context = context.createConfigurationContext(configuration);
		} else {
			context.getResources().updateConfiguration(configuration,
					context.getResources().getDisplayMetrics());
		}

		return new LocaleContextWrapper(context);
	}
}
