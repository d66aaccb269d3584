/*
 * Adapter for the drawer list that pairs each name in the given array with the icon at the same
 * position in a fixed table, drawn with the drawer_listview_item layout.
 */
package com.obrafen.android;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerArrayAdapter extends ArrayAdapter<String> {
    /**
     * Icons are looked up by list position, so the names array can hold at most five entries, in
     * the order these icons expect; a sixth position throws ArrayIndexOutOfBoundsException.
     */
    private int[] mOrderingImages = new int[] {R.drawable.icon_049,
            R.drawable.icon_120,
            R.drawable.icon_067,
            R.drawable.icon_211,
            R.drawable.icon_254
    };
    private String[] mOrderingNames;
    private Context mContext;

    public DrawerArrayAdapter(Context context, String[] objects) {
        super(context, R.layout.drawer_listview_item, objects);
        mOrderingNames = objects;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int baseSize = 30;
        // A new row view is inflated on every call.
        View view = LayoutInflater.from(mContext).inflate(R.layout.drawer_listview_item, null);

        ImageView sort_image = (ImageView) view.findViewById(R.id.drawer_sort_image);
        sort_image.setImageResource(mOrderingImages[position]);
        // The icon is 45 dp tall (30 × 1.5) and 30 dp wide, converted to pixels for the screen
        // density; at density 2.0 that is 90 by 60 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) (baseSize * 1.5),
                mContext.getResources().getDisplayMetrics());
        sort_image.getLayoutParams().height = px;
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseSize,
                mContext.getResources().getDisplayMetrics());
        sort_image.getLayoutParams().width = px;

        TextView sort_name = (TextView) view.findViewById(R.id.drawer_sort_name);
        sort_name.setText(mOrderingNames[position]);
        sort_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

        return view;
    }
}
