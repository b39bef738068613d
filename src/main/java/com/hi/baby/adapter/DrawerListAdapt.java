/*
 * Supplies the fixed entries of a drawer menu, each an icon paired with a string label. The
 * constructor zips the two resource arrays by index into maps under the keys icon and name.
 * getView inflates drawer_list_item once per recycled view, caches its ImageView and TextView in a
 * ViewHolder tag, then sets both from the map.
 */
package com.hi.baby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hi.baby.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawerListAdapt extends BaseAdapter
{
    private List<Map<String, Integer>> mArraylist;

    private Context context;
    
    /**
     * Icons by menu position. Entry i here is shown beside entry i of listString, so the two
     * arrays must keep the same order.
     */
    private int[] listICON = {R.drawable.ic_lijijianting, R.drawable.ic_hujiaozhidinghaoma, R.drawable.ic_lijixiumian,
    		R.drawable.data_sync, R.drawable.ic_genghuanjianhuren, R.drawable.ic_shezhi, R.drawable.ic_shujutongbu, 
    		R.drawable.ic_fujianhuren, R.drawable.ic_xiugaimima, R.drawable.advice_feedback, R.drawable.ic_tuichu};

    private int[] listString = {R.string.jt_setting, R.string.call_setting, R.string.sleep_now_setting,
    		R.string.sync, R.string.switch_user_setting, R.string.setting, R.string.logout, R.string.vice_monitor,
            R.string.modify_password, R.string.user_feedback, R.string.menu_exit};
    
    public DrawerListAdapt(Context ctx) {
    	this.context = ctx;
    	mArraylist = new ArrayList<Map<String, Integer>>();

        // listString sets the count, so listICON needs at least as many entries; both hold eleven
        // now, giving eleven menu rows.
        for (int i = 0; i < listString.length; i++) {
        	Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("icon", listICON[i]);
            map.put("name", listString[i]);
            mArraylist.add(map);
		}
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
        public ImageView icon;
        public TextView name;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder = null;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, null);
            holder = new ViewHolder();
            
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(holder);
        }
        else
        {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // With an empty list, or a recycled view whose tag is not a holder, the view is returned
        // unfilled instead of indexing into the list.
        if (mArraylist.size() == 0 || holder == null) {
			return convertView;
		}
        
        Map<String, Integer> map = mArraylist.get(position);
        if (map != null) {
        	holder.icon.setImageResource(map.get("icon"));
        	holder.name.setText(map.get("name"));
		}
        
        return convertView;
    }
}
