/*
 * Shows a fixed six-row list of icons and titles, and holds back row content while the list is
 * being scrolled. The scroll listener sets mBusy and a status label. While mBusy is true, the
 * adapter binds a loading title and marks the title view with a tag. When scrolling goes idle,
 * each visible row whose title is tagged gets its real title and the tag is cleared. Both arrays
 * are read by position, so mImageId must have at least as many entries as mStringsId.
 */
package com.hi.baby.activity.setting;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hi.baby.R;

public class SettingsListAdapter extends ListActivity implements AbsListView.OnScrollListener {

    /**
     * True during a fling or touch scroll, and read by getView to decide whether to bind real
     * content or a placeholder.
     */
    private boolean mBusy = false;
    private TextView mStatus;

    /**
     * Titles by position; the length of this array sets getCount.
     */
    private int[] mStringsId = new int[] {
            R.string.quick_phone_number,
            R.string.quick_phone_number,
            R.string.quick_phone_number,
            R.string.quick_phone_number,
            R.string.quick_phone_number,
            R.string.quick_phone_number
    };

    private int[] mImageId = new int[] {
            R.drawable.icons_01,
            R.drawable.icons_02,
            R.drawable.icons_03,
            R.drawable.icons_04,
            R.drawable.icons_05,
            R.drawable.icons_06
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_list_status);
        mStatus = (TextView) findViewById(R.id.status);

        mStatus.setText(R.string.idle);
        SlowAdapter adapter = new SlowAdapter(this);
        setListAdapter(adapter);
        getListView().setOnScrollListener(this);
    }

    public void onScroll(AbsListView view,
            int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                mStatus.setText(R.string.fling);
                break;
            // Going idle fills in only the rows still tagged as placeholders, and only their
            // titles.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                // Child i of the list sits at adapter position first + i, which indexes
                // mStringsId: with first at 2, child 0 gets the title for position 2.
                int first = view.getFirstVisiblePosition();
                int count = view.getChildCount();
                for (int i = 0; i < count; i++) {
                    TextView t = (TextView) view.getChildAt(i).findViewById(R.id.title_view);
                    if (t.getTag() != null) {
                        t.setText(mStringsId[first + i]);
                        t.setTag(null);
                    }
                }
                mStatus.setText(R.string.idle);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                mStatus.setText(R.string.touch_scroll);
                break;
        }
    }

    private class SlowAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public SlowAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mStringsId.length;
        }

        /**
         * Items are just their positions; getView reads its data from the arrays by position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Reuses convertView when one is given, so a recycled row keeps its earlier content
            // until it is set below.
            if (convertView == null) {
                view = mInflater.inflate(
                        R.layout.setting_list_item, parent, false);
            } else {
                view = convertView;
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            TextView title = (TextView) view.findViewById(R.id.title_view);
            // When idle, the real icon and title are bound and the tag is cleared. While busy,
            // only the title is set, to the loading text, and the tag marks it for the idle pass
            // in onScrollStateChanged.
            if (!mBusy) {
                imageView.setImageDrawable(getResources().getDrawable(
                        mImageId[position]));
                title.setText(getResources().getString(mStringsId[position]));
                title.setTag(null);
            } else {
                title.setText(getString(R.string.title_loading));
                title.setTag(this);
            }
            return view;
        }
    }
}
