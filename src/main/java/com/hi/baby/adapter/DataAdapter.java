/*
 * Binds a list of string maps to rows of a layout chosen by the caller, filling up to three text
 * columns from the keys item0, item1 and item2. Each row's TextViews are looked up once, kept in a
 * ViewHolder tagged on the view, and reused when the list recycles that view; setData swaps the
 * list and asks the list to redraw.
 */
package com.hi.baby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hi.baby.R;
import com.hi.baby.utils.LogUtil;

import java.util.List;
import java.util.Map;

public class DataAdapter extends BaseAdapter
{
    private List<Map<String, String>> mArraylist;

    private Context context;

	private int mItemNum = 0;
	
	/**
	 * Column view ids by index. The constructor's itemNum is used as the bound for indexing this
	 * array, so it must be at most three or the lookup in getView throws.
	 */
	private static final int[] itemID = { R.id.dataColumn1, R.id.dataColumn2, R.id.dataColumn3 };
    
    private int mLayoutID;
    
    public DataAdapter(Context c, List<Map<String, String>> list, int itemNum, int itemRes) {
    	context = c;
    	this.mArraylist = list;
    	this.mItemNum = itemNum;
    	this.mLayoutID = itemRes;
    	LogUtil.log(list.toString());
    }
    
    public int getCount()
    {
        return mArraylist.size();
    }

    public Object getItem(int position)
    {
        return mArraylist.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }
    
    public void setData(List<Map<String, String>> list) {
    	this.mArraylist = list;
    	notifyDataSetChanged();
    	LogUtil.log(list.toString());
	}

    static class ViewHolder
    {
        public TextView[] items = new TextView[5];
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder = null;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(mLayoutID, null);
            holder = new ViewHolder();

            // Only the first mItemNum slots are filled. Slots left null, or ids the layout lacks,
            // are skipped when text is set below.
            for (int i = 0; i < mItemNum; i++) {
            	holder.items[i] = (TextView) convertView.findViewById(itemID[i]);
			}
            
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        
        Map<String, String> map = mArraylist.get(position);
        if (map != null) {
			if (holder.items[0] != null)
				holder.items[0].setText(map.get("item0"));
			if (holder.items[1] != null)
				holder.items[1].setText(map.get("item1"));
			if (holder.items[2] != null)
				holder.items[2].setText(map.get("item2"));
		}
        

        return convertView;
    }
}
