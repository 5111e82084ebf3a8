/*
 * Stand-in for com.umeng.fb.FeedbackAgent (Umeng's feedback SDK), which no registry serves. Only
 * what the app calls: the constructor and startFeedbackActivity, which opens FeedbackActivity.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
    private Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void startFeedbackActivity() {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }
}
