/*
 * List row that shows two text columns, inflated from its own layout and added into the inherited
 * text area of the base row.
 */
package com.hi.baby.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.baby.R;

public class AlarmListItemWidget extends BaseListItemWidget {
	private TextView dataColumn1;
	private TextView dataColumn2;
	public AlarmListItemWidget(Context context) {
		super(context);
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout v = (LinearLayout)inflate.inflate(R.layout.alarm_item_widget, null);
		dataColumn1 = (TextView) v.findViewById(R.id.dataColumn1);
		dataColumn2 = (TextView) v.findViewById(R.id.dataColumn2);
		// Full width and content height inside the inherited textLayout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textLayout.addView(v, params);		
	}
	
	@Override
	public void setItemData(String[] data) {
		// Expects at least two entries: data[0] goes to the first column and data[1] to the
		// second.
		dataColumn1.setText(data[0]);
		dataColumn2.setText(data[1]);
	}
}
