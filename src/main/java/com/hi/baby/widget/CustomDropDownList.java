/*
 * Text field that opens a popup list of mListContent when tapped. The popup is as wide as the
 * field, and its height allows one text line per entry plus one. Picking an entry copies its text
 * into the field, records its zero-based position, and dismisses the popup shortly afterwards
 * through a Handler. setSelectedData selects an entry by matching its text, and
 * getSelectedPosition reports the choice one-based.
 */
package com.hi.baby.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hi.baby.R;

import java.util.ArrayList;
import java.util.List;

public class CustomDropDownList extends LinearLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	List mListContent = null;
	/**
	 * Zero-based index of the chosen entry; it starts at the first entry.
	 */
	int mSelectedItem=0;
	TextView textView;
	PopupWindow window =null;
	public AdapterView.OnItemClickListener mOnclickListener;

	public CustomDropDownList(Context context, int test) {
		super(context);
		mListContent = new ArrayList();

	}

	public CustomDropDownList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflate.inflate(R.layout.edit_text_drop, this, true);
		textView = (TextView) v.findViewById(R.id.tvDrop);
		v.setOnClickListener(this);
	}

	public void setData(List data) {
		mListContent = data;
	}

	public String getText() {
		return textView.getText().toString();
	}
	
	public void setText(String text) {
		textView.setText(text);
	}

	public void setSelectedData(String selection) {
		textView.setText(selection);
		// Scans all entries with equals. If the text appears twice the last match wins, and if
		// nothing matches the previous index is kept.
		for (int i = 0; i < mListContent.size(); i++) {
			if (mListContent.get(i).equals(selection)) {
				mSelectedItem = i;
			}
		}
	}

	public int getSelectedPosition() {
		// One-based: after the third entry is picked, mSelectedItem is 2 and this returns 3.
		return mSelectedItem + 1;
	}

	@Override
	public void onClick(View v) {
		// A new popup is built on every tap, so data given to setData since the last tap is shown.
		PopupWindow dropDown = makePopupWindow(v.getContext(), v);
		dropDown.showAsDropDown(v, 0, 0);
	}

	public void setOnItemSelectListener(AdapterView.OnItemClickListener listener) {
		this.mOnclickListener = listener;

	}

	private PopupWindow makePopupWindow(Context context, View v) {
		window = new PopupWindow(this);
		ListView listView = new ListView(context);
		listView.setSelector(context.getResources().getDrawable(R.drawable.setting_title_bg));
		final ArrayAdapter adapter = new ArrayAdapter(context, R.layout.popup_list_item, mListContent);
		listView.setAdapter(adapter);
		listView.setDividerHeight(1);
		// Picks in the list go to dropDownItemClickListener, not to this class's onItemClick.
		listView.setOnItemClickListener(this.dropDownItemClickListener);
		window.setContentView(listView);
		window.setWidth(v.getWidth());
		// One text height per entry plus one spare; a 40-pixel field with 3 entries gives 160
		// pixels.
		window.setHeight(textView.getHeight()*(mListContent.size()+1));
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.edit_bg));
		window.setFocusable(true);
		window.setTouchable(true);
		// The popup is focusable, outside touches are allowed and a background is set, so a tap
		// outside closes it without making a selection.
		window.setOutsideTouchable(true);
		return window;
	}

	AdapterView.OnItemClickListener dropDownItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, final int position, long id) {
			String strContent = ((TextView) view).getText().toString();
			textView.setText(strContent);
			mSelectedItem = position;
			// close the popup shortly after the selection is shown
			new Handler() {
				public void dispatchMessage(Message msg) {
					if (window != null)
						window.dismiss();
				};
			}.sendEmptyMessageDelayed(1, 30);

		}

	};

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		String strContent = ((TextView) view).getText().toString();
		textView.setText(strContent);
		mSelectedItem = position;
		// Same 30 ms delayed dismissal as the list's listener, acting on the popup from the latest
		// makePopupWindow call.
		new Handler() {
			public void dispatchMessage(Message msg) {
				if (window != null)
					window.dismiss();
			};
		}.sendEmptyMessageDelayed(1, 30);

	}


}
