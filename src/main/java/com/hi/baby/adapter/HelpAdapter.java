/*
 * Lists help questions as numbered rows. getView inflates help_list_item against the parent
 * without attaching it and caches its two TextViews in a ViewHolder tag. It then writes the
 * question text and a one-based serial number.
 */
package com.hi.baby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hi.baby.R;

import java.util.ArrayList;

public class HelpAdapter extends BaseAdapter {

	private ArrayList<String> questionInfo;
	private Context context;
	private LayoutInflater mInflater;

	/**
	 * Starts with an empty question list, so getCount returns zero until setData supplies one.
	 */
	public HelpAdapter(Context context) {
		questionInfo = new ArrayList<String>();
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public HelpAdapter(Context context, ArrayList<String> questionInfo,
			ArrayList<String> anwserInfo) {
		this.context = context;
		this.questionInfo = questionInfo;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(ArrayList<String> questionInfo,
			ArrayList<String> anwserInfo) {
		// Only the question list is kept; getCount and getView read it on their next call.
		this.questionInfo = questionInfo;
	}

	@Override
	public int getCount() {
		return questionInfo.size();
	}

	@Override
	public Object getItem(int arg0) {
		return questionInfo.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.help_list_item,
					parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.help_item_tv);
			holder.serial = (TextView) convertView.findViewById(R.id.help_serial);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String question = (String) getItem(position);
		holder.name.setText(question);
		// The serial is position plus one, added as ints before the string join: position 0 shows
		// 1, and position 4 shows 5.
		holder.serial.setText(position+1+"");

		return convertView;
	}

	static class ViewHolder {
		public TextView name,serial;
	}

	static class ChildHolder {
		public TextView name;
	}

}
