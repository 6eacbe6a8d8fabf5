// Stands in for Firebase's FirebaseApp (firebase-common, not served in the support-library line).
// The app carries no Firebase options, so, as the real call does then, nothing is set up.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return null;
    }
}
