/*
 * Builds the preference screen from XML and wires its entries to this fragment, which listens for
 * both value changes and clicks. Three switches show as on only when AppSettings reports access
 * and the stored key is true. Turning one on without that access requests access instead of
 * saving. Clicks open a language dialog, fetch more-apps data over the network, send feedback or
 * open the store page, launch the report or share screens, show a gift interstitial, or edit the
 * recovery email. Network replies arrive through RequestCallback, which hides the progress dialog
 * and opens the matching screen. The recovery email entry is present only while a password is
 * enabled, and onResume removes or re-adds it.
 */
package com.obralix.filemanager.activities.setting;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.activities.base.ActivityLauncher;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.api.CleanerObject;
import com.obralix.filemanager.models.api.MoreObject;
import com.obralix.filemanager.observer.ObserverService;
import com.obralix.filemanager.passcode.setup.PasswordStorage;
import com.obralix.filemanager.request.CleanerLauncher;
import com.obralix.filemanager.request.RequestCallback;
import com.obralix.filemanager.request.RequestType;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.AppStateUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.language.LanguageHelper;
import com.obralix.filemanager.viewer.audioandvideo.PlaybackManager;
import com.obralix.filemanager.viewer.audioandvideo.YTPlayerActivity;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.lib.FeedbackMailer;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, RequestCallback {

    /**
     * At most one dialog is tracked at a time, because showProgress dismisses any earlier one
     * before creating another.
     */
    ProgressDialog progressDialog;
    SwitchPreference notifyNewFilePref;
    SwitchPreference cleanAppDataPref;
    SwitchPreference floatingPlayerPref;
    Preference languagePref;
    PasswordStorage passcodeSetup;
    /**
     * Kept in a field because onResume may remove it from its category, after which findPreference
     * no longer returns it.
     */
    Preference recoveryEmailPref;
    /**
     * Built on first use and reused by later calls.
     */
    private Dialog recoveryDialog;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        passcodeSetup = new PasswordStorage(getActivity());
        // Load the preference from an XML resource
        addPreferencesFromResource(R.xml.preference);

        // When true, the two observer switches are disabled so they cannot be toggled, but
        // onResume still sets their checked state.
        boolean shouldTurnOffSettingTracker = AppStateUtils.shouldTurnOffTracker(getActivity());
        Logger.log("should turn off setting tracker : " + shouldTurnOffSettingTracker);

        notifyNewFilePref = (SwitchPreference) findPreference("notify_new_file");
        notifyNewFilePref.setOnPreferenceChangeListener(this);
        // The default is true only when access is granted and the stored value is true. With
        // nothing stored, the value is true below Android O (API 26) and false from O on. For
        // example, on API 25 with access granted and no stored value, the default is on.
        notifyNewFilePref.setDefaultValue(AppSettings.getInstance().isEnabled(getActivity()) && Prefs.get(getActivity(), "notify_new_file", Build.VERSION.SDK_INT < Build.VERSION_CODES.O));
        notifyNewFilePref.setEnabled(!shouldTurnOffSettingTracker);

        cleanAppDataPref = (SwitchPreference) findPreference("clean_associated_app_data");
        cleanAppDataPref.setOnPreferenceChangeListener(this);
        cleanAppDataPref.setDefaultValue(AppSettings.getInstance().isEnabled(getActivity()) && Prefs.get(getActivity(), "clean_associated_app_data", Build.VERSION.SDK_INT < Build.VERSION_CODES.O));
        cleanAppDataPref.setEnabled(!shouldTurnOffSettingTracker);

        findPreference("show_hidden_files").setOnPreferenceChangeListener(this);

        floatingPlayerPref = (SwitchPreference) findPreference("floating_media_player");
        floatingPlayerPref.setOnPreferenceChangeListener(this);
        // Unlike the two switches above, this stored value falls back to true on every version.
        floatingPlayerPref.setDefaultValue(AppSettings.getInstance().isEnabled(getActivity()) && Prefs.get(getActivity(), "floating_media_player", true));

        languagePref = findPreference("LANGUAGE_SELECTED");
        languagePref.setOnPreferenceClickListener(this);

        //other
        findPreference("more_apps").setOnPreferenceClickListener(this);
        findPreference("rate_5_stars").setOnPreferenceClickListener(this);
        findPreference("report_problem").setOnPreferenceClickListener(this);
        findPreference("share_app").setOnPreferenceClickListener(this);
        // && binds tighter than ||. The entry is removed in pro builds, or when the interstitial
        // exists but has not loaded. If the interstitial is null in a non-pro build, the entry
        // stays and gets a listener.
        if (AppConfig.isPro || AdManager.giftInterstitial != null && !AdManager.giftInterstitial.isLoaded()) {
            PreferenceCategory otherCategory = (PreferenceCategory) findPreference("other_setting");
            otherCategory.removePreference(findPreference("promotion_ads"));
        } else {
            findPreference("promotion_ads").setOnPreferenceClickListener(this);
        }

        // Looked up while it is still in the screen, so onResume can re-add this same object after
        // removing it.
        recoveryEmailPref = findPreference("recovery_email");
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isEnabledPass = Prefs.get(getActivity(), "ENABLE_PASSWORD", false);
        String emailRestore = Prefs.get(getActivity(), "EMAIL_RESTORE", "");

        PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general_setting");
        if (!isEnabledPass) {
            generalCategory.removePreference(recoveryEmailPref);
        } else {
            // Re-added only when absent, so repeated resumes with a password enabled never add it
            // twice.
            if (findPreference("recovery_email") == null) {
                generalCategory.addPreference(recoveryEmailPref);
            }
            recoveryEmailPref.setOnPreferenceClickListener(this);
            // An empty stored email clears the summary instead of showing a blank one.
            if (emailRestore.isEmpty()) {
                recoveryEmailPref.setSummary(null);
            } else {
                recoveryEmailPref.setSummary(emailRestore);
            }
        }

        // Switches are re-synced on every resume from access state and stored keys, so returning
        // from the access request shows the real state.
        boolean appSettingEnabled = AppSettings.getInstance().isEnabled(getActivity());
        if (appSettingEnabled && Prefs.get(getActivity(), "notify_new_file", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            notifyNewFilePref.setChecked(true);
        } else {
            notifyNewFilePref.setChecked(false);
        }
        if (appSettingEnabled && Prefs.get(getActivity(), "clean_associated_app_data", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            cleanAppDataPref.setChecked(true);
        } else {
            cleanAppDataPref.setChecked(false);
        }
        if (appSettingEnabled && Prefs.get(getActivity(), "floating_media_player", true)) {
            floatingPlayerPref.setChecked(true);
        } else {
            floatingPlayerPref.setChecked(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Logger.log("onPreferenceChange + Key : " + preference.getKey() + ", value : " + newValue);
        // Every path returns true, which lets the framework store the toggled value. onResume
        // later corrects the checked state.
        switch (preference.getKey()) {
            case "show_hidden_files":
                // CacheHolder is cleared before the new hidden-files value is stored.
                CacheHolder.releaseAll();
                return true;
            case "notify_new_file":
                // Turning on without access only requests it and saves nothing. The switch then
                // shows as off on the next resume unless access is granted and the key is true.
                if (((Boolean) newValue) && !AppSettings.getInstance().isEnabled(getActivity())) {
                    AppSettings.getInstance().requestAccess(getActivity());
                } else if ((Boolean) newValue) {
                    Prefs.put(getActivity(), "notify_new_file", true);
                    ObserverService.startIfEnabled(getActivity());
                } else if (!(Boolean) newValue) {
                    Prefs.put(getActivity(), "notify_new_file", false);
                    // Turning off stores false and sends a stop action specific to this switch.
                    // The data-cleaning switch sends its own separate action.
                    ObserverService.sendServiceAction(getActivity(), "com.obralix.filemanager.stop_observe");
                }
                return true;
            case "clean_associated_app_data":
                if (((Boolean) newValue) && !AppSettings.getInstance().isEnabled(getActivity())) {
                    AppSettings.getInstance().requestAccess(getActivity());
                } else if ((Boolean) newValue) {
                    Prefs.put(getActivity(), "clean_associated_app_data", true);
                    ObserverService.startIfEnabled(getActivity());
                }
                else if (!(Boolean) newValue) {
                    Prefs.put(getActivity(), "clean_associated_app_data", false);
                    ObserverService.sendServiceAction(getActivity(), "com.obralix.filemanager.stop_observe_uninstall");
                }
                return true;

            case "floating_media_player":
                if (((Boolean) newValue) && !AppSettings.getInstance().isEnabled(getActivity())) {
                    AppSettings.getInstance().requestAccess(getActivity());
                } else if ((Boolean) newValue) {
                    Prefs.put(getActivity(), "floating_media_player", true);
                } else if (!(Boolean) newValue) {
                    Prefs.put(getActivity(), "floating_media_player", false);
                    // When the switch is turned off while playback is active, YTPlayerActivity is
                    // started through a PendingIntent with CLEAR_TOP and NEW_TASK. A cancelled
                    // intent is only printed.
                    if (PlaybackManager.isPlaybackActive()) {
                        Logger.log("");
                        Intent startMusicPlayer = new Intent(getActivity(), YTPlayerActivity.class);
                        startMusicPlayer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, startMusicPlayer, 0);
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;

        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "LANGUAGE_SELECTED":
                LanguageHelper.showLanguageDialog(getActivity(), "US");
                break;
            case "more_apps":
                // Without a network only a toast appears. With one, a non-cancellable progress
                // dialog stays up until onRequestResult, onRequestError or onPause hides it.
                if (ToastUtils.isNetworkAvailable(getActivity())) {
                    showProgress();
                    CleanerLauncher.requestMoreApps(getActivity(), this);
                } else {
                    ToastUtils.showToast(getActivity(), getString(R.string.pst_disconnected));
                }
                break;
            case "rate_5_stars":
                final String email = "support@mail.example";
                final String title = getString(R.string.app_name);
                // When sendFeedback returns false, the unlock flag is set to false and the store
                // page opens. When it returns true, nothing else happens here.
                if (!FeedbackMailer.sendFeedback(getActivity(), 1, email, title)) {
                    Prefs.put(getActivity(), "KEY_APP_IS_UNLOCKED", false);
                    MainActivity.openAppStorePage(getActivity());
                }
                break;
            case "report_problem":
                // launch report problem activity
                ActivityLauncher.launchReportProblem(getActivity());
                break;
            case "share_app":
                // launch share
                ActivityLauncher.launchShareApp(getActivity());
                break;
            case "promotion_ads":
                // Shows only a loaded interstitial. releaseAds is passed to show as its callback,
                // and load is called right after show returns.
                if (AdManager.giftInterstitial != null && AdManager.giftInterstitial.isLoaded()) {
                    AdManager.giftInterstitial.show(SettingsFragment::releaseAds);
                    AdManager.giftInterstitial.load();
                }
                break;
            case "recovery_email":
                showRecoveryEmailDialog();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Static so it can be passed as a method reference. It reads AdManager.giftInterstitial at the
     * moment it runs.
     */
    private static void releaseAds() {
        AdManager.giftInterstitial.release();
    }

    @Override
    public void onRequestResult(RequestType requestType, String result) {
        hideProgress();
        // The two checks are independent, and a given type matches at most one. A reply that
        // fromJson cannot turn into an object launches nothing.
        if (requestType.equals(RequestType.CLEAN_REQUEST)) {
            {
                CleanerObject cleanerObject = FileUtils.fromJson(result, CleanerObject.class);
                if (cleanerObject != null) {
                    ActivityLauncher.launchCleaner(getActivity(), cleanerObject.cleaner);
                }
            }
        }
        if (requestType.equals(RequestType.MORE_REQUEST)) {
            {
                MoreObject object = FileUtils.fromJson(result, MoreObject.class);
                if (object != null) {
                    // save more object
                    BaseApplication.getInstance().moreObject = object;
                    ActivityLauncher.launchMoreApp(getActivity(), object.moreapp);
                } else {
                    // When the reply cannot be parsed, a fixed developer query opens instead.
                    ActivityLauncher.launchMoreApp(getActivity(), "developer?id=Example+Developer");
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the dialog when the fragment pauses, while it is still added, so the progress
        // dialog does not outlive the visible screen.
        hideProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRequestError(RequestType requestType, String errorType) {
        hideProgress();
        // Any request error, whatever its type, opens the same fixed more-apps page.
        ActivityLauncher.launchMoreApp(getActivity(), "developer?id=Example+Developer");
    }

    private void showProgress() {
        // Dismisses any earlier dialog first. If the fragment has no activity, no dialog is
        // created and the field keeps whatever hideProgress left.
        hideProgress();
        if (getActivity() != null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.message_processing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        // If any check fails, for example the dialog is no longer showing, the field keeps its
        // reference.
        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showRecoveryEmailDialog() {
        // Built only once, then reused. requestFeature is called before setContentView, as Android
        // requires window features to be set before content is added.
        if (recoveryDialog == null) {
            recoveryDialog = new Dialog(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_recover_email, null);
            ColorDrawable dialogColor = new ColorDrawable(Color.TRANSPARENT);
            recoveryDialog.getWindow().setBackgroundDrawable(dialogColor);
            recoveryDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            recoveryDialog.setContentView(view);
        }

        Button cancel = recoveryDialog.findViewById(R.id.btn_cancel_recover);
        Button btnChange = recoveryDialog.findViewById(R.id.btn_change_recover);
        final EditText emailInput = recoveryDialog.findViewById(R.id.et_content);

        // Listeners are attached on every call, so they capture the email stored at the time the
        // dialog opens.
        final String emailRestore = Prefs.get(getActivity(), "EMAIL_RESTORE", "");
        emailInput.setText(emailRestore);
        emailInput.setSelection(emailRestore.length());

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel puts the stored value back in the field, discarding any edits before the
                // dialog closes.
                emailInput.setText(emailRestore);
                recoveryDialog.dismiss();
            }
        });

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed first. If it is empty or fails isValidEmail, a toast is
                // shown and the dialog stays open. Otherwise the email is saved under
                // EMAIL_RESTORE and shown as the entry's summary.
                String emailInputString = emailInput.getText().toString().trim();
                if (emailInputString.isEmpty()) {
                    ToastUtils.showToast(getActivity(), getString(R.string.msg_enter_email));
                } else if (!ToastUtils.isValidEmail(emailInputString)) {
                    ToastUtils.showToast(getActivity(), getString(R.string.msg_email_incorrect_format));
                } else {
                    Prefs.put(getActivity(), "EMAIL_RESTORE", emailInputString);
                    findPreference("recovery_email").setSummary(emailInputString);
                    recoveryDialog.dismiss();
                }
            }
        });

        recoveryDialog.show();

    }
}
