/*
 * Shows one list row as two text columns inside the inherited textLayout, filled through
 * setItemData with a two-entry array.
 */
package com.hi.baby.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.baby.R;

public class RestListItemWidget extends BaseListItemWidget{
	
	private TextView dataColumn1;
	private TextView dataColumn2;
	
	public RestListItemWidget(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast requires the root of rest_item_widget to be a LinearLayout, and the null root
		// drops its XML layout params.
		LinearLayout  contentView = (LinearLayout)inflater.inflate(R.layout.rest_item_widget, null);
		dataColumn1 = (TextView) contentView.findViewById(R.id.dataColumn1);
		dataColumn2 = (TextView) contentView.findViewById(R.id.dataColumn2);
		// Supplies the params that inflating without a root dropped: full parent width and content
		// height.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		textLayout.addView(contentView,params);
	}
	
	@Override
	public void setItemData(String[] dataArray) {

		// Any array length other than two is ignored, leaving the previous column texts in place.
		if (dataArray.length == 2) {
			dataColumn1.setText(dataArray[0]);
			dataColumn2.setText(dataArray[1]);
		}
	}
}
