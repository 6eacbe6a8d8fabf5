/*
 * Saves the chosen language key in Prefs and turns it into a Context whose resources use that
 * locale, and shows a dialog for picking it. setLanguage saves and then localizes, while
 * applyStoredLanguage only reads and localizes; both also change the JVM default Locale. The
 * dialog lists the auto label, English, an optional language tied to a country code, then the rest
 * sorted by display name. Confirming a different row saves its key, shows a one-second notice and
 * relaunches the task through ChangeLanguageActivity. Rows are mapped back to keys only through
 * Locale display names.
 */
package com.obralix.filemanager.language;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utils.Logger;
import com.utility.Prefs;
import com.obralix.filemanager.activities.base.ChangeLanguageActivity;
import com.obralix.filemanager.observer.ObserverService;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LanguageHelper extends ContextWrapper {
    /**
     * Java's Locale may report the old codes for Hebrew and Yiddish, so both "he"/"iw" and
     * "yi"/"ji" are listed.
     */
    private static final String[] RTL_LANGUAGES = new String[]{"ar", "dv", "fa", "ha", "he", "iw", "ji", "ps", "ur", "yi"};

    public LanguageHelper(Context base) {
        super(base);
    }

    public static Context applyStoredLanguage(Context context) {
        String language = getSavedLanguage(context);
        return createLocalizedContext(context, language);
    }

    public static Context setLanguage(Context context, String language) {
        saveLanguage(context, language);
        return createLocalizedContext(context, language);
    }

    /**
     * The fallback is the device default as language plus "-" plus country, e.g. "en-US", or just
     * "fr" when the country is empty.
     */
    public static String getSavedLanguage(Context context) {
        return Prefs.getString(context, "LANGUAGE_SELECTED",
                Locale.getDefault().getLanguage() + (TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "" : "-" + Locale.getDefault().getCountry()));
    }

    @SuppressLint("ApplySharedPref")
    private static void saveLanguage(Context context, String language) {
        Prefs.putString(context, "LANGUAGE_SELECTED", language);
    }

    private static ContextWrapper createLocalizedContext(Context context, String language) {
        // The system locale and orientation are the starting values; the locale survives only for
        // "auto", and the orientation is copied back below.
        Locale locale = Resources.getSystem().getConfiguration().locale;
        int orientation = Resources.getSystem().getConfiguration().orientation;
        if (language.equals("auto")) {
            // "auto" keeps the system locale
        } else if (language.equals("zh")) {
            locale = Locale.CHINESE;
        } else if (language.equals("zh-rCN")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("zh-rTW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            // Other keys split on "-": "pt-BR" gives Locale("pt", "BR") and "de" gives
            // Locale("de").
            String[] split = language.split("-");
            if (split.length > 1) {
                locale = new Locale(split[0], split[1]);
            } else {
                locale = new Locale(split[0]);
            }
        }
        // This changes the process-wide default, so formatting everywhere follows the new locale,
        // not only this context.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Logger.log("Locale will apply :" + locale.getLanguage());
            configuration.setLayoutDirection(locale);
        }
        configuration.orientation = orientation;
        // From API 17 a new Context is built from the configuration; older versions update the
        // given context's resources in place and wrap that same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = context.createConfigurationContext(configuration);
        } else {
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }
        return new LanguageHelper(context);
    }

    public static void showLanguageDialog(Activity activity, String countryCode) {
        String[] languageKeys = activity.getResources().getStringArray(R.array.key_language_support);
        String autoLanguage = activity.getString(R.string.ilib_auto);
        List<String> titleLanguages = new ArrayList<>();
        int currentIndex = 0;
        String currentLanguage = activity.getString(R.string.ilib_auto);
        // Null when no CountryCodes entry matches; that language is promoted only if it also
        // appears among the keys (containLanguage).
        String appLanguage = findCountryLanguage(activity, countryCode);
        boolean containLanguage = false;
        for (String str : languageKeys) {
            Locale locale;
            String[] split = str.split("-");
            if (split.length > 1) {
                locale = new Locale(split[0], split[1]);
            } else {
                locale = new Locale(str);
            }
            // The saved key's display name, in its own language, becomes the row to preselect; if
            // no key matches, the raw auto label stays.
            if (str.equalsIgnoreCase(getSavedLanguage(activity))) {
                currentLanguage = locale.getDisplayName(locale);
            }
            // English is left out here and added at a fixed place later; a promoted country
            // language also stays in the sorted part.
            if (!str.equalsIgnoreCase("en")) {
                if (str.equalsIgnoreCase(appLanguage)) {
                    containLanguage = true;
                }
                titleLanguages.add(toTitleCase(locale.getDisplayName(locale)));
            }
        }
        // Each insert at index 0 comes after the sort and they run in reverse order. With keys en,
        // fr, de and country language fr, the list becomes auto label, English, Français, Deutsch,
        // Français.
        Collections.sort(titleLanguages);
        if (appLanguage != null && !appLanguage.equalsIgnoreCase("en") && containLanguage) {
            titleLanguages.add(0, toTitleCase(new Locale(appLanguage).getDisplayName(new Locale(appLanguage))));
        }
        titleLanguages.add(0, toTitleCase(new Locale("en").getDisplayName(new Locale("en"))));
        titleLanguages.add(0, toTitleCase(autoLanguage));
        // The match ignores case because the rows were title-cased and currentLanguage was not.
        // With no match, row 0, the auto label, stays selected.
        for (int i = 0; i < titleLanguages.size(); i++) {
            if (titleLanguages.get(i).equalsIgnoreCase(currentLanguage)) {
                currentIndex = i;
                break;
            }
        }
        int finalCurrentIndex = currentIndex;
        getSavedLanguage(activity);
        // The single-choice callback always accepts, so the choice is read only when OK is
        // pressed, through dialog.getSelectedIndex in onLanguageSelected.
        new MaterialDialog.Builder(activity)
                .title(R.string.ilib_select_language)
                .items(titleLanguages).itemsCallbackSingleChoice(currentIndex, (dialog, itemView, which, text) -> acceptSelection(dialog, itemView, which, text)
        )
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> onLanguageSelected(finalCurrentIndex, activity, titleLanguages, languageKeys, dialog, which))
                .show();
    }

    /**
     * Nothing happens if the preselected row is confirmed. Row 0 saves "auto". Any other title is
     * compared, ignoring case, with each key's own display name; the first match is saved. If no
     * key matches, nothing is saved and no restart follows.
     */
    private static void onLanguageSelected(int currentIndex, Activity activity, List<String> titleLanguages, String[] languageKeys, MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() != currentIndex) {
            int position = dialog.getSelectedIndex();
            if (position == 0) {
                LanguageHelper.setLanguage(activity, "auto");
                showRestartDialog(activity);
            } else {
                String selectedLanguage = titleLanguages.get(position);
                for (String str : languageKeys) {
                    Locale locale;
                    String[] split = str.split("-");
                    if (split.length > 1) {
                        locale = new Locale(split[0], split[1]);
                    } else {
                        locale = new Locale(str);
                    }
                    if (selectedLanguage.equalsIgnoreCase(locale.getDisplayName(locale))) {
                        setLanguage(activity, str);
                        showRestartDialog(activity);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The notice cannot be closed by back or outside taps. After 1000 ms on this thread's Handler
     * it is dismissed and the restart runs.
     */
    private static void showRestartDialog(Activity activity) {
        MaterialDialog restartProgress = new MaterialDialog.Builder(activity)
                .content(R.string.ilib_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        new Handler().postDelayed(() -> {
            restartApp(restartProgress, activity);
        }, 1000L);
    }

    private static void restartApp(MaterialDialog restartProgress, Activity activity) {
        restartProgress.dismiss();
        Intent intent = new Intent(activity, ChangeLanguageActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the current task, so
        // ChangeLanguageActivity starts alone and later screens are built with the new locale.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        // Sends ObserverService the action string for stopping all observing.
        ObserverService.sendServiceAction(activity, "com.obralix.filemanager.stop_observe_all");
    }

    /**
     * Uppercases the first character and each one after a space, apostrophe, hyphen or slash, and
     * lowercases the rest. For example, "português (brasil)" becomes "Português (brasil)", because
     * "(" does not trigger capitalization. An empty string stays empty.
     */
    private static String toTitleCase(final String str) {
        final StringBuilder builder = new StringBuilder();
        boolean capitalizeNext = true;
        for (final char c : str.toCharArray()) {
            final char converted = capitalizeNext ? Character.toUpperCase(c) : Character.toLowerCase(c);
            builder.append(converted);
            capitalizeNext = " '-/".indexOf(converted) >= 0;
        }
        return builder.toString();
    }

    private static String findCountryLanguage(Context context, String countryCode) {
        String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
        List<String> supportedLanguages = Arrays.asList(context.getResources().getStringArray(R.array.key_language_support));
        for (String str : countryCodes) {
            String[] split = str.split("_");
            // Entries are read as language_country. The first entry whose country equals
            // countryCode ignoring case, and whose language is exactly a supported key, wins:
            // "fr_FR" with "fr" gives "fr". A null countryCode never matches, so the method
            // returns null.
            if (split.length > 1 && split[1].equalsIgnoreCase(countryCode) && supportedLanguages.contains(split[0])) {
                return split[0];
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on bare codes: "ar" gives true, but "ar-EG" or "AR" gives false.
     */
    public static boolean isRtlLanguage(String language) {
        for (String element : RTL_LANGUAGES) {
            if (element.equals(language)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returning true lets the tapped radio row become selected.
     */
    private static boolean acceptSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        return true;
    }
}
