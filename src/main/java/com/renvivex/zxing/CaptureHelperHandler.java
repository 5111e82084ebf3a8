package com.renvivex.zxing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvivex.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Drives one scan on the main thread: it starts the preview, hands one preview frame at a time to
 * its decode thread, asks for the next frame when a frame holds no code, and passes a decoded
 * result to the ScanHelper. After a result it waits for a Messages.RESTART_PREVIEW.
 */
final class CaptureHelperHandler extends Handler {

	private final ScanHelper helper;
	private final DecodeThread decodeThread;
	private final CameraManager cameraManager;
	private State state;

	private enum State {
		PREVIEW,
		SUCCESS,
		DONE
	}

	/**
	 * Null or empty decodeFormats mean the formats CaptureConfig enables.
	 */
	CaptureHelperHandler(ScanHelper helper, Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
		this.helper = helper;
		decodeThread = new DecodeThread(helper, decodeFormats, baseHints, characterSet);
		decodeThread.start();
		state = State.SUCCESS;

		// Start ourselves capturing previews and decoding.
		this.cameraManager = cameraManager;
		cameraManager.startPreview();
		restartPreviewAndDecode();
		// The viewfinder has a framing rect only now that the camera is open. Its first draw only
		// records the time, so a second one starts the laser animation.
		ViewfinderView.instance.postInvalidate();
		ViewfinderView.instance.postInvalidateDelayed(100);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case Messages.RESTART_PREVIEW:
				restartPreviewAndDecode();
				break;
			case Messages.DECODE_SUCCEEDED:
				state = State.SUCCESS;
				helper.handleDecode((Result) message.obj);
				break;
			case Messages.DECODE_FAILED:
				// We're decoding as fast as possible, so when one decode fails, start another.
				state = State.PREVIEW;
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), Messages.DECODE);
				break;
		}
	}

	void quitSynchronously() {
		state = State.DONE;
		cameraManager.stopPreview();
		Message.obtain(decodeThread.getHandler(), Messages.QUIT).sendToTarget();
		try {
			// Wait at most half a second; should be enough time, and onPause() will timeout quickly
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(Messages.DECODE_SUCCEEDED);
		removeMessages(Messages.DECODE_FAILED);
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), Messages.DECODE);
		}
	}

	/**
	 * A looper thread whose handler decodes the frames the camera hands over.
	 */
	private static final class DecodeThread extends Thread {

		private final ScanHelper helper;
		private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(ScanHelper helper, Collection<BarcodeFormat> decodeFormats,
				Map<DecodeHintType, ?> baseHints, String characterSet) {
			this.helper = helper;
			if (baseHints != null) {
				hints.putAll(baseHints);
			}
			if (decodeFormats == null || decodeFormats.isEmpty()) {
				decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
				if (CaptureConfig.isDecode1D()) {
					decodeFormats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
							BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39,
							BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
				}
				if (CaptureConfig.isDecodeQR()) {
					decodeFormats.add(BarcodeFormat.QR_CODE);
				}
				if (CaptureConfig.isDecodeDataMatrix()) {
					decodeFormats.add(BarcodeFormat.DATA_MATRIX);
				}
			}
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			if (characterSet != null) {
				hints.put(DecodeHintType.CHARACTER_SET, characterSet);
			}
		}

		Handler getHandler() {
			try {
				handlerInitLatch.await();
			} catch (InterruptedException ie) {
				// continue?
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			handler = new DecodeHandler(helper, hints);
			handlerInitLatch.countDown();
			Looper.loop();
		}
	}

	private static final class DecodeHandler extends Handler {

		private final ScanHelper helper;
		private final MultiFormatReader multiFormatReader;
		private boolean running = true;

		DecodeHandler(ScanHelper helper, Map<DecodeHintType, Object> hints) {
			multiFormatReader = new MultiFormatReader();
			multiFormatReader.setHints(hints);
			this.helper = helper;
		}

		@Override
		public void handleMessage(Message message) {
			if (!running) {
				return;
			}
			switch (message.what) {
				case Messages.DECODE:
					decode((byte[]) message.obj, message.arg1, message.arg2);
					break;
				case Messages.QUIT:
					running = false;
					Looper.myLooper().quit();
					break;
			}
		}

		/**
		 * Decode the data within the viewfinder rectangle and report the outcome to the scan's
		 * handler.
		 */
		private void decode(byte[] data, int width, int height) {
			if (CaptureConfig.isDebug()) {
				// The viewfinder draws this frame as its debug thumbnail.
				ViewfinderView.instance.debugFrameData = data;
				ViewfinderView.instance.debugFrameWidth = width;
				ViewfinderView.instance.debugFrameHeight = height;
			}
			Result rawResult = null;
			PlanarYUVLuminanceSource source = helper.getCameraManager().buildLuminanceSource(data, width, height);
			if (source != null) {
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				try {
					rawResult = multiFormatReader.decodeWithState(bitmap);
				} catch (ReaderException re) {
					// continue
				} finally {
					multiFormatReader.reset();
				}
			}

			Handler handler = helper.getHandler();
			if (handler != null) {
				if (rawResult != null) {
					Message.obtain(handler, Messages.DECODE_SUCCEEDED, rawResult).sendToTarget();
				} else {
					Message.obtain(handler, Messages.DECODE_FAILED).sendToTarget();
				}
			}
		}
	}
}
