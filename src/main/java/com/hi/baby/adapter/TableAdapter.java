/*
 * Renders a table's rows as horizontal LinearLayouts built in code, with one child view per
 * column. Each child's kind comes from the row's data type: text, delete button or numeric edit
 * field. Row 0 is drawn as the title row. Edits flow back into the model through a focus listener
 * that copies a field's text into the Column tagged on it. A confirmed delete sends selected
 * column texts and the row position to the callback set by setCallback.
 */
package com.hi.baby.adapter;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.baby.R;
import com.hi.baby.activity.setting.CustomDialog;
import com.hi.baby.model.Column;
import com.hi.baby.model.Row;
import com.hi.baby.model.TableData;

public class TableAdapter extends BaseAdapter {

	private Context mContext;
	private TableData mTableData;
	private CustomDialog dialog = null;
	private SendHttpCallback mCallback;

	public TableAdapter(Context context, TableData tableData) {
		mContext = context;
		mTableData = tableData;
	}

	@Override
	public int getCount() {
		return mTableData.getRowCount();
	}

	@Override
	public Row getItem(int index) {
		return mTableData.getRowItem(index);
	}

	@Override
	public long getItemId(int itemIndex) {
		return mTableData.getItemId(itemIndex);
	}

	/**
	 * Shared by every edit field. On both gaining and losing focus it writes the field's current
	 * text into the Column stored in the view's tag, which getView sets on every child.
	 */
	private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Column column = (Column) v.getTag();
			column.setContent(((TextView) v).getText().toString());
		}
	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Context context = mContext;
		LinearLayout itemView = null;

		if (convertView != null && convertView instanceof LinearLayout) {
			itemView = (LinearLayout) convertView;
		} else {
			itemView = new LinearLayout(context);
		}

		// A recycled row still holds the previous row's children, so they are cleared before this
		// row's columns are added.
		itemView.removeAllViews();

		boolean bTitle = (position == 0);
		final int columnCount = mTableData.getColumnCount(position);
		final Row data = getItem(position);
		for (int i = 0; i < columnCount; i++) {
			Row.DataType dataType = data.getDataType(i);
			Column column = data.getColumn(i);
			String viewContent = data.getViewContent(i);
			float columnWeight = data.getViewWeight(i);
			View view = new View(context);
			// Width 0 with a weight splits the row's width by column weights: weights 1, 2 and 1
			// give a quarter, a half and a quarter. Height is a fixed 110 pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, 110, columnWeight);

			params.gravity = Gravity.CENTER_HORIZONTAL;			

			switch (dataType) {
			case TEXT_VIEW:
				view = new TextView(context);
				((TextView) view).setText(viewContent);
				((TextView) view).setGravity(Gravity.CENTER);

				if (bTitle) {
					view.setBackgroundResource(R.drawable.title_item_bg);
					((TextView) view).getPaint().setFakeBoldText(true);
				} else {
						// In data rows the first column gets its own background, separate from the
						// other cells.
						if(i == 0)
							view.setBackgroundResource(R.drawable.item_num);							
						else 
							view.setBackgroundResource(R.drawable.item_bg);
					
				}

				((TextView) view).setTextSize(18);
				break;

			case BUTTON:
				view = new Button(context);
				((Button) view).setText(viewContent);
				((Button) view).setGravity(Gravity.CENTER);
				view.setBackgroundResource(0);
				view.setBackgroundResource(R.drawable.del4);
				view.setLayoutParams(new ViewGroup.LayoutParams(10,5));
			
				view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}

								dialog = new CustomDialog(
										context,
										R.string.app_name,
										mContext.getString(R.string.del_check),
										new CustomDialog.OnOKButtonClickListener() {
											@Override
											public void onClick() {
												String strContent = "";
												// The first and last columns are left out: with four
												// columns only columns 1 and 2 are joined, giving
												// for example 3;5;.
												for (int i = 1; i < columnCount - 1; i++) {
													strContent += data
															.getViewContent(i) + ";";
												}
												mCallback.sendDelHttpContent(strContent, position);
												dialog.dismiss();
											}
										});
								dialog.show();
							}
						});
				break;
			case EDIT_TEXT:
				view = new EditText(context);
				((EditText) view).setText(viewContent);
				((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER);
				((EditText) view).setGravity(Gravity.LEFT);

				view.setOnFocusChangeListener(mFocusChangeListener);
				view.setBackgroundResource(0);
				view.setBackgroundResource(R.drawable.edit);
				break;
			default:
				break;
			}

			// Every child is tagged with its Column so the focus listener can find the model cell
			// to update.
			view.setTag(column);
			itemView.addView(view, params);
		}
		// The row must carry AbsListView layout params to sit inside the list; it fills the list's
		// width and wraps its height.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		itemView.setLayoutParams(lp);

		return itemView;
	}
	
	public interface SendHttpCallback{
		void sendDelHttpContent(String str, int pos);	
	}
	
	public void setCallback(SendHttpCallback callback){
		mCallback = callback;
		
	}
}
