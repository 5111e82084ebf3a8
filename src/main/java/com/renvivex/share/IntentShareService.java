package com.renvivex.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a link through Android's share sheet. The sheet lists the apps that can take it, so
 * targets is not needed.
 */
public class IntentShareService implements ShareService {

    @Override
    public void share(Activity activity, int targets, ShareMessage message) {
        if (message instanceof LinkShareMessage) {
            LinkShareMessage link = (LinkShareMessage) message;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, link.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, link.getTitle() + " " + link.getUrl());
            activity.startActivity(Intent.createChooser(intent, "分享到"));
        }
    }
}
