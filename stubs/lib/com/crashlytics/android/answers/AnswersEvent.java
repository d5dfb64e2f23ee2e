// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), an analytics service that no
// registry serves here and that is not rebuilt: the attributes an event carries, for the Log
// line that Answers writes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent {
    final Map<String, Object> attributes = new LinkedHashMap<>();
}
