/*
 * Adapts an array of JSON user records into two-line list rows: the name, marked as creator where
 * the record says so, above the email. Font, text size and theme are read from the default shared
 * preferences once at construction and again whenever loadUISettings is called. The row count and
 * every per-position lookup read mValues, which updateValues replaces.
 */
package com.obrafen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrafen.android.activity.SettingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAdapter extends ArrayAdapter<JSONObject> {

	private final Context mContext;
	private final String tag = "ShareAdapter";
	public JSONObject[] mValues;
	private int mBaseSize;
	private int mTheme;
	private Typeface mTypeface;
	private SharedPreferences sharedPreferences ;
	
	/**
	 * Preferences must be assigned before loadUISettings runs, because that method reads them.
	 */
	public ShareAdapter(Context context, JSONObject[] values) {
	    super(context, R.layout.todo_list_item, values);
	    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    this.mContext = context;
	    mValues = values;
	    loadUISettings();
	}
	
	public void updateValues(JSONObject[] values) {
		mValues = values;
	}
	
	/**
	 * The stored settings are strings, parsed with Integer.valueOf, so a non-numeric value throws
	 * NumberFormatException. Indexes 0 to 2 pick a built-in typeface; higher ones pick an asset
	 * path, so index 4 loads typeface_paths[1].
	 */
	public void loadUISettings() {
		int typeFaceIndex = Integer.valueOf(sharedPreferences.getString("typeface_setting", "0"));
		// The first three typefaces are built in, the rest are loaded from assets
    	if (typeFaceIndex < 3) {
    		mTypeface = SettingActivity.typeface_default[typeFaceIndex];
    	} else {
    		mTypeface = Typeface.createFromAsset(mContext.getAssets(), SettingActivity.typeface_paths[typeFaceIndex - 3]);
    	}
    	// The base size defaults to 30 and is scaled per row in getView.
    	mBaseSize = Integer.valueOf(sharedPreferences.getString("font_size_setting", "30"));
    	mTheme = Integer.valueOf(sharedPreferences.getString("theme_setting", "1"));

	}
	
	
	@Override
	public int getCount() {
		return mValues.length;
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) mContext
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.share_list_item, parent, false);
	    TextView row1 = (TextView) rowView.findViewById(R.id.row1);
	    TextView row2 = (TextView) rowView.findViewById(R.id.row2);
	    // All three fields are read before any view is touched, so a record missing any of them
	    // yields a row with no text set.
	    try {
			String name = mValues[position].getString("name");
			Boolean is_creator = mValues[position].getBoolean("is_creator");
			String email = mValues[position].getString("email");
			row1.setText(name + ( is_creator ? mContext.getString(R.string.shared_list_creator) : "" ));
			row1.setTypeface(mTypeface);
			// Integer arithmetic: a base of 30 gives 15 dip here and 12 dip for the email line; a
			// base of 25 gives 12 and 10.
			row1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5 / 10);
			// Theme 0 uses black text and every other theme white; the email line keeps its layout
			// colour.
			row1.setTextColor(mTheme == 0 ? Color.BLACK : Color.WHITE);
			row2.setText(email);
			row2.setTypeface(mTypeface);
			row2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 4 / 10);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return rowView;
	}
	
	/**
	 * A record without the key yields an empty string rather than an exception.
	 */
	public String getUserIdFromPosition(int position) {
		return mValues[position].optString("user_id", "");
	}

	public String getUserNameFromPosition(int position) {
		return mValues[position].optString("name", "");
	}
	
	
}
