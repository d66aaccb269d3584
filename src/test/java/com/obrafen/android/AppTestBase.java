/*
 * Gives every test the running app: the API replacement is started, ApiService is bound, and the
 * application, resolver and default preferences are captured before each test. Its helpers go
 * through the real NoteProvider: insertNote and update write rows, and column and columnByRemoteId
 * read them back as strings. start, idle, waitFor, contextItem and clickDialogButton drive
 * activities and the main looper as Robolectric allows. register and useAccount create an account
 * on the API and put its key in the preferences.
 */
package com.obrafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.obrafen.android.Note.Notes;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app as its host runs it: the API replacement up, ApiService bound, the real provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected ContentResolver resolver;
	protected SharedPreferences prefs;
	protected ApiService service;

	@Before
	public void startHost() throws Exception {
		// Runs before every test. The API replacement is started before the service is bound.
		Host.startApi();
		service = Host.bindApiService();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected long insertNote(String title, String content, int type, long updated_on, String remote_id) {
		ContentValues values = new ContentValues();
		values.put(Notes.TITLE, title);
		values.put(Notes.CONTENT, content);
		values.put(Notes.TYPE, type);
		// created_on is set to the same time as updated_on.
		values.put(Notes.CREATED_ON, updated_on);
		values.put(Notes.UPDATED_ON, updated_on);
		values.put(Notes.REMOTE_ID, remote_id);
		values.put(Notes.IS_UPSERTED, 1);
		// The new id is read from the last segment of the URI the provider returns.
		return Long.parseLong(resolver.insert(Notes.CONTENT_URI, values).getLastPathSegment());
	}

	protected void update(long note_id, ContentValues values) {
		// The id is written straight into the where clause, and the provider notifies
		// Notes.CONTENT_URI afterwards.
		resolver.update(Notes.CONTENT_URI, values, "_id = " + note_id, null);
	}

	/** The column's value, or null when the note is gone. */
	protected String column(long note_id, String column) {
		Cursor cursor = resolver.query(Notes.CONTENT_URI, null, "_id = " + note_id, null, null);
		try {
			// getString gives integer columns in text form, so flags compare as "0" or "1".
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
		} finally {
			cursor.close();
		}
	}

	protected String columnByRemoteId(String remote_id, String column) {
		// Only the requested column is fetched, and only the first row with that remote id is
		// read.
		Cursor cursor = resolver.query(Notes.CONTENT_URI, new String[] {column}, "remote_id = ?", new String[] {remote_id}, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	protected <T extends Activity> T start(Class<T> activity, long note_id) {
		// setup() carries the activity through create, start and resume, so its views are ready
		// when this returns.
		return Robolectric.buildActivity(activity, new Intent(app, activity).putExtra("note_id", note_id)).setup().get();
	}

	protected static void idle() {
		// Runs every task already queued on the main looper, such as adapter refreshes and posted
		// dialog work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as background work completes. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Allows 10 seconds, polling every 20 ms, so about 500 rounds before it fails.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}

	protected static boolean contextItem(Activity activity, int item_id, int position, long id) {
		// The fake menu item reports the given row position and id, as a long-press on that list
		// row would.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, id);
		MenuItem item = new RoboMenuItem(item_id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		return activity.onContextItemSelected(item);
	}

	protected static void clickDialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		idle();
	}

	protected static String uniqueEmail() {
		// The first 8 characters of a random UUID, so each test gets its own account.
		return UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
	}

	/** Stores an account as a login does, on this device. */
	protected String register(String email, String name) {
		// This only registers on the API with a fixed password and version and returns the key
		// from data; useAccount is what puts it in the preferences.
		return ApiHelper.registerApi(email, name, "secret1", "1.0").data;
	}

	protected void useAccount(String apikey, String email) {
		// Writes the same keys as LoginActivity.storeAccount, but without the login_status_changed
		// flag, without clearing notes and without a sync.
		prefs.edit().putString("apikey", apikey).putString("email", email).putLong("time_stamp", 0).commit();
	}

}
