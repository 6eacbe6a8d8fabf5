// Stands in for the maker's feedback flow (com.obralix.lib.FeedbackMailer): opens a mail to the
// support address; false when no mail app takes it.
package com.obralix.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class FeedbackMailer {

    public static boolean sendFeedback(Activity activity, int mode, String email, String appName) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
