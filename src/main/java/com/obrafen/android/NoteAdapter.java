/*
 * Shows each note in the cursor as a list row, styled from the typeface, font size and theme
 * preferences. loadUISettings copies those preferences into fields when the adapter is built, and
 * bindView applies them to every row. A later preference change therefore shows only after
 * loadUISettings runs again and the list rebinds. The row's colour column picks both a light
 * background and a dark border and category colour from the Util tables. The type, alarm and
 * shared-by columns decide which icons show. mSortBy is only stored here and handed back to
 * callers.
 */
package com.obrafen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.obrafen.android.Note.Notes;
import com.obrafen.android.activity.SettingActivity;

/**
 * The note list's rows. The cursor is requeried whenever the provider reports a change.
 */
public class NoteAdapter extends CursorAdapter {

	private final String tag = "NoteAdapter";
	private final Context mContext;
	private Typeface mTypeface;
	private int mBaseSize;
	private int mTheme;
	// Index into Notes.SORT_ORDER
	private int mSortBy = 0;
	private SharedPreferences sharedPreferences;

	public NoteAdapter(Context context, Cursor c) {
		super(context, c, true);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mContext = context;
		// Runs last because it reads sharedPreferences and mContext, which must already be set.
		loadUISettings();
	}

	public void loadUISettings() {
		// The preference is stored as a string, so it is parsed here, and a non-numeric value
		// throws NumberFormatException. For example, "1" picks typeface_default[1], and "4" loads
		// typeface_paths[1].
		int typeFaceIndex = Integer.valueOf(sharedPreferences.getString("typeface_setting", "0"));
		// The first three typefaces are built in, the rest are loaded from assets
		if (typeFaceIndex < 3) {
			mTypeface = SettingActivity.typeface_default[typeFaceIndex];
		} else {
			mTypeface = Typeface.createFromAsset(mContext.getAssets(), SettingActivity.typeface_paths[typeFaceIndex - 3]);
		}
		// This is the base size in dip that the row's texts scale from. With the default 30,
		// bindView gives the title 18, the category 15 and the subtitle 12.
		mBaseSize = Integer.valueOf(sharedPreferences.getString("font_size_setting", "30"));
		mTheme = Integer.valueOf(sharedPreferences.getString("theme_setting", "1"));
	}

	public int getSortBy() {
		return mSortBy;
	}

	public void setSortBy(int sortBy) {
		mSortBy = sortBy;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.note_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int color = cursor.getInt(cursor.getColumnIndex(Notes.COLOR));
		int type = cursor.getInt(cursor.getColumnIndex(Notes.TYPE));

		// The colour column is used directly as an index into Util.light_color and
		// Util.dark_color, so it must lie within both arrays.
		view.findViewById(R.id.note_row_titles).setBackgroundColor(Util.light_color[color]);
		// Theme 0 gives a white background with black text; every other theme value gives a black
		// background with white text.
		view.findViewById(R.id.note_row_view).setBackgroundColor(mTheme == 0 ? Color.WHITE : Color.BLACK);

		TextView title = (TextView) view.findViewById(R.id.note_row_title);
		title.setText(cursor.getString(cursor.getColumnIndex(Notes.TITLE)));
		title.setTypeface(mTypeface);
		// Integer arithmetic truncates the size. 30 * 6 / 10 gives 18, and 25 * 6 / 10 gives 15.
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 6 / 10);
		title.setTextColor(mTheme == 0 ? Color.BLACK : Color.WHITE);

		TextView subtitle = (TextView) view.findViewById(R.id.note_row_subtitle);
		subtitle.setText(Util.timeSince(cursor.getLong(cursor.getColumnIndex(Notes.UPDATED_ON))));
		subtitle.setTypeface(mTypeface);
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 4 / 10);
		subtitle.setTextColor(mTheme == 0 ? Color.BLACK : Color.WHITE);

		TextView category = (TextView) view.findViewById(R.id.note_row_category);
		category.setText(cursor.getString(cursor.getColumnIndex(Notes.CATEGORY)));
		category.setTypeface(mTypeface, Typeface.ITALIC);
		category.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5 / 10);
		category.setTextColor(Util.dark_color[color]);

		view.findViewById(R.id.note_row_image_note).setVisibility(type == 0 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.note_row_image_todo).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.note_row_image_alarm).setVisibility(
				cursor.getInt(cursor.getColumnIndex(Notes.HAS_ALARM)) != 0 ? View.VISIBLE : View.GONE);
		// A note counts as shared once its list holds another person besides its creator
		view.findViewById(R.id.note_row_image_share).setVisibility(
				cursor.getInt(cursor.getColumnIndex(Notes.SHARED_BY)) >= 2 ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.note_row_border).setBackgroundColor(Util.dark_color[color]);
	}
}
