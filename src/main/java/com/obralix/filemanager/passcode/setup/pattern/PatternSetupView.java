/*
 * Callbacks the pattern setup presenter drives on its view: reject, ask again, report a mismatch,
 * or save.
 */
package com.obralix.filemanager.passcode.setup.pattern;

import com.obralix.filemanager.activities.base.BaseView;

public interface PatternSetupView extends BaseView {
    void showPatternNotAcceptable();
    void savePattern(String password);
    void showDrawAgain();
    void showPatternNotMatched();
}
