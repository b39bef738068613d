package com.hi.baby.activity.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.hi.baby.R;

/**
 * Confirmation dialog on layout custom_dialog: a title, a message, and OK / cancel buttons. OK runs its
 * listener, cancel runs its listener if one was given; both then dismiss the dialog.
 */
public class CustomDialog extends Dialog {
	private int titleResId;
	private String message;
	private String okText;
	private String cancelText;
	private OnOKButtonClickListener okListener;
	private OnCancelButtonClickListener cancelListener;

	public CustomDialog(Context context, int titleResId, String message,
			OnOKButtonClickListener okListener) {
		this(context, titleResId, message, okListener, null);
	}

	public CustomDialog(Context context, int titleResId, String message,
			OnOKButtonClickListener okListener, OnCancelButtonClickListener cancelListener) {
		super(context);
		this.titleResId = titleResId;
		this.message = message;
		this.okListener = okListener;
		this.cancelListener = cancelListener;
	}

	/**
	 * Replaces the button texts. Call it before show().
	 */
	public void setButtonString(String ok, String cancel) {
		this.okText = ok;
		this.cancelText = cancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);

		((TextView) findViewById(R.id.dialog_title)).setText(titleResId);
		((TextView) findViewById(R.id.message)).setText(message);
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		if (okText != null) {
			btnOk.setText(okText);
		}
		if (cancelText != null) {
			btnCancel.setText(cancelText);
		}
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okListener.onClick();
				dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onClick();
				}
				dismiss();
			}
		});
	}

	public interface OnOKButtonClickListener {
		public void onClick();
	}

	public interface OnCancelButtonClickListener {
		public void onClick();
	}
}
