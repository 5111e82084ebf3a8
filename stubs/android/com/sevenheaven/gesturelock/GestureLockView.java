/*
 * Stand-in for com.sevenheaven.gesturelock.GestureLockView of the 7heaven gesture-lock library,
 * which no registry serves: the base of one block of a GestureLock. A block shows whether it is
 * selected through View's selected state.
 */
package com.sevenheaven.gesturelock;

import android.content.Context;
import android.view.View;

public abstract class GestureLockView extends View {
	public GestureLockView(Context context) {
		super(context);
	}
}
