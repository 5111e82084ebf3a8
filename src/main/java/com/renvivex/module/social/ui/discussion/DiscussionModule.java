/*
 * Holds static, process-wide settings for the discussion UI (a debug flag, an optional avatar path
 * translator and a share service), each set and read through static accessors.
 */
package com.renvivex.module.social.ui.discussion;

import com.renvivex.share.ShareService;

public class DiscussionModule {
    private static boolean debug = false;
    private static ImagePathTranslator pathTranslator = null;
    private static ShareService shareService = null;

    public static boolean isDebug() {
        return DiscussionModule.debug;
    }

    public static void setDebug(boolean debug ) {
        DiscussionModule.debug = debug;
    }

    public static String getAvatarPath(String imagePath) {
        // With no translator set, the path comes back unchanged.
        return pathTranslator !=null? pathTranslator.avatarPath(imagePath) : imagePath;
    }

    public static void setImagePathTranslator(ImagePathTranslator translator) {
        pathTranslator = translator;

    }

    /**
     * Returns null until setShareService is called.
     */
    public static ShareService getShareService() {
        return shareService;
    }

    public static void setShareService(ShareService shareService) {
        DiscussionModule.shareService = shareService;
    }
}
