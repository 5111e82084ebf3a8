package com.renvivex.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.renvivex.zxing.CaptureConfig;
import com.renvivex.zxing.ScanHelper;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Wraps the back camera for one scan session: it shows the preview on the scan surface, keeps the
 * framing rectangle in screen and in preview coordinates, and hands single preview frames to the
 * decoder.
 */
public final class CameraManager {

	private static final int MIN_FRAME_WIDTH = 240;
	private static final int MIN_FRAME_HEIGHT = 240;
	private static final int MAX_FRAME_WIDTH = 1200; // = 5/8 * 1920
	private static final int MAX_FRAME_HEIGHT = 675; // = 5/8 * 1080
	private static final int MIN_PREVIEW_PIXELS = 480 * 320;
	private static final double MAX_ASPECT_DISTORTION = 0.15;

	private final ScanHelper helper;
	private Camera camera;
	private Point screenResolution;
	private Point cameraResolution;
	private Rect framingRect;
	private Rect framingRectInPreview;
	private boolean previewing;
	private Handler previewHandler;
	private int previewMessage;

	/**
	 * Each frame goes once to the handler of the last requestPreviewFrame(); frames that come
	 * while no request is pending are dropped.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler thePreviewHandler = previewHandler;
			if (cameraResolution != null && thePreviewHandler != null) {
				thePreviewHandler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	public CameraManager(ScanHelper helper) {
		this.helper = helper;
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	/**
	 * Opens the first back-facing camera and shows its preview, upright, on the holder's surface.
	 * The torch is lit when the front light mode is ON.
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		int numCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		int index = 0;
		while (index < numCameras) {
			Camera.getCameraInfo(index, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				break;
			}
			index++;
		}
		if (index == numCameras) {
			throw new IOException("No back-facing camera");
		}
		Camera theCamera = Camera.open(index);
		if (theCamera == null) {
			throw new IOException("Camera.open() failed to return object from driver");
		}
		try {
			theCamera.setPreviewDisplay(holder);

			Display display = ((WindowManager) helper.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			screenResolution = new Point();
			display.getSize(screenResolution);
			theCamera.setDisplayOrientation((info.orientation - 90 * display.getRotation() + 360) % 360);

			Camera.Parameters parameters = theCamera.getParameters();
			Camera.Size size = findPreviewSize(parameters, screenResolution);
			parameters.setPreviewSize(size.width, size.height);
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (CaptureConfig.isAutoFocus() && focusModes != null
					&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			theCamera.setParameters(parameters);
			cameraResolution = new Point(size.width, size.height);
		} catch (IOException | RuntimeException e) {
			theCamera.release();
			throw e;
		}
		camera = theCamera;
		setTorch(CaptureConfig.getFrontLightMode() == FrontLightMode.ON);
	}

	/**
	 * The largest preview size with about the screen's aspect ratio; failing that, the camera's
	 * current size.
	 */
	private static Camera.Size findPreviewSize(Camera.Parameters parameters, Point screen) {
		double screenRatio = (double) Math.max(screen.x, screen.y) / Math.min(screen.x, screen.y);
		Camera.Size best = null;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				int pixels = size.width * size.height;
				double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
				if (pixels >= MIN_PREVIEW_PIXELS && Math.abs(ratio - screenRatio) <= MAX_ASPECT_DISTORTION
						&& (best == null || pixels > best.width * best.height)) {
					best = size;
				}
			}
		}
		return best != null ? best : parameters.getPreviewSize();
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
			framingRectInPreview = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewHandler = null;
			previewing = false;
		}
	}

	/**
	 * Sends the next preview frame to the handler as a message with the given what, the frame's
	 * width and height as arg1 and arg2, and its NV21 bytes as obj.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * Does nothing while the camera is closed or when it has no torch.
	 */
	public synchronized void setTorch(boolean newSetting) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			String flashMode = newSetting ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
			List<String> flashModes = parameters.getSupportedFlashModes();
			if (flashModes != null && flashModes.contains(flashMode) && !flashMode.equals(parameters.getFlashMode())) {
				parameters.setFlashMode(flashMode);
				camera.setParameters(parameters);
			}
		}
	}

	/**
	 * The area of the screen the user should hold the code in: the manual rectangle if one is set,
	 * otherwise a centred rectangle of 5/8 of the screen within fixed bounds. It is null until the
	 * camera is open.
	 */
	public synchronized Rect getFramingRect() {
		if (framingRect == null) {
			if (camera == null) {
				return null;
			}
			int width = findDesiredDimensionInRange(screenResolution.x, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
			int height = findDesiredDimensionInRange(screenResolution.y, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);
			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset = (screenResolution.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
		}
		return framingRect;
	}

	private static int findDesiredDimensionInRange(int resolution, int hardMin, int hardMax) {
		int dim = 5 * resolution / 8; // Target 5/8 of each dimension
		if (dim < hardMin) {
			return hardMin;
		}
		if (dim > hardMax) {
			return hardMax;
		}
		return dim;
	}

	/**
	 * The framing rectangle in preview frame coordinates. When the screen is upright and the
	 * preview lies across it (shown turned a quarter clockwise), screen y runs along preview x and
	 * screen x runs back along preview y.
	 */
	public synchronized Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Rect frame = getFramingRect();
			if (frame == null || cameraResolution == null || screenResolution == null) {
				return null;
			}
			int cx = cameraResolution.x, cy = cameraResolution.y, sx = screenResolution.x, sy = screenResolution.y;
			if ((cx > cy) != (sx > sy)) {
				framingRectInPreview = new Rect(frame.top * cx / sy, (sx - frame.right) * cy / sx,
						frame.bottom * cx / sy, (sx - frame.left) * cy / sx);
			} else {
				framingRectInPreview = new Rect(frame.left * cx / sx, frame.top * cy / sy,
						frame.right * cx / sx, frame.bottom * cy / sy);
			}
		}
		return framingRectInPreview;
	}

	/**
	 * Sets the framing rectangle in screen coordinates, in place of the computed one.
	 */
	public synchronized void setManualFramingRect(Rect rect) {
		framingRect = new Rect(rect);
		framingRectInPreview = null;
	}

	/**
	 * The framing area of a preview frame, as the decoder reads it; null until the camera is open.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (rect == null) {
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}
}
