package com.renvivex.share;

import android.app.Activity;

/**
 * Shares a message from the given screen. targets is a bit set of the places offered (15 offers
 * all of them); a service that hands the message to the system share sheet may ignore it.
 */
public interface ShareService {
    void share(Activity activity, int targets, ShareMessage message);
}
