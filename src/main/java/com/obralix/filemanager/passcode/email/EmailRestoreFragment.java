/*
 * Last step of password setup, hosted by SetupPasswordActivity, where the user gives a recovery
 * email. After recreation the field is refilled from saved state. Otherwise it is prefilled from
 * the stored EMAIL_RESTORE value, and a Google account picker is offered whose chosen account
 * replaces the text. Submitting a valid address, or confirming an empty one, stores it, turns
 * password checking on, marks the app unlocked and closes the host. Back presses are routed here
 * through PasswordSetupListener and ask for confirmation.
 */
package com.obralix.filemanager.passcode.email;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.google.android.gms.common.AccountPicker;
import com.obralix.filemanager.passcode.setup.PasswordSetupListener;
import com.obralix.filemanager.passcode.setup.SetupPasswordActivity;
import com.obralix.filemanager.util.DialogUtils;
import com.obralix.filemanagerpro.v2.R;

public class EmailRestoreFragment extends Fragment implements View.OnClickListener, PasswordSetupListener {

    private EditText emailInput;
    private LinearLayout submitLayout;

    private Context context;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("onCreateView : called");
        rootView = inflater.inflate(R.layout.fragment_grand_access, container, false);
        context = getContext();
        initViews(savedInstanceState);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the half-typed address across recreation. initViews reads it back and then skips
        // the account picker.
        outState.putString("current_typed_email", emailInput.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SetupPasswordActivity) context).setPasswordSetupListener(this);
    }

    private void initViews(Bundle savedInstanceState) {
        Logger.log("initViews : called");
        emailInput = rootView.findViewById(R.id.edt_email);
        submitLayout = rootView.findViewById(R.id.layout_submit);

        submitLayout.setOnClickListener(this);
        emailInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                emailInput.setCursorVisible(true);
                // Returning false lets the EditText still handle the touch itself, so focus and
                // cursor placement work as usual.
                return false;
            }
        });

        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the cursor and keyboard and consumes the action. Other actions fall
                // through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    emailInput.setCursorVisible(false);
                    ToastUtils.hideKeyboard(context, emailInput);
                    return true;
                }
                return false;
            }
        });

        //Get email was saved
        String emailLast = Prefs.getString(context, "EMAIL_RESTORE", "");

        // isDrawn is set only when recreation brought back typed text, even an empty string. In
        // that case neither the stored email nor the picker is applied, so rotating does not
        // reopen the picker.
        boolean isDrawn = false;
        if (savedInstanceState != null) {
            final String typedEmail = savedInstanceState.getString("current_typed_email", null);
            Logger.log("typedEmail: " + typedEmail);

            if (typedEmail != null) {
                emailInput.setText(typedEmail);
                isDrawn = true;
            }
        }
        if (!isDrawn) {
            if (!emailLast.isEmpty()) {
                Logger.log("");
                emailInput.setText(emailLast);
                emailInput.setSelection(emailLast.length());
            }
            // Only com.google accounts are offered. The result returns to this fragment's
            // onActivityResult with request code 900.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, false, null, null, null,
                    null);
            startActivityForResult(intent, 900);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_submit) {
            onSubmitClicked();
        }
    }

    private void onSubmitClicked() {
        String enterEmail = emailInput.getText().toString();
        if (isEmailValid(enterEmail)) {
            saveAndFinish(enterEmail);
        }
    }

    private boolean isEmailValid(String email) {
        // An empty field is not rejected outright: the warning's button saves an empty email and
        // closes. This method still returns false, so onSubmitClicked saves nothing itself.
        if (email.isEmpty()) {
            DialogUtils.showWarning(getActivity(), R.string.warning_email_not_input, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //If user is not entered email
                    //Save an empty email and close screen
                    saveAndFinish("");
                }
            });
            return false;
        } else {
            // A non-empty address in a bad format only shows a toast and keeps the screen open.
            if (!ToastUtils.isValidEmail(email)) {
                String message = getString(R.string.msg_email_incorrect_format);
                ToastUtils.show(context, message);
                return false;
            } else {
                return true;
            }
        }
    }

    private void saveAndFinish(String email) {
        // All three values are written before the activity is finished. An empty email is stored
        // exactly as given.
        Prefs.put(context, "KEY_APP_IS_UNLOCKED", true);
        //Enable check password and save email
        Prefs.put(getContext(), "ENABLE_PASSWORD", true);
        Prefs.put(context, "EMAIL_RESTORE", email);

        //Close activity
        getActivity().finish();
        // finish only schedules the activity's teardown, so the context is still usable for this
        // toast.
        ToastUtils.show(context, context.getString(R.string.msg_setup_successful));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result or a missing account name leaves the field unchanged. Otherwise the chosen
        // account name replaces whatever was there.
        if (requestCode == 900 && data != null) {
            final String verifiedEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (verifiedEmail != null) {
                emailInput.setText(verifiedEmail);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true reports the press as handled, so only the dialog decides whether the
        // screen closes.
        showConfirmDialog();
        return true;
    }

    private void showConfirmDialog() {
        new MaterialDialog.Builder(context)
                .content(context.getString(R.string.msg_confirm_state_setup_pass))
                .neutralText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        //Close activity
                        Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
                        getActivity().finish();
                    }
                }).build().show();
    }
}
