/*
 * Supplies fixed text rows to a list; the rows are built once from string resources when the
 * adapter is made. The first row's text depends on the connection state passed in, so a new
 * adapter is needed to show a changed state. Row views are plain white TextViews, created on
 * demand and reused when the list recycles them.
 */
package com.gallavik.seventeen2.Common.CustomViews;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallavik.seventeen2.R;

/**
 * The left menu rows in MainActivity's order: connect or disconnect (by the connection state),
 * battery, seat, firmware, Q&A, settings, skin, API test.
 */
public class Left_ListView_Adapter extends BaseAdapter {

    private Context mContext;
    private String[] mItems;

    /**
     * isConnected picks only the first row's label; the row count stays at eight either way.
     */
    public Left_ListView_Adapter(Context context, boolean isConnected) {
        mContext = context;
        mItems = new String[] {
                context.getString(isConnected ? R.string.kSTRING_MENU_DISCONNECT : R.string.kSTRING_MENU_CONNECT),
                context.getString(R.string.kSTRING_MENU_BATTERY),
                context.getString(R.string.kSTRING_MENU_SEAT),
                context.getString(R.string.kSTRING_MENU_FIRMWARE),
                context.getString(R.string.kSTRING_MENU_QNA),
                context.getString(R.string.kSTRING_MENU_SETTINGS),
                context.getString(R.string.kSTRING_MENU_SKIN),
                context.getString(R.string.kSTRING_MENU_API_TEST)
        };
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids run from 0 to 7 in menu order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the padding, size and colour set when it was created; only its
        // text is replaced.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(mContext);
            // 16 dp is converted to pixels for this screen's density, e.g. 32 px at density 2.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    mContext.getResources().getDisplayMetrics());
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setTextColor(Color.WHITE);
        }
        textView.setText(mItems[position]);
        return textView;
    }
}
