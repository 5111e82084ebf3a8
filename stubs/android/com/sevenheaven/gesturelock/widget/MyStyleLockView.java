/*
 * Stand-in for com.sevenheaven.gesturelock.widget.MyStyleLockView, the block style used with the
 * 7heaven gesture-lock library, which no registry serves: a grey ring, blue with a dot when
 * selected.
 */
package com.sevenheaven.gesturelock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sevenheaven.gesturelock.GestureLockView;

public class MyStyleLockView extends GestureLockView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyStyleLockView(Context context) {
		super(context);
		paint.setStrokeWidth(4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) - 4;
		paint.setColor(isSelected() ? Color.rgb(45, 140, 240) : Color.rgb(204, 204, 204));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(cx, cy, radius, paint);
		if (isSelected()) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, radius / 3, paint);
		}
	}
}
