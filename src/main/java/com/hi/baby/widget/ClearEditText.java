package com.hi.baby.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Number field of the setting screens. setEditable(false) locks it: it can no longer take focus,
 * so the text cannot be changed.
 */
public class ClearEditText extends EditText {

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEditable(boolean editable) {
		setFocusable(editable);
		setFocusableInTouchMode(editable);
		setCursorVisible(editable);
	}
}
