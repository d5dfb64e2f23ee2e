// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), an analytics service that no
// registry serves here and that is not rebuilt: a search event.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent {

    public SearchEvent putQuery(String query) {
        attributes.put("query", query);
        return this;
    }
}
