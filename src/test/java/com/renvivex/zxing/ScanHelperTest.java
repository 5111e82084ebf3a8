/*
 * Runs ScanHelper in a bare activity on Robolectric's camera and feeds it generated frames. Before
 * each test a back camera at 90 degrees is registered, the activity is built, surfaceCreated is
 * sent to the preview surface's callbacks, and the opened Camera is taken from CameraManager by
 * reflection. scan then pushes one frame at a time through that camera's preview callback and runs
 * the main looper until onCaptured records a result. frame writes a ZXing-encoded QR code into the
 * luminance plane of an NV21 buffer sized to the preview.
 */
package com.renvivex.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The scanner on Robolectric's camera, which stands in for the device's: frames go in through
 * the preview callback the scanner installs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanHelperTest {

    /** A scan screen: the whole content is the scanner. */
    public static class ScanActivity extends CBSActivity implements OnCapturedListener {
        /**
         * scan stops as soon as this list is not empty.
         */
        final List<ParsedResult> results = new ArrayList<ParsedResult>();
        FrameLayout root;
        ScanHelper helper;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = new FrameLayout(this);
            setContentView(root);
            helper = new ScanHelper(this, root, this);
            helper.start();
        }

        @Override
        public void onCaptured(ParsedResult result) {
            results.add(result);
        }

        @Override
        public void onError(Exception e) {
            // Any error the helper reports fails the test at once.
            throw new AssertionError(e);
        }
    }

    private ActivityController<ScanActivity> controller;
    private ScanActivity activity;
    private Camera camera;

    @Before
    public void openScanner() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        activity = controller.get();
        // The device creates the preview surface.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) activity.root.getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes callbacks during
        // surfaceCreated does not break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The test needs the Camera that CameraManager holds in its private camera field to drive
        // the preview callback.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        camera = (Camera) field.get(activity.helper.getCameraManager());
    }

    @After
    public void closeScanner() {
        controller.pause().stop().destroy();
    }

    @Test
    public void qrCodeInPreviewReachesOnCaptured() throws Exception {
        scan(frame("car wash 42"), 500);
        assertEquals(1, activity.results.size());
        assertEquals("car wash 42", activity.results.get(0).getDisplayResult());
    }

    @Test
    public void frameWithoutCodeYieldsNothingAndScanGoesOn() throws Exception {
        // A blank frame yields no result, so the loop runs all 30 tries; the code frame that
        // follows shows that scanning went on.
        scan(frame(null), 30);
        assertTrue(activity.results.isEmpty());
        scan(frame("next frame"), 500);
        assertEquals("next frame", activity.results.get(0).getDisplayResult());
    }

    /** The camera sends the frame again and again until a result comes or the tries run out. */
    private void scan(byte[] frame, int tries) throws InterruptedException {
        // Each round hands over the frame, runs what the main looper has queued and sleeps 10 ms
        // for work off that thread, so 500 tries allow about five seconds of sleep.
        for (int i = 0; i < tries && activity.results.isEmpty(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** An NV21 preview frame of the camera's size: grey, with the text's QR code in the middle. */
    private byte[] frame(String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size Y plane followed by a half-height interleaved VU plane, so width ×
        // height × 3 / 2 bytes; 640 × 480 gives 460,800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xC0);
        if (text != null) {
            // A 200 by 200 matrix, centred, which assumes the preview is at least that large.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            int left = (size.width - code.getWidth()) / 2;
            int top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Only Y bytes are written; dark modules get low luminance, which is what
                        // the decoder reads.
                        nv21[(top + y) * size.width + left + x] = 0x10;
                    }
                }
            }
        }
        return nv21;
    }
}
