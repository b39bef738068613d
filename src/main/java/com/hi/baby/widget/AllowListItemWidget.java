/*
 * List row with a single value text, set either from the first entry of an item array or directly
 * through setValue.
 */
package com.hi.baby.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.baby.R;

public class AllowListItemWidget extends BaseListItemWidget {
	private TextView mTVValue;
	public AllowListItemWidget(Context context) {
		super(context);
	}
	
	/**
	 * Only this XML constructor inflates allow_item_widget and looks up the value view; it also
	 * hides the base row's divider line.
	 */
	public AllowListItemWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout v = (LinearLayout)inflate.inflate(R.layout.allow_item_widget, null);
		mTVValue = (TextView) v.findViewById(R.id.tv_value);
		setDataLayout(v);
		setDivideLine(false);
	}
	
	@Override
	public void setItemData(String[] data) {
		mTVValue.setText(data[0]);
	}
	
	public void setValue(String value) {
		mTVValue.setText(value);
	}
}
