// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), an analytics service that no
// registry serves here and that is not rebuilt: each log call only writes one Log line
// naming the event and its attributes; nothing is recorded or sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    /**
     * Needs no setup here, unlike Answers, which requires Fabric to be initialized first.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.d(TAG, "contentView " + event.attributes);
    }

    public void logLogin(LoginEvent event) {
        Log.d(TAG, "login " + event.attributes);
    }

    public void logSignUp(SignUpEvent event) {
        Log.d(TAG, "signUp " + event.attributes);
    }

    public void logSearch(SearchEvent event) {
        Log.d(TAG, "search " + event.attributes);
    }
}
