/*
 * Holds the two-step pattern setup logic. The first valid drawing is remembered, and the second
 * must equal it before the view is asked to save. state and typedPassword go into and come back
 * from a Bundle under "state" and "typed_password", so the step survives recreation. Patterns
 * arrive as JSON lists of PatternCell.
 */
package com.obralix.filemanager.passcode.setup.pattern;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obralix.filemanager.activities.base.BasePresenter;
import com.obralix.filemanager.passcode.setup.PasswordStorage;
import com.obralix.lock.themes.custom.pattern.PatternCell;

import java.util.List;

public class PatternSetupPresenter extends BasePresenter<PatternSetupView> {

    // 1: first drawing of the pattern, 2: drawing it again to confirm
    int state = 1;

    private String typedPassword = "";

    private Context context;

    public PatternSetupPresenter(Context context, Bundle savedInstanceState){
        super("");
        this.context = context;
        if(savedInstanceState != null){
            state = savedInstanceState.getInt("state", 1);
            typedPassword = savedInstanceState.getString("typed_password","");
        }
    }

    public void saveInstanceState(Bundle outState){
        outState.putString("typed_password", typedPassword);
        outState.putInt("state", state);
    }

    /**
     * Example: a 3-cell drawing is rejected in either step. A 5-cell drawing in state 1 is stored
     * and moves the flow to state 2. In state 2, a different 5-cell drawing shows a mismatch and
     * stays in state 2, so the user can try again.
     */
    public void onPatternEntered(String password){
        if(!isValidPattern(password)){
            getView().showPatternNotAcceptable();
            return;
        }
        if(state == 1){
            typedPassword = password;
            getView().showDrawAgain();
            state = 2;
        } else if(state == 2){
            if(matchesTypedPattern(password)){
                getView().savePattern(password);
            } else{
                getView().showPatternNotMatched();
            }
        }
    }

    private boolean matchesTypedPattern(String pass){
        // A plain string comparison, so the same cells in a different order do not match.
        return typedPassword.equals(pass);
    }

    // A pattern needs at least 4 cells
    private boolean isValidPattern(String pass){
        // The JSON is parsed only to count the cells; their contents are not checked.
        List<PatternCell> passList = new Gson().fromJson(pass,new TypeToken<List<PatternCell>>(){}.getType());
        return passList.size() >= 4;
    }


    public void savePassword(String password){
        PasswordStorage storage = new PasswordStorage(context);
        storage.setLockType(0);
        storage.setPassword(password);
    }
}
