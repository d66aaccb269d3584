package com.obrafen.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrafen.android.ApiService;
import com.obrafen.android.Note;
import com.obrafen.android.R;
import com.obrafen.android.TodoAdapter;
import com.obrafen.android.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewActivity extends Activity {
	private static final String tag = "ViewActivity";
	/**
	 * Row id from the launching intent, defaulting to 0; every query, update and delete selects on
	 * it through "_id = " concatenation.
	 */
	private long note_id;
	private TextView category;
	private TodoAdapter todoAdapter;
	/**
	 * Reopened in each onResume and closed in each onPause; menu handlers and dialogs read columns
	 * from it.
	 */
	private Cursor cursor;
	private int type = 0;
	private int mBaseSize;
	private Typeface mTypeface;
	private int mTheme;
	private SharedPreferences sharedPreferences;
	/**
	 * Stays null until the service connection completes, and again after a disconnect, so callers
	 * must check it.
	 */
	private ApiService mApiService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		note_id = getIntent().getLongExtra("note_id", 0);
		// Paired with unbindService in onDestroy, so the binding lasts for the whole life of the
		// activity.
		bindService(new Intent(this, ApiService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requeried on every resume so that changes made by the edit, alarm or share screens
		// appear when the user returns.
		cursor = getContentResolver().query(Note.Notes.CONTENT_URI, null, "_id = " + note_id, null, null);
		// The column reads below assume a matching row exists.
		cursor.moveToFirst();
		type = cursor.getInt(cursor.getColumnIndex("type"));
		// A shared_by value of 2 or more counts as a shared note; setupUI uses the same threshold
		// to show the sharing banner.
		if (cursor.getInt(cursor.getColumnIndex("shared_by")) >= 2) {
			// markRead updates the provider but not this cursor, so the banner built in setupUI
			// still shows the values read before the update.
			markRead();
		}
		loadUISettings();
		setupUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (type == 1) {
			if (cursor.isClosed()) {
				return;
			}
			String old_content = cursor.getString(cursor.getColumnIndex("content"));
			// Rebuilds the stored form of the list, one item per line, mirroring the split on
			// newline in setupUI.
			String new_content = TextUtils.join("\n", todoAdapter.mValues);
			if (!old_content.equals(new_content)) {
				Log.d(tag, "TODO ITEMS MODIFIED: new != old");
				ContentValues values = new ContentValues();
				values.put("content", new_content);
				// Timestamps are stored in seconds, not milliseconds.
				values.put("updated_on", System.currentTimeMillis() / 1000);
				values.put("is_upserted", 1);
				// getMarkModifiedStr reads shared_list from the cursor, so it has to run before
				// the cursor is closed below.
				values.put("shared_list", getMarkModifiedStr());
				getContentResolver().update(Note.Notes.CONTENT_URI, values, "_id = " + note_id, null);
				if (mApiService != null) {
					// Sync is requested only while the service is bound; otherwise the row stays
					// flagged by is_upserted.
					mApiService.sync_runnable(true);
				}
			}
		}
		cursor.close();
	}

	public void loadUISettings() {
		// Preferences are stored as strings. Indexes 0 to 2 pick a built-in typeface and higher
		// ones load an asset font, e.g. index 4 loads typeface_paths[1].
		int typeFaceIndex = Integer.valueOf(sharedPreferences.getString("typeface_setting", "0"));
		if(typeFaceIndex < 3){
			mTypeface = SettingActivity.typeface_default[typeFaceIndex];
		}
		else{
			mTypeface = Typeface.createFromAsset(getAssets(), SettingActivity.typeface_paths[typeFaceIndex - 3]);
		}
		// Default base size 30 and theme 1; theme 0 gives black text on white, any other value
		// white on black.
		mBaseSize = Integer.valueOf(sharedPreferences.getString("font_size_setting", "30"));
		mTheme = Integer.valueOf(sharedPreferences.getString("theme_setting", "1"));
	}

	private void setupUI() {
		RelativeLayout header_view = (RelativeLayout) findViewById(R.id.item_header_view);
		LinearLayout titles = (LinearLayout) findViewById(R.id.item_titles);
		TextView title = (TextView) findViewById(R.id.item_title);
		TextView title2 = (TextView) findViewById(R.id.item_title_2);
		TextView title3 = (TextView) findViewById(R.id.item_title_3);
		TextView title4 = (TextView) findViewById(R.id.item_title_4);
		category = (TextView) findViewById(R.id.item_category);
		View border = findViewById(R.id.item_row_border);
		final RelativeLayout small_share_view = (RelativeLayout) findViewById(R.id.item_small_share_view);
		TextView small_share_text = (TextView) findViewById(R.id.item_small_share_text);
		ImageView small_share_button = (ImageView) findViewById(R.id.item_small_share_button);
		final RelativeLayout big_share_view = (RelativeLayout) findViewById(R.id.item_big_share_view);
		TextView big_share_text = (TextView) findViewById(R.id.item_big_share_text);
		ImageView big_share_button = (ImageView) findViewById(R.id.item_big_share_button);
		ScrollView content_note_layout = (ScrollView) findViewById(R.id.item_content_note_layout);
		TextView content_note = (TextView) findViewById(R.id.item_content_note);
		LinearLayout content_todo_layout = (LinearLayout) findViewById(R.id.item_content_todo_layout);
		ListView todo_listView = (ListView) findViewById(R.id.todo_listview);
		int px;

		// Set the background color
		header_view.setBackgroundColor(Util.light_color[cursor.getInt(cursor.getColumnIndex("color"))]);

		// Title region
		titles.bringToFront();
		title.setText(cursor.getString(cursor.getColumnIndex("title")));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 8 / 10);
		title.setTypeface(mTypeface);

		title2.setText(getString(R.string.created_colon) + Util.getLocalTimeFull(cursor.getLong(cursor.getColumnIndex("created_on"))));
		title2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 4 / 10);
		title2.setTypeface(mTypeface);

		title3.setText(getString(R.string.updated_colon) + Util.timeSince(cursor.getLong(cursor.getColumnIndex("updated_on"))));
		title3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 4 / 10);
		title3.setTypeface(mTypeface);

		// Alarm text
		if (cursor.getInt(cursor.getColumnIndex("has_alarm")) != 0) {
			title4.setVisibility(View.VISIBLE);
			title4.setText(getString(R.string.alarm_colon) + Util.getLocalTimeFull(cursor.getLong(cursor.getColumnIndex("alarm_on"))));
			title4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 4 / 10);
			title4.setTypeface(mTypeface);
		} else {
			title4.setVisibility(View.GONE);
		}

		// Category
		category.setText(cursor.getString(cursor.getColumnIndex("category")));
		category.setTextColor(Util.dark_color[cursor.getInt(cursor.getColumnIndex("color"))]);
		category.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize);
		// This second call overrides the size set on the line above, leaving the category at one
		// and a half times the base size.
		category.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (mBaseSize * 1.5));
		// A negative bottom padding of base size times 9/20 dp (13dp at size 30) is converted to
		// pixels before use.
		px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 9 / 20, getResources().getDisplayMetrics());
		category.setPadding(0, 0, 0, -px);
		category.setTypeface(mTypeface, Typeface.ITALIC);

		// Border
		border.setBackgroundColor(Util.dark_color[cursor.getInt(cursor.getColumnIndex("color"))]);

		// Share text
		if (cursor.getInt(cursor.getColumnIndex("shared_by")) < 2) {
			small_share_view.setVisibility(View.GONE);
			big_share_view.setVisibility(View.GONE);
		} else {
			small_share_view.setVisibility(View.VISIBLE);
			big_share_view.setVisibility(View.GONE);
		}
		// Index 0 holds the one-line summary and index 1 the detailed text, parsed even when both
		// banners stay hidden.
		String[] small_big_share = getSmallBigShare(cursor.getString(cursor.getColumnIndex("shared_list")));

			// Small share text
		small_share_view.setBackgroundColor(Util.dark_color[cursor.getInt(cursor.getColumnIndex("color"))]);
		small_share_text.setText(small_big_share[0]);
		small_share_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 4 / 10);
		small_share_text.setTypeface(mTypeface);
		px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBaseSize / 2, getResources().getDisplayMetrics());
		small_share_button.getLayoutParams().height = px;
		small_share_button.getLayoutParams().width = px;
		small_share_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				small_share_view.setVisibility(View.GONE);
				big_share_view.setVisibility(View.VISIBLE);
			}
		});

			// Big share text
		big_share_view.setBackgroundColor(Util.dark_color[cursor.getInt(cursor.getColumnIndex("color"))]);
		big_share_text.setText(small_big_share[1]);
		big_share_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 4 / 10);
		big_share_text.setTypeface(mTypeface);
		px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBaseSize / 2, getResources().getDisplayMetrics());
		big_share_button.getLayoutParams().height = px;
		big_share_button.getLayoutParams().width = px;
		big_share_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				big_share_view.setVisibility(View.GONE);
				small_share_view.setVisibility(View.VISIBLE);
			}
		});
 
		// Content
		if (type == 0) {
			// It is note
			content_note_layout.setVisibility(View.VISIBLE);
			content_todo_layout.setVisibility(View.GONE);
			content_note_layout.setBackgroundColor(mTheme == 0 ? Color.WHITE : Color.BLACK);
			content_note.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5 / 10);
			content_note.setText(cursor.getString(cursor.getColumnIndex("content")));
			content_note.setTypeface(mTypeface);
			content_note.setTextColor(mTheme == 0 ? Color.BLACK : Color.WHITE);
		} else {
			// It is todo list
			content_todo_layout.setVisibility(View.VISIBLE);
			content_note_layout.setVisibility(View.GONE);
			content_todo_layout.setBackgroundColor(mTheme == 0 ? Color.WHITE : Color.BLACK);
			String[] todo_items = cursor.getString(cursor.getColumnIndex("content")).split("\n");
			todoAdapter = new TodoAdapter(this, todo_items);
			todo_listView.setAdapter(todoAdapter);
			registerForContextMenu(todo_listView);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Edit, alarm and share screens receive only note_id and reload the row themselves; their
		// changes show up here through the requery in onResume.
		Intent intent;
		
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				break;
			case R.id.action_edit_item:
				intent = new Intent();
				intent.putExtra("note_id", note_id);
				intent.setClass(this, EditActivity.class);
				startActivity(intent);
				break;
			case R.id.action_categorise_item:
				showCategoryDialog();
				break;
			case R.id.action_alarm_item:
				intent = new Intent();
				intent.putExtra("note_id", note_id);
				intent.setClass(this, AlarmActivity.class);
				startActivity(intent);
				break;
			case R.id.action_share_item:
				intent = new Intent();
				intent.putExtra("note_id", note_id);
				intent.setClass(this, ShareActivity.class);
				startActivity(intent);
				break;
			case R.id.action_send_item:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, cursor.getString(cursor.getColumnIndex("title")));
				sendIntent.putExtra(Intent.EXTRA_TEXT, cursor.getString(cursor.getColumnIndex("content")));
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			case R.id.action_delete_item:
				showDeleteDialog();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Compares trimmed text against the label currently shown, and only a different name is
	 * written with is_upserted set. The label is updated directly because the cursor is not
	 * requeried until the next resume.
	 */
	private void showCategoryDialog() {
		final String oldCategory = category.getText().toString().trim();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText categoryEditText = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		categoryEditText.setLayoutParams(lp);
		categoryEditText.setText(oldCategory);
		categoryEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setMessage(R.string.category_name)
				.setView(categoryEditText)
				.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String newCategory = categoryEditText.getText().toString().trim();
						if(!newCategory.equals(oldCategory)){
							ContentValues values = new ContentValues();
							values.put("category", newCategory);
							values.put("is_upserted", 1);
							getContentResolver().update(Note.Notes.CONTENT_URI, values, "_id = " + note_id,
									null);
							category.setText(newCategory);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Create and show the dialog
		builder.create();
		builder.show();
	}

	/**
	 * A row with an empty remote_id is deleted outright; otherwise it is kept and flagged with
	 * is_deleted. The activity finishes in both cases.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_delete)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String remote_id = cursor.getString(cursor.getColumnIndex("remote_id"));
						if(remote_id.length() < 1){
							getContentResolver().delete(Note.Notes.CONTENT_URI, "_id = " + note_id, null);
						}
						else{
							ContentValues values = new ContentValues();
							values.put("is_deleted", true);
							getContentResolver().update(Note.Notes.CONTENT_URI, values, "_id = " + note_id,
									null);
						}
						finish();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Create and show the dialog
		builder.create();
		builder.show();
	}

	/**
	 * Builds two strings from the shared_list JSON array: the short form puts every entry on one
	 * line as name and action label in brackets, the long form adds the time since action_on,
	 * except for not-read entries, and puts each entry on its own line. For two entries, the first
	 * read and the second not read, the short form reads "A [read] B [not read] " using the
	 * resource labels. If parsing fails, whatever was built up to that point is returned, which is
	 * empty when the array itself fails to parse.
	 */
	private String[] getSmallBigShare(String share_list) {
		String small = "", big = "";
		try {
			JSONArray ja = new JSONArray(share_list);
			JSONObject jo;
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				// Every entry except the last ends with a newline; the last ends with a space.
				char terminator = i != (ja.length() - 1) ? '\n' : ' ';
				small += jo.getString("name") + " [" + getActionName(jo.getString("action")) + "] ";
				big += jo.getString("name")
						+ " ["
						+ getActionName(jo.getString("action"))
						+ "] "
						+ (jo.getString("action").equals("n") ? "" : Util.timeSince(jo.getLong("action_on")))
						+ terminator;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new String[] { small, big };
	}

	/**
	 * Maps "n" to shared_list_not_read and "m" to shared_list_modified; any other code, including
	 * "r", maps to shared_list_read.
	 */
	private String getActionName(String action) {
		return action.equals("n") ? getString(R.string.shared_list_not_read) : action.equals("m") ? getString(R.string.shared_list_modified)
				: getString(R.string.shared_list_read);
	}

	/**
	 * Finds entries whose trimmed email matches the email saved in preferences and whose action is
	 * still "n", sets them to "r" with the current time in seconds, and writes the rebuilt list
	 * only if at least one entry changed. Entries already read or modified are left unchanged.
	 */
	private void markRead() {
		boolean changed = false;
		String email = sharedPreferences.getString("email", "");
		String shared_list = cursor.getString(cursor.getColumnIndex("shared_list"));
		JSONArray jsonArraySharedList;
		String new_shared_list = "";

		try {
			jsonArraySharedList = new JSONArray(shared_list);
			JSONArray newJsonArraySharedList = new JSONArray();
			for (int i = 0; i < jsonArraySharedList.length(); ++i) {
				JSONObject jo = jsonArraySharedList.getJSONObject(i);
				if (jo.getString("email").trim().equals(email) && jo.getString("action").trim().equals("n")) {
					changed = true;
					jo.put("action", "r");
					jo.put("action_on", System.currentTimeMillis() / 1000);
				}
				newJsonArraySharedList.put(jo);
			}
			new_shared_list = newJsonArraySharedList.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (changed) {
			ContentValues values = new ContentValues();
			values.put("shared_list", new_shared_list);
			values.put("is_upserted", 1);
			getContentResolver().update(Note.Notes.CONTENT_URI, values, "_id = " + note_id, null);
		}
	}

	/**
	 * Rebuilds shared_list so the current user's entry becomes "m" stamped with the current time,
	 * and every other entry becomes "n" while keeping its old action_on. Returns an empty string
	 * if the stored list fails to parse.
	 */
	private String getMarkModifiedStr() {
		String email = sharedPreferences.getString("email", "");
		String shared_list = cursor.getString(cursor.getColumnIndex("shared_list"));
		JSONArray jsonArraySharedList;
		String new_shared_list = "";

		try {
			jsonArraySharedList = new JSONArray(shared_list);
			JSONArray newJsonArraySharedList = new JSONArray();
			for (int i = 0; i < jsonArraySharedList.length(); ++i) {
				JSONObject jo = jsonArraySharedList.getJSONObject(i);
				if (jo.getString("email").trim().equals(email)) {
					jo.put("action", "m");
					jo.put("action_on", System.currentTimeMillis() / 1000);
				} else {
					jo.put("action", "n");
				}
				newJsonArraySharedList.put(jo);
			}
			new_shared_list = newJsonArraySharedList.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new_shared_list;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 0 and 1 are the cases matched in onContextItemSelected.
		menu.add(0, 0, 0, R.string.action_delete_todo_item);
		menu.add(0, 1, 1, R.string.action_delete_finished_todo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// position is the adapter row that was long-pressed, used only by the single-item delete.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case 0:
				todoAdapter.removeTodoItemAt(info.position);
				break;
			case 1:
				// These adapter changes reach the provider only through the comparison and write
				// in onPause.
				todoAdapter.removeFinishedTodos();
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Receives the binder of the bound ApiService and casts it to ApiService.LocalBinder to obtain
	 * the service instance kept in mApiService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.i(tag, "onServiceConnected() is called");
			ApiService.LocalBinder localBinder = (ApiService.LocalBinder) binder;
			mApiService = localBinder.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mApiService = null;
		}
	};
}
