/*
 * Stand-in for com.sevenheaven.gesturelock.GestureLock of the 7heaven gesture-lock library
 * (com.7heaven.widgets:gesturelock:1.3), which no registry serves. A square grid of the adapter's
 * GestureLockViews: pressing and dragging selects blocks, each reported once with its index, and
 * lines join the selected ones. Only the members the app calls.
 */
package com.sevenheaven.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class GestureLock extends ViewGroup {

	public interface GestureLockAdapter {
		int getDepth();

		int[] getCorrectGestures();

		int getUnmatchedBoundary();

		int getBlockGapSize();

		GestureLockView getGestureLockViewInstance(Context context, int position);
	}

	public interface OnGestureEventListener {
		void onBlockSelected(int position);

		void onGestureEvent(boolean matched);

		void onUnmatchedExceedBoundary();
	}

	private GestureLockAdapter adapter;
	private OnGestureEventListener listener;
	private final List<Integer> selected = new ArrayList<Integer>();
	private int unmatched = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GestureLock(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		paint.setColor(Color.rgb(45, 140, 240));
		paint.setStrokeWidth(6);
	}

	public void setAdapter(GestureLockAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		int depth = adapter.getDepth();
		for (int i = 0; i < depth * depth; i++) {
			addView(adapter.getGestureLockViewInstance(getContext(), i));
		}
		unmatched = 0;
		clear();
	}

	public void setOnGestureEventListener(OnGestureEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Unselects every block and removes the lines.
	 */
	public void clear() {
		selected.clear();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(false);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int block = blockSize();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(block, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(block, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter == null) {
			return;
		}
		int depth = adapter.getDepth();
		int block = blockSize();
		int step = depth > 1 ? (side() - block) / (depth - 1) : 0;
		int left = (getWidth() - side()) / 2;
		int top = (getHeight() - side()) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			int x = left + (i % depth) * step;
			int y = top + (i / depth) * step;
			getChildAt(i).layout(x, y, x + block, y + block);
		}
	}

	private int side() {
		return Math.min(getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * Blocks fill the side less the gaps; a gap too wide for the side is dropped.
	 */
	private int blockSize() {
		if (adapter == null || adapter.getDepth() < 1) {
			return 0;
		}
		int depth = adapter.getDepth();
		int block = (side() - adapter.getBlockGapSize() * (depth - 1)) / depth;
		return block > 0 ? block : side() / depth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clear();
			select(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			select(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			int[] correct = adapter.getCorrectGestures();
			if (correct != null && correct.length > 0 && listener != null) {
				boolean matched = correct.length == selected.size();
				for (int i = 0; matched && i < correct.length; i++) {
					matched = correct[i] == selected.get(i);
				}
				listener.onGestureEvent(matched);
				unmatched = matched ? 0 : unmatched + 1;
				if (!matched && adapter.getUnmatchedBoundary() > 0 && unmatched >= adapter.getUnmatchedBoundary()) {
					listener.onUnmatchedExceedBoundary();
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void select(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!child.isSelected() && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				child.setSelected(true);
				selected.add(i);
				if (listener != null) {
					listener.onBlockSelected(i);
				}
				invalidate();
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (int i = 1; i < selected.size(); i++) {
			View from = getChildAt(selected.get(i - 1));
			View to = getChildAt(selected.get(i));
			canvas.drawLine((from.getLeft() + from.getRight()) / 2f, (from.getTop() + from.getBottom()) / 2f,
					(to.getLeft() + to.getRight()) / 2f, (to.getTop() + to.getBottom()) / 2f, paint);
		}
	}
}
