// Stand-in for the maker's lock-theme library (com.obralix.lock.themes.custom), which no registry serves.
package com.obralix.lock.themes.custom;

/**
 * Receives what the user entered on a PatternView or PasscodeView. Only onPasswordEntered must be
 * implemented; the pattern events are optional.
 */
public interface OnPasswordListener {
    void onPasswordEntered(String password);

    default void onPatternStart() {
    }

    default void onPatternProgress(int size) {
    }

    default void onPatternError() {
    }
}
