/*
 * Base horizontal list row that inflates a shared layout holding a serial badge, a content area, a
 * delete button and a divider. Subclasses put their own views into textLayout and override
 * setItemData. A click on the delete button is forwarded, with the row itself, to the callback set
 * through setDelButtonListnter. adjustSerialBg picks the badge background from the row's position
 * and records that position for getMyIndex.
 */
package com.hi.baby.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.baby.R;

public class BaseListItemWidget extends LinearLayout implements View.OnClickListener{

	protected Context mContext;
	/**
	 * Content container that subclasses fill with their data views.
	 */
	protected LinearLayout textLayout;
	private TextView tvSerial;
	private Button btnDel;
	private ImageView serialBg;
	private View divideLine;
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_del) {
			if (mDelCallback != null) {
				// Passes the whole row, so the callback can call getMyIndex to learn which item
				// was tapped.
				mDelCallback.onDelClick(BaseListItemWidget.this);
			}
		}
	}

	public interface onClickCallback {
		void onDelClick(View v);
	}
	
	//listItem中第几号位置
	private int mMyIndex;
	public onClickCallback mDelCallback;
	protected BaseListItemWidget(Context context) {
		super(context);
		mContext = context;
		setOrientation(HORIZONTAL);
		initView();
	}

	/**
	 * 需要时，通过xml文件调用此函数构建控件。
	 * 
	 * @param context
	 * @param attrs
	 */
	public BaseListItemWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOrientation(HORIZONTAL);
		initView();
	}

	private void initView() {
		LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attached to this view directly, so the inflated children become this row's own children.
		View v = inflate.inflate(R.layout.base_item_widget, this, true);
		textLayout = (LinearLayout) v.findViewById(R.id.textLayout);
		tvSerial = (TextView) v.findViewById(R.id.serial_num);
		btnDel = (Button) v.findViewById(R.id.btn_del);
		serialBg = (ImageView) v.findViewById(R.id.serial);
		divideLine = v.findViewById(R.id.divide_line);
		btnDel.setOnClickListener(this);
	}

	public void setDataLayout(View v) {
		textLayout.addView(v);
	}

	/**
	 * 需要调用者实现
	 * 
	 * @param data
	 */
	public void setItemData(String[] data) {

	}

	public void setSerial(String serial) {
		tvSerial.setText(serial);
	}

	public View getButtonView() {
		return btnDel;
	}

	public void setSerialBg(int resourceID) {
		serialBg.setBackgroundResource(resourceID);
	}

	public void adjustSerialBg(int i, int length) {
		mMyIndex = i;
		// A lone row gets serial4; otherwise the first, middle and last rows get serial1, serial2
		// and serial3, so with length 3 the indexes 0, 1 and 2 map to serial1, serial2 and
		// serial3.
		if (length == 1) {
			serialBg.setBackgroundResource(R.drawable.serial4);
		} else if (i == 0) {
			serialBg.setBackgroundResource(R.drawable.serial1);
		} else if (i == length - 1) {
			serialBg.setBackgroundResource(R.drawable.serial3);
		} else {
			serialBg.setBackgroundResource(R.drawable.serial2);
		}
	}

	public void setDivideLine(boolean show) {
		divideLine.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 显示/隐藏删除按钮
	 * 
	 * @param show
	 */
	protected void showDelButton(boolean show) {
		btnDel.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setDelButtonListnter(onClickCallback callback) {
		mDelCallback = callback;
	}
	
	public int getMyIndex() {
		return mMyIndex;
	}
}
