/*
 * Shows allow-list entries as rows inflated from whitelist_list_item, each holding one
 * AllowListItemWidget cached in a ViewHolder tag. getView sets the entry's value, a one-based
 * serial and a background chosen from the row's position and the list size. It also points the
 * row's delete button at the hosting context.
 */
package com.hi.baby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hi.baby.R;
import com.hi.baby.model.WhiteListEntry;
import com.hi.baby.widget.AllowListItemWidget;
import com.hi.baby.widget.BaseListItemWidget;

import java.util.List;

public class WhiteListAdapter extends BaseAdapter
{
    private List<WhiteListEntry> mArraylist;
	private int mOrderKey = 0;
    private Context context;
    
    public WhiteListAdapter(Context ctx, List<WhiteListEntry> list) {
    	this.context = ctx;
    	this.mArraylist = list;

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

    static class ViewHolder
    {
    	public AllowListItemWidget mItem;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder = null;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.whitelist_list_item, null);
            holder = new ViewHolder();
            
            holder.mItem = (AllowListItemWidget) convertView.findViewById(R.id.item);
            
            convertView.setTag(holder);
        }
        else
        {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // An empty list, or a recycled view without a holder tag, is returned unfilled.
        if (mArraylist.size() == 0 || holder == null) {
			return convertView;
		}
        
        WhiteListEntry entry = mArraylist.get(position);
        
        if (entry != null) {
        	holder.mItem.setValue( entry.getValue());      
        	holder.mItem.setSerial(String.valueOf(position + 1));
        	int nCount = mArraylist.size();
        	holder.mItem.adjustSerialBg(position, nCount);
        	// The context given to the constructor must implement
        	// BaseListItemWidget.onClickCallback, or this cast throws ClassCastException when a
        	// row is drawn.
        	holder.mItem.setDelButtonListnter((BaseListItemWidget.onClickCallback) context);        	
        }
        
        return convertView;
    }
}
