/*
 * Encodes a string as a QR code with ZXing and shows it as a black-on-white bitmap in an
 * ImageView. The text is encoded as UTF-8 with a quiet zone of one module. If encoding fails, the
 * error is logged and the view keeps whatever image it had.
 */
package com.renvivex.zxing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renvivex.log.L;

import java.util.Hashtable;

/**
 * Draws QR codes into image views.
 */
public class QRCodeHelper {
	private static final String TAG = QRCodeHelper.class.getName();
	/**
	 * Side of the bitmap in pixels. Fixed, because the view may not be measured yet; the view
	 * scales it.
	 */
	private static final int SIZE = 400;

	public static void fillQRCode(String content, ImageView imageView) {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			// The writer is asked for a SIZE by SIZE matrix; the width and height used below are
			// read back from the matrix itself.
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixels are stored row by row. For example, the module at x=3, y=2 in a
					// 400-wide matrix lands at index 2*400+3 = 803, which is the layout setPixels
					// expects with a stride equal to the width.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			imageView.setImageBitmap(bitmap);
		} catch (WriterException e) {
			// The exception is logged under an empty message, and the method returns normally.
			L.e(TAG, "", e);
		}
	}
}
