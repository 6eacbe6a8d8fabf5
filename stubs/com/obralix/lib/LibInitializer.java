// Stands in for the maker's library set-up (com.obralix.lib.LibInitializer). The replacements in
// com.obralix.lib need no set-up.
package com.obralix.lib;

import android.app.Activity;

public class LibInitializer {

    public static void init(Activity activity) {
    }
}
