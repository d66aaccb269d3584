/*
 * Shows the notes not flagged as deleted, with a side drawer that re-sorts them, a search box that
 * filters them, and a long-press menu of actions for each note. Notes are read through the content
 * resolver at Note.Notes.CONTENT_URI. Each new query replaces mCursor and goes to the one
 * NoteAdapter through changeCursor, and the adapter's sort index is reused by search so that
 * filtering keeps the order chosen in the drawer. ApiService is bound in onCreate, asked to sync
 * when it connects and on each later resume, and unbound in onDestroy. A true
 * "display_setting_changed" preference makes onResume reapply the theme and the adapter's display
 * settings once, and then clears the flag.
 */
package com.obrafen.android.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.obrafen.android.ApiService;
import com.obrafen.android.DrawerArrayAdapter;
import com.obrafen.android.Note;
import com.obrafen.android.NoteAdapter;
import com.obrafen.android.R;

public class MainActivity extends ListActivity {

	private final static String tag = "MainActivity";
	/**
	 * On connect, keeps the service taken from its local binder and starts a sync with false. On
	 * disconnect, clears the reference, so onResume skips the sync until the service reconnects.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the bound binder to be an ApiService.LocalBinder.
			mApiService = ((ApiService.LocalBinder) service).getService();
			mApiService.sync_runnable(false);
		}
		public void onServiceDisconnected(ComponentName className) {
			mApiService = null;
		}
	};
	/**
	 * Null until onServiceConnected runs, and again after a disconnect, so callers must check it
	 * first.
	 */
	private ApiService mApiService;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Drawer labels. A drawer position indexes this array, Note.Notes.SORT_ORDER and
	 * NoteAdapter.setSortBy alike.
	 */
	private String[] mOrderingNames;
	// The action bar title while the drawer is closed: the app name, then the chosen sort order.
	private String mTitle;
	/**
	 * The current note query. It is replaced on each sort or search, and onDestroy closes
	 * whichever cursor is current at that point.
	 */
	private Cursor mCursor;
	private NoteAdapter mNoteAdapter;
	private ListView mDrawerList;
	private SharedPreferences sharedPreferences;
	private LinearLayout background_linear_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// change theme color
		int theme = Integer.valueOf(sharedPreferences.getString(
				"theme_setting", "1"));

		// theme_setting is stored as a string. "0" gives a white background, and any other number,
		// including the default "1", gives black. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		background_linear_layout = (LinearLayout) findViewById(R.id.background_linear_layout);
		background_linear_layout.setBackgroundColor((theme == 0) ? Color.WHITE : Color.BLACK);

