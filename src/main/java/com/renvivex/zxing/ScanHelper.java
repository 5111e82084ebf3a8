/*
 * Builds a camera preview with a viewfinder overlay inside a caller-supplied view group and ties
 * camera startup and teardown to the host activity's resume, pause and destroy callbacks. The
 * constructors register those callbacks. start() has to run before the first resume, because the
 * resume handler uses the surface view, viewfinder, beep, light and inactivity objects that
 * start() creates. On each resume a new CameraManager is made and the camera opens either at once,
 * if the surface already exists, or later from the surface callback; pause closes it again.
 * Decoded results arrive in handleDecode, which beeps, parses the result, puts the viewfinder into
 * its loading state and passes the result to the listener.
 */
package com.renvivex.zxing;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSKeyEventHandler;
import com.renvivex.application.activity.CBSLifeCyclerHandler;
import com.renvivex.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.io.IOException;
import java.util.Collection;

/**
 * Adds a camera preview with a viewfinder to the given parent view, drives the scanning through the
 * activity's lifecycle callbacks and reports the parsed result to the listener.
 */
public final class ScanHelper
{
	private static final String TAG = ScanHelper.class.getSimpleName();

	private CBSActivity activity;
    // 声明当前视图控件
    private ViewGroup parentView;
	private CaptureHelperHandler handler;
	private CameraManager cameraManager;
	private ViewfinderView viewfinderView;
	/**
	 * True while the preview surface exists: set in surfaceCreated and cleared in
	 * surfaceDestroyed. It decides whether resume opens the camera directly or waits for the
	 * callback.
	 */
	private boolean hasSurface;
	/**
	 * This field and characterSet are only ever assigned null in this class, so the decode handler
	 * always receives null for both.
	 */
	private Collection<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;

	private AmbientLightManager ambientLightManager;
	// SurfaceView作为相机预览的载体
	private SurfaceView surfaceView;

	private OnCapturedListener listener;

	/**
	 * The handler fields used here are already set, because instance field initializers run before
	 * the constructor body.
	 */
	public ScanHelper(CBSActivity activity, ViewGroup parentView, OnCapturedListener listener) 
	{
        this.activity = activity;
        this.parentView = parentView;
        this.listener = listener;
		// 注册生命周期和按键事件处理器
		this.activity.addResumeHandler(onResumeHandler);
		this.activity.addPauseHandler(onPauseHandler);
		this.activity.addDestroyHandler(onDestroyHandler);
		this.activity.addKeyDownHandler(keyHandler);
	}

    /**
     * customRect is assigned after its field initializer has run, so the value sticks. Every
     * resume applies it to the new CameraManager as the manual framing rect.
     */
    public ScanHelper(CBSActivity activity, ViewGroup parentView, OnCapturedListener listener, Rect customRect)
    {
        this.activity = activity;
        this.parentView = parentView;
        this.listener = listener;
        this.customRect = customRect;
        // 注册生命周期和按键事件处理器
        this.activity.addResumeHandler(onResumeHandler);
        this.activity.addPauseHandler(onPauseHandler);
        this.activity.addDestroyHandler(onDestroyHandler);
        this.activity.addKeyDownHandler(keyHandler);
    }

    /**
     * Null until the camera opens successfully, and null again after pause.
     */
    Handler getHandler() {
		return handler;
	}

	CameraManager getCameraManager() {
		return cameraManager;
	}

	public CBSActivity getActivity()
    {
        return activity;
    }

