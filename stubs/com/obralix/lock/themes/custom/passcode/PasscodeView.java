// Stand-in for the maker's lock-theme library (com.obralix.lock.themes.custom), which no registry serves.
package com.obralix.lock.themes.custom.passcode;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obralix.lock.themes.custom.OnPasswordListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A numeric keypad (1-9, cancel, 0, confirm). The typed digits, joined by ",", go to
 * onPasswordEntered on confirm, or as soon as the maximum length is reached when the confirm key is
 * hidden. Cancel clears the input and tells the cancel listener.
 */
public class PasscodeView extends LinearLayout {

    public interface OnClickCancelListener {
        void onClickCancel();
    }

    private final List<String> digits = new ArrayList<>();
    private final Button cancelButton;
    private final Button confirmButton;
    private int maxLength = 0;
    private OnPasswordListener passwordListener;
    private OnClickCancelListener cancelListener;
    PasscodeStatusView statusView;

    public PasscodeView(Context context) {
        this(context, null);
    }

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "0", null};
        Button[] buttons = new Button[keys.length];
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button button = new Button(context);
            final String key = keys[i];
            if (key != null) {
                button.setText(key);
                button.setOnClickListener(v -> onDigit(key));
            }
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            buttons[i] = button;
        }
        cancelButton = buttons[9];
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(v -> onCancel());
        confirmButton = buttons[11];
        confirmButton.setText(android.R.string.ok);
        confirmButton.setOnClickListener(v -> deliver());
    }

    public void setConfirmButtonVisible(boolean visible) {
        confirmButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setCancelButtonVisibility(boolean visible) {
        cancelButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    // 0 means no limit
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setPasswordListener(OnPasswordListener listener) {
        this.passwordListener = listener;
    }

    public void setOnClickCancelListener(OnClickCancelListener listener) {
        this.cancelListener = listener;
    }

    public void clearInput() {
        digits.clear();
        onInputChanged();
    }

    private void onDigit(String digit) {
        if (maxLength > 0 && digits.size() >= maxLength) {
            return;
        }
        digits.add(digit);
        onInputChanged();
        if (confirmButton.getVisibility() != View.VISIBLE && digits.size() == maxLength) {
            deliver();
        }
    }

    private void onCancel() {
        clearInput();
        if (cancelListener != null) {
            cancelListener.onClickCancel();
        }
    }

    private void deliver() {
        if (digits.isEmpty() || passwordListener == null) {
            return;
        }
        passwordListener.onPasswordEntered(TextUtils.join(",", digits));
    }

    private void onInputChanged() {
        if (statusView != null) {
            statusView.onInputChanged(digits.size());
        }
    }
}
