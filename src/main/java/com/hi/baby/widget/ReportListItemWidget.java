/*
 * Shows one list row as three text columns inside the textLayout inherited from
 * BaseListItemWidget, filled through setItemData.
 */
package com.hi.baby.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hi.baby.R;

public class ReportListItemWidget extends BaseListItemWidget{

	private TextView dataColumn1;
	private TextView dataColumn2;
	private TextView dataColumn3;
	
	public ReportListItemWidget(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the inflated view carries no parent layout params, and addView below
		// supplies default ones.
		View contentView = inflater.inflate(R.layout.report_item_widget, null);
		dataColumn1 = (TextView) contentView.findViewById(R.id.dataColumn1);
		dataColumn2 = (TextView) contentView.findViewById(R.id.dataColumn2);
		dataColumn3 = (TextView) contentView.findViewById(R.id.dataColumn3);
		textLayout.addView(contentView);
	}

	@Override
	public void setItemData(String[] dataArray) {

		// Only an array of exactly three entries is applied; for example, a two-entry array
		// changes nothing and the old texts stay.
		if (dataArray.length == 3) {
			dataColumn1.setText(dataArray[0]);
			dataColumn2.setText(dataArray[1]);
			dataColumn3.setText(dataArray[2]);
		}
	}

}
