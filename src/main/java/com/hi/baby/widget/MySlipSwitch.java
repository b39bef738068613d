/*
 * Draws a two-state switch from three bitmaps given at run time and flips its state on every
 * finished tap. Until setImageResource supplies the bitmaps, the view measures the default way and
 * draws nothing. One boolean holds the state: onDraw reads it, and setSwitchState or a touch
 * changes it. Only a touch notifies the listener.
 */
package com.hi.baby.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-state switch drawn from bitmaps: the on or off background, with the slip button at the right
 * when on and at the left when off. A tap flips the state and reports the new one.
 */
public class MySlipSwitch extends View {
	private Bitmap switchOnBkg;
	private Bitmap switchOffBkg;
	private Bitmap slipBtn;
	private boolean isSwitchOn = false;
	private OnSwitchListener onSwitchListener;

	public static interface OnSwitchListener {
		abstract void onSwitched(boolean isSwitchOn);
	}

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageResource(int bkgSwitchOn, int bkgSwitchOff, int btnSlip) {
		switchOnBkg = BitmapFactory.decodeResource(getResources(), bkgSwitchOn);
		switchOffBkg = BitmapFactory.decodeResource(getResources(), bkgSwitchOff);
		slipBtn = BitmapFactory.decodeResource(getResources(), btnSlip);
		requestLayout();
		invalidate();
	}

	public void setSwitchState(boolean switchState) {
		isSwitchOn = switchState;
		invalidate();
	}

	public boolean getSwitchState() {
		return isSwitchOn;
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		onSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (switchOnBkg == null || slipBtn == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// The size comes from the on background and the button only: a 100×40 background with a
		// 50×50 button measures 100×50.
		setMeasuredDimension(Math.max(switchOnBkg.getWidth(), slipBtn.getWidth()),
				Math.max(switchOnBkg.getHeight(), slipBtn.getHeight()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (switchOnBkg == null || slipBtn == null) {
			return;
		}
		canvas.drawBitmap(isSwitchOn ? switchOnBkg : switchOffBkg, 0, 0, null);
		// The button is right-aligned when on: in a 100-wide view, a 50-wide button starts at x =
		// 50.
		float left = isSwitchOn ? getWidth() - slipBtn.getWidth() : 0;
		canvas.drawBitmap(slipBtn, left, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isSwitchOn = !isSwitchOn;
			invalidate();
			if (onSwitchListener != null) {
				onSwitchListener.onSwitched(isSwitchOn);
			}
		}
		// Returning true for every action, ACTION_DOWN included, is what lets the view receive the
		// later ACTION_UP that flips the state.
		return true;
	}
}
