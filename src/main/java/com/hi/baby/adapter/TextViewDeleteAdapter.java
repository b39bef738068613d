package com.hi.baby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hi.baby.R;

import java.util.List;

/**
 * Rows of text, each with a delete button that reports the row position to the
 * DelButtonClickListener. The list is kept as passed in; row clicks go to the ListView's own
 * listener.
 */
public class TextViewDeleteAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mList;
	private DelButtonClickListener mDelListener;

	public interface DelButtonClickListener {
		void delete(int position);
	}

	public TextViewDeleteAdapter(Context context, List<String> list) {
		this.mContext = context;
		this.mList = list;
	}

	public void setDelButtonClickListener(DelButtonClickListener listener) {
		this.mDelListener = listener;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.text_view_delete_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.item_text);
		text.setText(mList.get(position));
		convertView.findViewById(R.id.item_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelListener != null) {
					mDelListener.delete(position);
				}
			}
		});
		return convertView;
	}
}
