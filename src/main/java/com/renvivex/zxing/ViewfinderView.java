/*
 * Draws the overlay on top of the camera preview and keeps redrawing itself about every 33 ms
 * while the camera manager supplies framing rects. setLoading switches between two modes. Loading
 * darkens the whole view and pulses a centred text. Scanning darkens everything outside the
 * framing rect, draws corner marks and a border, slides an oval laser line down the frame and
 * pulses a hint below it. Both animations advance by elapsed wall-clock time, not by frame count,
 * through timestamp, index and offset fields that setLoading resets. In debug mode a thumbnail
 * built from the debug frame bytes is drawn in the top-left corner.
 */
package com.renvivex.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renvivex.zxing.camera.CameraManager;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation.
 */
public final class ViewfinderView extends View {

	/**
	 * One pulse cycle of 26 alpha steps, rising from 0 to 255 and falling back.
	 */
	private static final int[] FLASH_ALPHA = {0, 32, 64, 96, 128, 160, 176, 192, 208, 224, 240, 250, 254, 255, 254, 250,
			240, 224, 208, 192, 176, 160, 128, 96, 64, 32};
	/**
	 * Long and short side in pixels of each L-shaped corner mark: 25 by 5.
	 */
	private static final int[] CORNER_SIZE = {25, 5};
	private static final int BORDER_WIDTH = 2;
	private static final int ANIMATION_FPS = 30;
	/**
	 * Seconds taken to step once through FLASH_ALPHA.
	 */
	private static final double FLASH_TIME = 1.5;
    // 扫描周期 3秒
    private static final double SCAN_TIME = 3;

	/**
	 * Holds the most recently constructed view.
	 */
	public static ViewfinderView instance = null;

	private final Paint paint;
	private final int maskColor;
	private final int cornerColor, borderColor;
	private final int laserColor;
	private final Paint textPaint;
	private CameraManager cameraManager;
	private boolean loading = false;
	/**
	 * Zero means no frame has been timed yet.
	 */
	private long lastTimestamp = 0;
	private long deltaTime = 0;
	/**
	 * Fractional position in FLASH_ALPHA, carried across frames.
	 */
	private double lastAlphaIndex = 0;
	/**
	 * Distance in pixels that the laser line has moved below its start position.
	 */
	private double lastOffset = 0;


	private ScanHelper helper;

	/**
	 * These hold the debug thumbnail source. It is drawn only in debug mode and when its width and height
	 * are both positive.
	 */
	public byte[] debugFrameData = new byte[0];
	public int debugFrameWidth = 0;
	public int debugFrameHeight = 0;

