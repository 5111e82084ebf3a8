package com.renvivex.module.social.ui.discussion;

/**
 * Turns a stored image key into a loadable path. The app registers one through
 * DiscussionModule.setImagePathTranslator.
 */
public interface ImagePathTranslator {
    String avatarPath(String imagePath);
}
