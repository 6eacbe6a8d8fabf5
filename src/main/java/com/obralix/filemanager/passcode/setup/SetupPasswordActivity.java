/*
 * Hosts the two-step lock setup in one container. It starts with the pattern fragment and swaps in
 * the e-mail fragment when a step calls completeSetup. The current step registers through
 * setPasswordSetupListener, so a back press reaches it before the activity handles it.
 */
package com.obralix.filemanager.passcode.setup;

import android.os.Bundle;
import android.view.View;

import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.passcode.email.EmailRestoreFragment;
import com.obralix.filemanager.passcode.setup.pattern.PatternSetupFragment;
import com.obralix.filemanagerpro.v2.R;

/**
 * Sets up the lock: step 1 draws the pattern twice, step 2 asks for the recovery e-mail and turns
 * the lock on. Started with action "action_replace_password" it only replaces the pattern and
 * returns RESULT_OK.
 */
public class SetupPasswordActivity extends BaseActivity {
    private View headerView;
    private PasswordSetupListener passwordSetupListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_password);
        headerView = findViewById(R.id.layout_setup_header);
        // Only a fresh start adds the first fragment. After recreation the fragment manager
        // restores whichever step was showing, and adding here would replace it with a new pattern
        // step.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setup_container, new PatternSetupFragment()).commit();
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setPasswordSetupListener(PasswordSetupListener listener) {
        passwordSetupListener = listener;
    }

    public void completeSetup(int step, boolean showHeader) {
        // In replace mode the header and the e-mail step are skipped entirely, and the caller only
        // sees RESULT_OK.
        if ("action_replace_password".equals(getIntent().getAction())) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        headerView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        // Any step other than 2 only changes the header's visibility and keeps the current
        // fragment.
        if (step == 2) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setup_container, new EmailRestoreFragment()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // With no listener, or a listener that returns false, the default back handling runs.
        if (passwordSetupListener != null && passwordSetupListener.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
