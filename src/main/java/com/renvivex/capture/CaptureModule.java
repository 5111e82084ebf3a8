package com.renvivex.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.log.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image, crops its middle to the size asked for and writes it to a file.
 * The handler gets RESULT_OK with the file:// Uri as the data, or RESULT_CANCELED.
 */
public class CaptureModule {
	private static final String TAG = CaptureModule.class.getName();
	/**
	 * Request code of the picker, apart from the user module's codes.
	 */
	public static final int CaptureRequest = 0xfff0;

	public static void capture(final CBSActivity activity, final int width, final int height, final CBSActivityResultHandler handler) {
		activity.addActivityResultHandler(new CBSActivityResultHandler() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode != CaptureRequest) {
					return;
				}
				activity.removeActivityResultHandler(this);
				if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
					handler.onActivityResult(requestCode, Activity.RESULT_CANCELED, data);
					return;
				}
				try {
					File file = crop(activity, data.getData(), width, height);
					handler.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
				} catch (IOException e) {
					L.e(TAG, "", e);
					handler.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
				}
			}
		});
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, CaptureRequest);
	}

	/**
	 * Scales the image to cover width x height, keeping its aspect, and cuts out the middle.
	 */
	private static File crop(Context context, Uri uri, int width, int height) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		Bitmap source;
		try {
			source = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (source == null) {
			throw new IOException("not an image: " + uri);
		}
		float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(width, Math.round(source.getWidth() * scale)),
				Math.max(height, Math.round(source.getHeight() * scale)), true);
		Bitmap cropped = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
		File file = new File(context.getCacheDir(), "capture_" + System.currentTimeMillis() + ".png");
		OutputStream out = new FileOutputStream(file);
		try {
			cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