	/**
	 * Must run before the activity resumes. The surface view is added before the viewfinder so the
	 * overlay is drawn on top of the preview.
	 */
	public void start()
	{
        // 此行代码保证屏幕不会因超时而熄屏
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL);
        bottomParams.setMargins(0, 0, 0, 10);
        FrameLayout previewFrame = new FrameLayout(activity);
        parentView.addView(previewFrame, parentParams);
        // 获取SurfaceView展示控件用于展示相机画面
        surfaceView = new SurfaceView(activity);
        previewFrame.addView(surfaceView, matchParentParams);
        // 获取视窗控件
        viewfinderView = new ViewfinderView(activity, this, null);
        previewFrame.addView(viewfinderView, matchParentParams);
        // 初始化一个判断当前基础界面是否已经设置完毕的标志
        hasSurface = false;
        // 初始化相关服务
        inactivityTimer = new InactivityTimer(activity);
        beepManager = new BeepManager(activity);
        ambientLightManager = new AmbientLightManager(activity);
	}

	/**
	 * The viewfinder stays in its loading state until restartPreviewAfterDelay or the next resume
	 * resets it.
	 */
	void handleDecode(Result rawResult) {
		inactivityTimer.onActivity();
		beepManager.playBeepSoundAndVibrate();

		ParsedResult parsedResult = ResultParser.parseResult(rawResult);
		viewfinderView.setLoading(true);

		listener.onCaptured(parsedResult);
	}

	/**
	 * Opens the camera on the given surface. If the camera is already open, it returns early,
	 * which covers a surfaceCreated that arrives after resume has opened it. A decode handler is
	 * built only when none exists. Failures go to the listener instead of propagating, and the
	 * handler then stays null, so key handling and restarts do nothing.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			if (handler == null) {
				handler = new CaptureHelperHandler(this, decodeFormats, null/*decodeHints*/, characterSet, cameraManager);
			}
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			listener.onError(ioe);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			listener.onError(e);
		}
	}

	/**
	 * Does nothing unless scanning was set up. Otherwise it switches the viewfinder back to the
	 * scanning animation and posts RESTART_PREVIEW after delayMS milliseconds.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			viewfinderView.reset();
			handler.sendEmptyMessageDelayed(Messages.RESTART_PREVIEW, delayMS);
		}
	}

	// 设置自定义一个扫码Rect
    private Rect customRect = null;
	class SurfaceHolderCallback implements SurfaceHolder.Callback
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // Only logged; the initCamera call below then throws IllegalStateException for the
            // null holder.
            if(holder == null) {
                Log.e(ScanHelper.TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
            }
            // 当界面没有初始化时
            if(!hasSurface)
            {
                // 设置界面已初始化标志为 true
                hasSurface = true;
                // 初始化相机设置
                initCamera(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the flag makes the next resume install this callback and wait for a new
            // surface.
            hasSurface = false;
        }
    }

	private SurfaceHolderCallback surfaceHolderCallback = new SurfaceHolderCallback();

	// 在onResume中处理界面恢复的处理器
	private CBSLifeCyclerHandler onResumeHandler = new CBSLifeCyclerHandler() {
		@Override
		public void handler() {
			// A fresh manager on every resume, since pause closed the previous driver.
			cameraManager = new CameraManager(ScanHelper.this);
            if (customRect != null) {
                cameraManager.setManualFramingRect(customRect);
            }
			viewfinderView.setCameraManager(cameraManager);
			viewfinderView.reset();

			// Cleared so that initCamera builds a new decode handler for this session.
			handler = null;

			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			if (hasSurface) {
				// The activity was paused but not stopped, so the surface still exists. Therefore
				// surfaceCreated() won't be called, so init the camera here.
				initCamera(surfaceHolder);
			} else {
				// Install the callback and wait for surfaceCreated() to init the camera.
				surfaceHolder.addCallback(surfaceHolderCallback);
			}

			beepManager.updatePrefs();
			// Light sensing is bound to the manager created on this resume.
			ambientLightManager.start(cameraManager);

			inactivityTimer.onResume();
			decodeFormats = null;
			characterSet = null;
		}
	};

	// 在 onPause中处理界面暂停时的处理器
	private CBSLifeCyclerHandler onPauseHandler = new CBSLifeCyclerHandler() {
		@Override
		public void handler() {
			// The decode handler is quit and dropped before the camera driver is closed.
			if (handler != null) {
				handler.quitSynchronously();
				handler = null;
			}
			inactivityTimer.onPause();
			ambientLightManager.stop();
			cameraManager.closeDriver();
			// Without a surface, the callback was installed by resume and is removed here. With a
			// surface, it stays installed so surfaceDestroyed can still clear hasSurface.
			if (!hasSurface) {
				SurfaceHolder surfaceHolder = surfaceView.getHolder();
				surfaceHolder.removeCallback(surfaceHolderCallback);
			}
		}
	};

	// 在onDestroy中处理界面销毁之前的操作
	private CBSLifeCyclerHandler onDestroyHandler = new CBSLifeCyclerHandler() {
		@Override
		public void handler() {
			inactivityTimer.shutdown();
		}
	};

	// 关于按键控制的处理器
	private CBSKeyEventHandler keyHandler = new CBSKeyEventHandler() {
		@Override
		public boolean keyEvent(int keyCode, KeyEvent event) {
			// Camera and focus keys are consumed only while a decode handler exists; every other
			// case reports the key as not handled.
			if (handler != null)
			{
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_CAMERA:
					case KeyEvent.KEYCODE_FOCUS:
						return true;
				}
			}
			return false;
		}
	};
}
