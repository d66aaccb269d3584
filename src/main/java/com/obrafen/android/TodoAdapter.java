/*
 * Shows a string array of to-do entries as checkbox rows, where an entry counts as finished when
 * it starts with the "[done]" marker. Checking or unchecking a row rewrites that entry in mValues
 * in place, adding or stripping the marker. When the reorder preference is on, it also bubbles the
 * entry past its neighbours so unfinished entries stay above finished ones, then refreshes the
 * list. The two remove methods rebuild mValues as a new, shorter array and refresh, so callers
 * should read the current list from mValues.
 */
package com.obrafen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.obrafen.android.activity.SettingActivity;

import java.util.ArrayList;

public class TodoAdapter extends ArrayAdapter<String>{
	
	private final Context mContext;
	private final String tag = "TodoAdapter";
	public String[] mValues;
	private Typeface mTypeface;
	private int mBaseSize;
	private int mTheme;
	private boolean mReOrder;
	private SharedPreferences sharedPreferences ;
	
	public TodoAdapter(Context context, String[] values) {
	    super(context, R.layout.todo_list_item, values);
	    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    this.mContext = context;
	    mValues = values;
	    loadUISettings();
	}
	
	/**
	 * The reorder setting defaults to true when it has never been stored.
	 */
	public void loadUISettings() {
		int typeFaceIndex = Integer.valueOf(sharedPreferences.getString("typeface_setting", "0"));
		// The first three typefaces are built in, the rest are loaded from assets
    	if (typeFaceIndex < 3) {
    		mTypeface = SettingActivity.typeface_default[typeFaceIndex];
    	} else {
    		mTypeface = Typeface.createFromAsset(mContext.getAssets(), SettingActivity.typeface_paths[typeFaceIndex - 3]);
    	}
    	mBaseSize = Integer.valueOf(sharedPreferences.getString("font_size_setting", "30"));
    	mTheme = Integer.valueOf(sharedPreferences.getString("theme_setting", "1"));
		mReOrder = sharedPreferences.getBoolean("todo_reorder_setting", true);

	}
	
	
	@Override
	public int getCount() {
		return mValues.length;
	}
	
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) mContext
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.todo_list_item, parent, false);
	    final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
	    // The stored string is trimmed only for display and the marker check; mValues keeps the
	    // original text.
	    final String todo_item = mValues[position].trim();
	    // Finished items carry a "[done]" prefix
	    if (todo_item.startsWith("[done]")) {
	    	checkBox.setText(todo_item.substring(todo_item.indexOf("[done]") + "[done]".length()));
	    	checkBox.setChecked(true);
	    	checkBox.setTextColor(mContext.getResources().getColor(R.color.grey));
	    	checkBox.setPaintFlags(checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	    } else {
	    	checkBox.setText(todo_item);
	    	checkBox.setTextColor(mTheme == 0 ? Color.BLACK : Color.WHITE);
	    }

	    checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize*5/10);
		checkBox.setTypeface(mTypeface);

	    // The listener captures this row's position; the notifyDataSetChanged calls rebuild the
	    // rows, so each new listener gets the position after any swaps.
	    checkBox.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View view) {
	    		boolean checked = ((CheckBox) view).isChecked();
	    		if (checked) {
	    			checkBox.setTextColor(mContext.getResources().getColor(R.color.grey));
			    	checkBox.setPaintFlags(checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			    	// The marker is prepended to the untrimmed stored value, so the entry now
			    	// starts with "[done]" even if it began with spaces.
			    	mValues[position] = "[done]" + mValues[position];
			    	// Move the finished item down past the unfinished ones
			    	if (mReOrder) {
				    	// Swaps stop at the first finished entry. For example, ["a","b","[done]c"]
				    	// with "a" checked becomes ["b","[done]a","[done]c"].
				    	for (int i = position + 1; i < mValues.length; i++) {
				    		if (mValues[i].startsWith("[done]"))
				    			break;
				    		else {
				    			String temp = mValues[i];
				    			mValues[i] = mValues[i-1];
				    			mValues[i-1] = temp;
				    		}
				    	}
				    }
			    	notifyDataSetChanged();
	    		} else {
			    	checkBox.setTextColor(mTheme == 0 ? Color.BLACK : Color.WHITE);
			    	checkBox.setPaintFlags(checkBox.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
			    	
			    	// Everything up to and including the first "[done]" is removed, so " [done]x"
			    	// becomes "x".
			    	mValues[position] = mValues[position].substring(mValues[position].indexOf("[done]") + "[done]".length());
			    	// Move the reopened item up past the finished ones
			    	if (mReOrder) {
			    		// Walks upward while the entries above are finished. For example,
			    		// ["a","[done]b","[done]c"] with "c" unchecked becomes
			    		// ["a","c","[done]b"].
			    		for (int i = position - 1; i >= 0; i--) {
			    			if (mValues[i].startsWith("[done]")) {
			    				String temp = mValues[i];
			    				mValues[i] = mValues[i + 1];
			    				mValues[i + 1] = temp;
			    			} else
			    				break;
			    		}
			    	}
			    	notifyDataSetChanged();
			    }
	    	}
	    });
	    
	    return rowView;
	  }

	/**
	 * A position outside the array removes nothing, but mValues is still replaced by a copy.
	 */
	public void removeTodoItemAt(int position) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < mValues.length; i++) {
			if (i != position)
				list.add(mValues[i]);
		}
		mValues = list.toArray(new String[list.size()]);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Only entries whose stored text starts exactly with "[done]" are dropped; an entry with
	 * leading spaces before the marker is kept.
	 */
	public void removeFinishedTodos() {
		
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < mValues.length; i++) {
			if (!mValues[i].startsWith("[done]"))
				list.add(mValues[i]);
		}
		mValues = list.toArray(new String[list.size()]);
		this.notifyDataSetChanged();
	}
}
