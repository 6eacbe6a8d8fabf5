/*
 * Walks the forgot password path of the pattern lock. A recovery code is mailed through
 * RecoveryMailer, and entering it opens SetupPasswordActivity in replace mode. The pattern drawn
 * there becomes the one UnlockAppActivity accepts. Activity results are passed by hand between the
 * separately built activities. A second test checks that with no recovery email stored, the send
 * step shows a dialog and mails nothing.
 */
package com.obralix.filemanager.passcode;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obralix.filemanager.passcode.forgot.ForgotPasswordActivity;
import com.obralix.filemanager.passcode.setup.SetupPasswordActivity;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import recovery.mail.RecoveryMailer;

import static com.obralix.filemanager.passcode.LockTestSupport.app;
import static com.obralix.filemanager.passcode.LockTestSupport.draw;
import static com.obralix.filemanager.passcode.LockTestSupport.enableLock;
import static com.obralix.filemanager.passcode.LockTestSupport.pattern;
import static com.obralix.filemanager.passcode.LockTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void mailedCodeOpensTheReplacementAndTheNewPatternUnlocks() {
        // The old pattern is the top row, then the middle right dot.
        enableLock(pattern(0, 1, 2, 5), "forgot@example.com");
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        EditText code = forgot.findViewById(R.id.edt_code_to_reset_pass);

        forgot.findViewById(R.id.view_send_verify_code).performClick();
        // The whole mail body is taken as the code.
        String mailedCode = RecoveryMailer.lastMessageTo("forgot@example.com").body;
        // A leading x makes the entry wrong, so only a toast follows and no setup screen opens.
        code.setText("x" + mailedCode);
        forgot.findViewById(R.id.view_click_reset).performClick();
        assertEquals(app().getString(R.string.msg_verify_code_incorrect), ShadowToast.getTextOfLatestToast());
        assertNull(started(SetupPasswordActivity.class));

        code.setText(mailedCode);
        forgot.findViewById(R.id.view_click_reset).performClick();
        Intent replace = started(SetupPasswordActivity.class);
        assertEquals("action_replace_password", replace.getAction());

        // Built from the started intent so the setup screen sees the replace action.
        SetupPasswordActivity setup = Robolectric.buildActivity(SetupPasswordActivity.class, replace).setup().get();
        // Drawn twice, once to enter the new pattern and once to confirm it.
        draw(setup.findViewById(R.id.pv_setup_pattern), 6, 7, 8, 5);
        draw(setup.findViewById(R.id.pv_setup_pattern), 6, 7, 8, 5);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Robolectric does not route results between activities built apart, so the OK result is
        // handed back to forgot, which then finishes.
        shadowOf(forgot).receiveResult(replace, Activity.RESULT_OK, null);
        assertTrue(forgot.isFinishing());

        UnlockAppActivity unlock = Robolectric.buildActivity(UnlockAppActivity.class).setup().get();
        // The replacement pattern unlocks the app, so the new pattern was saved over the old one.
        draw(unlock.findViewById(R.id.pv_pattern_view), 6, 7, 8, 5);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void withoutRecoveryEmailNoCodeIsSent() {
        enableLock(pattern(0, 1, 2, 5), "");
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        forgot.findViewById(R.id.view_send_verify_code).performClick();
        // With no recovery email, the send click shows a dialog instead of mailing a code.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(RecoveryMailer.lastMessageTo(""));
    }
}
