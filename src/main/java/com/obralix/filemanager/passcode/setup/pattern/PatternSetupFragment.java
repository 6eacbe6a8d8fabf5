/*
 * Runs the pattern-drawing step of passcode setup. It is the view for a PatternSetupPresenter, and
 * it listens to both the PatternView and the enclosing SetupPasswordActivity. Each finished
 * drawing goes from the PatternView to onPasswordEntered and then to the presenter. The presenter
 * answers through one of the PatternSetupView methods: show a warning, ask for a second drawing,
 * or save. The presenter is rebuilt from the saved Bundle, so a recreated fragment comes back in
 * the confirm step. The host context must be a SetupPasswordActivity, because it is cast to one in
 * several places.
 */
package com.obralix.filemanager.passcode.setup.pattern;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.filemanager.passcode.setup.PasswordSetupListener;
import com.obralix.filemanager.passcode.setup.SetupPasswordActivity;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.lock.themes.custom.OnPasswordListener;
import com.obralix.lock.themes.custom.pattern.PatternView;
import com.obralix.lock.themes.custom.view.ScaledImageView;
import com.utility.Prefs;

public class PatternSetupFragment extends Fragment implements PasswordSetupListener, PatternSetupView, OnPasswordListener {
    private Context context;

    private PatternSetupPresenter presenter;

    private View rootView;

    private PatternView patternView;

    private TextView stateText;

    private ScaledImageView defaultIcon;

    /**
     * Set only by showDrawAgain, once a first drawing has been accepted. While it is true, a back
     * press asks for confirmation instead of leaving directly.
     */
    private boolean awaitingConfirm = false;

    private MaterialDialog confirmDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_setup_pattern, container,false);

        // Cached because the listener registration, onResume, savePattern and the confirm dialog
        // all use it as the SetupPasswordActivity.
        context = getContext();

        // The presenter must exist before bindViews runs, because bindViews reads presenter.state
        // to restore the confirm step after recreation.
        presenter = new PatternSetupPresenter(context, savedInstanceState);
        // Attached before any pattern can be drawn, so getView() in the presenter returns this
        // fragment for every callback.
        presenter.attachView(this);
        ((SetupPasswordActivity)context).setPasswordSetupListener(this);

        bindViews();

        setListeners();

        return  rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its step and first pattern into the Bundle it receives back on
        // recreation.
        presenter.saveInstanceState(outState);
    }

    /**
     * Registers again on every resume, not only in onCreateView, so the activity's setup listener
     * points at this fragment whenever it returns to the foreground.
     */
    @Override
    public void onResume() {
        ((SetupPasswordActivity)context).getHeaderView().setVisibility(View.VISIBLE);
        ((SetupPasswordActivity) context).setPasswordSetupListener(this);
        super.onResume();
    }

    private void bindViews(){
        patternView = rootView.findViewById(R.id.pv_setup_pattern);
        stateText = rootView.findViewById(R.id.tv_state_setup_pattern);

        defaultIcon = rootView.findViewById(R.id.img_setup_pattern_default_icon);
        defaultIcon.setVisibility(View.VISIBLE);

        // State 2 means the first pattern was already accepted before recreation. Calling
        // showDrawAgain restores the prompt and also sets awaitingConfirm again.
        if(presenter.state == 2){
            showDrawAgain();
        }
    }

    private void setListeners(){
        patternView.setOnPasswordListener(this);
    }

    @Override
    public void onPasswordEntered(String password) {
        presenter.onPatternEntered(password);
    }

    @Override
    public void onPatternStart() {
        // Clears any earlier warning or prompt as soon as a new drawing begins.
        stateText.setText("");
    }

    @Override
    public void onPatternProgress(int size) {

    }

    @Override
    public void showPatternNotAcceptable() {
        stateText.setText(getText(R.string.warning_pattern_not_acceptable));
        patternView.clearPattern();
    }

    @Override
    public void showDrawAgain() {
        awaitingConfirm = true;
        stateText.setText(getText(R.string.draw_pattern_again));
        patternView.clearPattern();
    }

    /**
     * The presenter calls this only after the second drawing equals the first. The pattern is
     * stored through the presenter first, then the activity is told that setup is complete.
     */
    @Override
    public void savePattern(String password) {
        patternView.clearPattern();
        presenter.savePassword(password);
        ((SetupPasswordActivity)context).completeSetup(2, false);
    }

    @Override
    public void showPatternNotMatched(){
        stateText.setText(getText(R.string.pattern_not_matched));
        patternView.clearPattern();
    }

    @Override
    public void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    /**
     * Consumes the back press only during the confirm step, where a dialog asks first. Returning
     * false lets the activity handle back as usual.
     */
    @Override
    public boolean onBackPressed() {
        if(awaitingConfirm) {
            showConfirmDialog();
            return true;
        }
        return false;
    }

    private void showConfirmDialog(){
        confirmDialog = new MaterialDialog.Builder(context)
                .content(context.getString(R.string.msg_confirm_state_setup_pass))
                .neutralText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // Confirming marks the app as unlocked in Prefs and finishes the host
                        // activity, without saving any pattern.
                        Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
                        getActivity().finish();
                    }
                })
                .build();
        confirmDialog.show();
    }
}
