// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), an analytics service that no
// registry serves here and that is not rebuilt: a login event.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent {

    public LoginEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }
}
