package com.obralix.filemanager.passcode.setup;

import android.content.Context;

import com.utility.Prefs;

/**
 * The saved lock: its type (1 a numeric passcode, digits joined by ","; 0 a pattern, as JSON of
 * its cells) and the password itself.
 */
public class PasswordStorage {
    private final Context context;
    private final SavedPassword savedPassword = new SavedPassword();

    public PasswordStorage(Context context) {
        this.context = context;
    }

    public int getLockType() {
        return Prefs.get(context, "LOCK_TYPE", 0);
    }

    public void setLockType(int lockType) {
        Prefs.put(context, "LOCK_TYPE", lockType);
    }

    public void setPassword(String password) {
        Prefs.put(context, "LOCK_PASSWORD", password);
    }

    public SavedPassword getSavedPassword() {
        return savedPassword;
    }

    public static class SavedPassword {
        // Empty when no password was saved
        public String load(Context context) {
            return Prefs.get(context, "LOCK_PASSWORD", "");
        }
    }
}
