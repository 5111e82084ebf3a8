package com.renvivex.utils.ui.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry point for loading images with Glide.
 */
public class CBSGlide {

	public static RequestManager with(Context context) {
		return Glide.with(context);
	}
}
