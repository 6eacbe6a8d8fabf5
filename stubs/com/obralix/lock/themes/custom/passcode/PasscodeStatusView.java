// Stand-in for the maker's lock-theme library (com.obralix.lock.themes.custom), which no registry serves.
package com.obralix.lock.themes.custom.passcode;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The line above a PasscodeView. While a password is being typed it shows one dot per digit;
 * showError turns the text red until the input changes again.
 */
public class PasscodeStatusView extends TextView {
    private boolean settingUpPassword;
    private final int normalColor;

    public PasscodeStatusView(Context context) {
        this(context, null);
    }

    public PasscodeStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalColor = getCurrentTextColor();
    }

    public void setIsSettingUpPassword(boolean settingUpPassword) {
        this.settingUpPassword = settingUpPassword;
    }

    public void setupWithPassCodeView(PasscodeView passcodeView) {
        passcodeView.statusView = this;
    }

    public void showError() {
        setTextColor(Color.RED);
    }

    void onInputChanged(int length) {
        setTextColor(normalColor);
        if (settingUpPassword && length > 0) {
            StringBuilder dots = new StringBuilder();
            for (int i = 0; i < length; i++) {
                dots.append(i == 0 ? "\u25CF" : " \u25CF");
            }
            setText(dots);
        }
    }
}