	public ViewfinderView(Context context, ScanHelper helper, AttributeSet attrs) {
		super(context, attrs);

		// Initialize these once for performance rather than calling them every time in onDraw().
		this.helper = helper;
		instance = this;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Black with alpha 0xaf (175 of 255).
		maskColor = Color.argb(0xaf, 0x00, 0x00, 0x00);
		laserColor = 0xFF00FF00;
		cornerColor = 0xFF00FF00;
		borderColor = 0xFFFFFFFF;

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFF00FF00);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }
        Rect frame = cameraManager.getFramingRect();
        Rect previewFrame = cameraManager.getFramingRectInPreview();
        if (frame == null || previewFrame == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The first timed draw only records the time. It paints nothing and schedules no redraw,
        // so another invalidate, such as the one in setLoading, is needed to start the loop.
        if (lastTimestamp == 0)
        {
            lastTimestamp = System.currentTimeMillis();
        }
        else
        {
            long timestamp = System.currentTimeMillis();
            deltaTime = timestamp - lastTimestamp;

            if (this.loading)
            {
                paint.setColor(maskColor);
                canvas.drawRect(0, 0, width, height, paint);

                // Advances by table length times elapsed time over the cycle time. With deltaTime
                // 33 ms the step is 26*33/1500 = 0.572. Past index 25 it wraps to 0 and drops the
                // fraction.
                double alphaIndex = lastAlphaIndex + FLASH_ALPHA.length * deltaTime / (FLASH_TIME * 1000);
                if (alphaIndex > FLASH_ALPHA.length - 1) {
                    alphaIndex = 0;
                }
                textPaint.setAlpha(FLASH_ALPHA[(int) alphaIndex]);
                lastAlphaIndex = alphaIndex;

                // Integer division: a 300 px high frame gives a 20 px text size.
                textPaint.setTextSize(frame.height() / 15);
                int textX = frame.left + frame.width() / 2;
                int textY = frame.top + frame.height() / 2;
                canvas.drawText("加载中...", textX, textY, textPaint);
            }
            else
            {
                // Draw the exterior (i.e. outside the framing rect) darkened
                paint.setColor(maskColor);
                // Four bands around the frame. The right and bottom bands begin one pixel past
                // frame.right and frame.bottom, so that column and row are left undarkened.
                canvas.drawRect(0, 0, width, frame.top, paint);
                canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
                canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
                canvas.drawRect(0, frame.bottom + 1, width, height, paint);

                // 上左，上右，下左，下右
                paint.setColor(cornerColor);
                // Horizontal 25 by 5 bars at each corner. The vertical bars below continue from
                // them to complete the L shapes.
                canvas.drawRect(frame.left, frame.top, frame.left + CORNER_SIZE[0],
                        frame.top + CORNER_SIZE[1], paint);
                canvas.drawRect(frame.right - CORNER_SIZE[0], frame.top, frame.right,
                        frame.top + CORNER_SIZE[1], paint);
                canvas.drawRect(frame.left, frame.bottom - CORNER_SIZE[1], frame.left
                        + CORNER_SIZE[0], frame.bottom, paint);
                canvas.drawRect(frame.right - CORNER_SIZE[0], frame.bottom - CORNER_SIZE[1],
                        frame.right, frame.bottom, paint);

                // 左上，右上，左下，右下的角
                canvas.drawRect(frame.left, frame.top + CORNER_SIZE[1], frame.left + CORNER_SIZE[1],
                        frame.top + CORNER_SIZE[0], paint);
                canvas.drawRect(frame.right - CORNER_SIZE[1], frame.top + CORNER_SIZE[1], frame.right,
                        frame.top + CORNER_SIZE[0], paint);
                canvas.drawRect(frame.left, frame.bottom - CORNER_SIZE[0], frame.left + CORNER_SIZE[1],
                        frame.bottom - CORNER_SIZE[1], paint);
                canvas.drawRect(frame.right - CORNER_SIZE[1], frame.bottom - CORNER_SIZE[0], frame.right,
                        frame.bottom - CORNER_SIZE[1], paint);

                // 画边框
                paint.setColor(borderColor);
                // 2 px border lines that run only between the corner marks.
                canvas.drawRect(frame.left + CORNER_SIZE[0], frame.top, frame.right - CORNER_SIZE[0], frame.top + BORDER_WIDTH, paint);
                canvas.drawRect(frame.left + CORNER_SIZE[0], frame.bottom - BORDER_WIDTH, frame.right - CORNER_SIZE[0], frame.bottom, paint);
                canvas.drawRect(frame.left, frame.top + CORNER_SIZE[0], frame.left + BORDER_WIDTH, frame.bottom - CORNER_SIZE[0], paint);
                canvas.drawRect(frame.right - BORDER_WIDTH, frame.top + CORNER_SIZE[0], frame.right, frame.bottom - CORNER_SIZE[0], paint);
                // 画线
                paint.setColor(laserColor);

                double alphaIndex = lastAlphaIndex + FLASH_ALPHA.length * deltaTime / (FLASH_TIME * 1000);
                if (alphaIndex > FLASH_ALPHA.length - 1) {
                    alphaIndex = 0;
                }
                paint.setAlpha(FLASH_ALPHA[(int) alphaIndex]);
                lastAlphaIndex = alphaIndex;

                int scanChange = frame.height() / 10;
                double travel = frame.height() - scanChange * 2;
                double offset = lastOffset + (deltaTime * (travel / SCAN_TIME)) / 1000;
                if (offset + 4 > travel) {
                    offset = 0.0;
                }
                lastOffset = offset;

                int offsety = (int) (frame.top + scanChange + offset);
                // Draw the moving "laser scanner" line to show decoding is active
                canvas.drawOval(new RectF(frame.left + scanChange, offsety, frame.right
                        - scanChange, offsety + 4), paint);

                textPaint.setAlpha(FLASH_ALPHA[(int) alphaIndex]);
                lastAlphaIndex = alphaIndex;

                textPaint.setTextSize(frame.height() / 15);
                int textX = frame.left + frame.width() / 2;
                // The hint sits height/15 plus 20 px below the frame's bottom edge.
                int textY = frame.bottom + frame.height() / 15;
                canvas.drawText(CaptureConfig.getFlashText(), textX, textY + 20, textPaint);
            }

            // Both dimensions must be positive. Otherwise the empty default buffer would be passed
            // to buildLuminanceSource.
            if (CaptureConfig.isDebug() && debugFrameWidth > 0 && debugFrameHeight > 0) {
                PlanarYUVLuminanceSource source = helper.getCameraManager().buildLuminanceSource(debugFrameData, debugFrameWidth, debugFrameHeight);

                if (source != null) {
                    int[] pixels = source.renderThumbnail();
                    int twidth = source.getThumbnailWidth();
                    int theight = source.getThumbnailHeight();
                    Bitmap bitmap = Bitmap.createBitmap(pixels, 0, twidth, twidth, theight, Bitmap.Config.ARGB_8888);

                    canvas.drawBitmap(bitmap, 3, 20, null);
                }
            }
            // Request another update at the animation interval.
			this.postInvalidateDelayed(1000/ANIMATION_FPS);

            // Keeps the time taken at the start of this frame, so the next deltaTime spans the
            // interval from this frame's start to the next one's.
            lastTimestamp = timestamp;
        }
	}

	/**
	 * Restarts both animations from the beginning. invalidate also restarts the redraw loop if it
	 * had stopped.
	 */
	public void setLoading(boolean loading) 
	{
		lastAlphaIndex = 0;
		lastOffset = 0;
		this.loading = loading;
		invalidate();
	}

	public void reset() {
		setLoading(false);
	}
}