		// drawer items
		mOrderingNames = getResources().getStringArray(R.array.ordering_names);
		// Stays the app name until a drawer item is picked.
		mTitle = getString(R.string.app_name);
		// Drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Swaps the action bar title between mTitle and the sort prompt. invalidateOptionsMenu
		// then makes onPrepareOptionsMenu hide or show the action items for the new drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_navigation_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				// Set the title on the
				// action when the drawer is closed
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(R.string.sort_list_by);
				invalidateOptionsMenu();
			}
		};
		// Registering the toggle as the drawer listener is what delivers the open and close
		// callbacks above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// ARGB colour: black with alpha 0xCC (204 of 255), so the content behind the open drawer
		// is about 80% dimmed.
		mDrawerLayout.setScrimColor(0xCC000000);

        // Taps on the home icon reach onOptionsItemSelected, which hands them to mDrawerToggle.
        getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Set the adapter for the list view
		mDrawerList.setAdapter(new DrawerArrayAdapter(this,
				mOrderingNames));
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Lookup the ListView and create the adapter
		mCursor = getContentResolver().query(Note.Notes.CONTENT_URI,
				null, "is_deleted!=1", null, null);
		// The first query passes no sort order, so the provider's default order applies until a
		// drawer item is chosen.
		mNoteAdapter = new NoteAdapter(this, mCursor);
		setListAdapter(mNoteAdapter);
		// Registering the list makes a long press call onCreateContextMenu, with the row id in
		// AdapterContextMenuInfo.
		registerForContextMenu((ListView) findViewById(android.R.id.list));

		// bind the api service
		Intent intent = new Intent(this, ApiService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The connection callback
		// arrives later on the main thread, so the first sync happens in onServiceConnected.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
		mCursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume after onCreate the connection has not arrived yet, so the sync is
		// left to onServiceConnected.
		if (mApiService != null)
			mApiService.sync_runnable(false);
		if (sharedPreferences.getBoolean("display_setting_changed", false)) {
			Log.i(tag, "DISPLAY SETTING CHNAGED");
			int theme = Integer.valueOf(sharedPreferences.getString(
					"theme_setting", "1"));
			background_linear_layout.setBackgroundColor((theme == 0) ? Color.WHITE : Color.BLACK);
			mNoteAdapter.loadUISettings();
			mNoteAdapter.notifyDataSetChanged();
			// Clearing the flag with commit limits the refresh to once per settings change.
			sharedPreferences.edit()
					.putBoolean("display_setting_changed", false).commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		final MenuItem newNoteItem = menu.findItem(R.id.action_new_note);
		final MenuItem newTodoItem = menu.findItem(R.id.action_new_todo);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
			public boolean onQueryTextChange(String keyword) {
				// keyword is passed as a bound argument, not spliced into the SQL
				String where = "(title LIKE ? or content LIKE ?) and is_deleted!=1";
				// Typing "milk" binds "%milk%" to both placeholders, matching notes whose title or
				// content contains it. A % or _ typed by the user still acts as a LIKE wildcard.
				String pattern = "%" + keyword + "%";
				// Runs a new query on every keystroke, sorted by the adapter's current sort index,
				// so the drawer order survives filtering.
				mCursor = getContentResolver()
						.query(Note.Notes.CONTENT_URI, null,
								where, new String[] { pattern, pattern },
								Note.Notes.SORT_ORDER[mNoteAdapter.getSortBy()]);
				mNoteAdapter.changeCursor(mCursor);

				// Returning false leaves the default handling to the SearchView.
				return false;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Only hides the keyboard, because onQueryTextChange has already filtered the
				// list.
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return false;
			}
        });

        // Restores the new-note and new-to-do items that were hidden while the search box was
        // open.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                newNoteItem.setVisible(true);
				newTodoItem.setVisible(true);
                return false;
            }
        });

        // Hides the new-note and new-to-do items while searching, to make room for the expanded
        // search field.
        searchView.setOnSearchClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                newNoteItem.setVisible(false);
				newTodoItem.setVisible(false);
                searchView.requestFocus();
            }
        });

		return true;
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content
		// view
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		// All four action items follow the drawer state, so none of them shows over an open
		// drawer.
		menu.findItem(R.id.action_new_note).setVisible(!drawerOpen);
		menu.findItem(R.id.action_new_todo).setVisible(!drawerOpen);
		menu.findItem(R.id.action_search).setVisible(!drawerOpen);
		menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true when the drawer toggle consumes the home tap.
		boolean result = true;
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (!mDrawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.action_new_note:
				Intent note = new Intent();
				// EditActivity receives type 0 here for a note and 1 below for a to-do. Editing
				// from the context menu passes note_id instead.
				note.putExtra("type", 0);
				note.setClass(this, EditActivity.class);
				startActivity(note);
				break;
			case R.id.action_new_todo:
				Intent todo = new Intent();
				todo.putExtra("type", 1);
				todo.setClass(this, EditActivity.class);
				startActivity(todo);
				break;
			case R.id.action_search:
				// The search item expands its own action view, so nothing needs to happen here.
				break;
			case R.id.action_settings:
				Intent setting = new Intent();
				setting.setClass(this, SettingActivity.class);
				startActivity(setting);
				break;
			default:
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent();
		// Passes the adapter's row id on as note_id, the same value the context-menu queries match
		// against _id.
		i.putExtra("note_id", id);
		i.setClass(this, ViewActivity.class);
		startActivity(i);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Fetches the row only to use its title as the menu header.
		Cursor cursor = getContentResolver()
				.query(Note.Notes.CONTENT_URI,
						new String[] { "title", "content" }, "_id = " + info.id,
						null, null);
		cursor.moveToFirst();
		menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("title")));
		cursor.close();

		// Item ids 0–5 are the values onContextItemSelected switches on, so ids added or moved
		// here must be changed there too.
		menu.add(0, 0, 0, R.string.action_edit_item);
		menu.add(0, 1, 1, R.string.action_categorise_item);
		menu.add(0, 2, 2, R.string.action_alarm_item);
		menu.add(0, 3, 3, R.string.action_send_item);
		menu.add(0, 4, 4, R.string.action_share_item);
		menu.add(0, 5, 5, R.string.action_delete_item);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 0:
			Intent edit = new Intent();
			edit.putExtra("note_id", info.id);
			edit.setClass(this, EditActivity.class);
			startActivity(edit);
			return true;
		case 1:
			showCategoryDialog(info.id);
			return true;
		case 2:
			Intent alarm = new Intent();
			alarm.putExtra("note_id", info.id);
			alarm.setClass(this, AlarmActivity.class);
			startActivity(alarm);
			return true;
		case 3:
			// Builds a plain-text ACTION_SEND with the title as the subject and the content as the
			// body. The strings are copied into the intent before the cursor is closed.
			Cursor cursor = getContentResolver()
					.query(Note.Notes.CONTENT_URI,
							new String[] { "title", "content" },
							"_id = " + info.id, null, null);
			cursor.moveToFirst();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT,
					cursor.getString(cursor.getColumnIndex("title")));
			intent.putExtra(Intent.EXTRA_TEXT,
					cursor.getString(cursor.getColumnIndex("content")));
			intent.setType("text/plain");
			startActivity(intent);
			cursor.close();
			return true;
		case 4:
			Intent share = new Intent();
			share.putExtra("note_id", info.id);
			share.setClass(this, ShareActivity.class);
			startActivity(share);
			return true;
		case 5:
			showDeleteDialog(info.id);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private void showCategoryDialog(final long note_id) {
		// Reads the current category so that saving writes only when it changed.
		Cursor cursor = getContentResolver()
				.query(Note.Notes.CONTENT_URI,
						new String[] { "category" }, "_id = " + note_id,
						null, null);
		cursor.moveToFirst();
		final String oldCategory = cursor.getString(cursor
				.getColumnIndex("category"));
		cursor.close();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText categoryEditText = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		categoryEditText.setLayoutParams(lp);
		categoryEditText.setText(oldCategory);
		categoryEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setMessage(R.string.category_name)
				.setView(categoryEditText)
				.setPositiveButton(R.string.action_save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String newCategory = categoryEditText.getText()
										.toString().trim();
								// An old value "Work" and typed text "  Work " trim to equal
								// values, so nothing is written. When oldCategory is null, equals
								// is false, so any text, even empty, is saved along with
								// is_upserted set to 1.
								if (!newCategory.equals(oldCategory)) {
									ContentValues values = new ContentValues();
									values.put("category", newCategory);
									values.put("is_upserted", 1);
									getContentResolver().update(
											Note.Notes.CONTENT_URI,
											values,
											"_id = " + note_id, null);
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		builder.create();
		builder.show();
	}

	private void showDeleteDialog(final long note_id) {
		Cursor cursor = getContentResolver()
				.query(Note.Notes.CONTENT_URI,
						new String[] { "remote_id" }, "_id = " + note_id,
						null, null);
		cursor.moveToFirst();
		final String remote_id = cursor.getString(cursor
				.getColumnIndex("remote_id"));
		cursor.close();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_delete)
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// An empty remote_id deletes the row outright. Otherwise the row
								// is only flagged is_deleted, and the "is_deleted!=1" filters in
								// this class then hide it while the row stays.
								if (remote_id.length() < 1) {
									getContentResolver().delete(
											Note.Notes.CONTENT_URI,
											"_id = " + note_id, null);
								} else {
									ContentValues values = new ContentValues();
									values.put("is_deleted", true);
									getContentResolver().update(
											Note.Notes.CONTENT_URI,
											values,
											"_id = " + note_id, null);
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		builder.create();
		builder.show();
	}

	/* The click listner for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			// position indexes both mOrderingNames and SORT_ORDER. The new query keeps only the
			// is_deleted filter, so it drops any search text in effect.
			mDrawerList.setItemChecked(position, true);
			mTitle = getString(R.string.sort_list_by)
							+ mOrderingNames[position];
			getActionBar().setTitle(mTitle);
			mDrawerLayout.closeDrawer(mDrawerList);
			mCursor = getContentResolver().query(
					Note.Notes.CONTENT_URI, null, "is_deleted!=1",
					null, Note.Notes.SORT_ORDER[position]);
			// The sort index is stored before the cursor change so the adapter's state matches the
			// new cursor, and later searches sort the same way.
			mNoteAdapter.setSortBy(position);
			mNoteAdapter.changeCursor(mCursor);
            
		}
	}
}
