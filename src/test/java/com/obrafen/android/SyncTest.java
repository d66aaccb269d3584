/*
 * Robolectric tests of syncing and sharing between two accounts on the local notes API server. A
 * saved note uploads and gets a remote id, and a share reaches the other account and can be
 * withdrawn. Deletions travel both ways, alarms from the server are scheduled only when accepted,
 * a refused key stops syncing, and the share screen checks the email, the login and the sync state
 * before sending. Accounts switch with useAccount, and service.sync(true) is called directly.
 * Because ShareActivity runs its requests on its own threads, those tests keep the main looper
 * stopped, wait for the threads to end, and only then run it with idle().
 */
package com.obrafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrafen.android.activity.EditActivity;
import com.obrafen.android.activity.SettingActivity;
import com.obrafen.android.activity.ShareActivity;
import com.obrafen.android.activity.ViewActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends AppTestBase {

	/**
	 * Turns the _id column, read back as text, into a row id for column() and start().
	 */
	private long idByRemoteId(String remote_id) {
		return Long.parseLong(columnByRemoteId(remote_id, "_id"));
	}

	/**
	 * Reads the remote id of the first note with exactly this title; the test waits on it becoming
	 * non-empty as the sign of an upload.
	 */
	private String remoteIdOf(String title) {
		android.database.Cursor cursor = resolver.query(Note.Notes.CONTENT_URI, new String[] {"remote_id"}, "title = ?", new String[] {title}, null);
		cursor.moveToFirst();
		String remote_id = cursor.getString(0);
		cursor.close();
		return remote_id;
	}

	/** Sends the add dialog and runs the main looper only until it closes, so what the request hands to the UI thread waits. */
	private static void addShare(ShareActivity activity, String email) {
		shadowOf(activity).clickMenuItem(R.id.action_add_share);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// If the click never dismisses the dialog, this loop does not end.
		while (dialog.isShowing()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Waits, with the main looper stopped, until the condition holds and no ShareActivity worker thread runs. */
	private static void awaitShareThreads(Callable<Boolean> condition) throws Exception {
		// A ten-second ceiling with 20 ms polls; the condition and the thread scan must both pass
		// in the same round.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() || shareThreadRunning()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	private static boolean shareThreadRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// A thread counts as a ShareActivity worker when any frame of its stack is in a
				// class named ShareActivity followed by '$', that is, a nested or anonymous class
				// of it.
				if (frame.getClassName().startsWith(ShareActivity.class.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	/** What the given class opened (cursors, files) and never closed. */
	private static int leftOpenBy(Class<?> owner) {
		int open = 0;
		// Each error ShadowCloseGuard holds carries a stack trace; an error counts once if any
		// frame names exactly the owner class, so frames in its nested classes don't count.
		for (Throwable error : ShadowCloseGuard.getErrors()) {
			for (StackTraceElement frame : error.getStackTrace()) {
				if (frame.getClassName().equals(owner.getName())) {
					open++;
					break;
				}
			}
		}
		return open;
	}

	private static String row(ListView list, int position) {
		// Reads the row1 text of a share-list row built fresh from the adapter.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.row1)).getText().toString();
	}

	@Test
	public void savedNoteSyncsUpAndIsSharedWithAndWithdrawnFromAnotherAccount() throws Exception {
		String ann_email = uniqueEmail(), bo_email = uniqueEmail();
		String ann = register(ann_email, "Ann"), bo = register(bo_email, "Bo");
		useAccount(ann, ann_email);
		// The note is saved and the editor paused, then the test polls until the note has a remote
		// id; is_upserted back at 0 shows nothing is left to send.
		ActivityController<EditActivity> edit = Robolectric.buildActivity(EditActivity.class).setup();
		idle();
		((EditText) edit.get().findViewById(R.id.edit_title)).setText("Plan");
		shadowOf(edit.get()).clickMenuItem(R.id.action_save_item);
		edit.pause();
		waitFor(() -> !remoteIdOf("Plan").isEmpty());
		String remote_id = remoteIdOf("Plan");
		long note = idByRemoteId(remote_id);
		assertEquals("0", column(note, "is_upserted"));

		ViewActivity viewer = start(ViewActivity.class, note);
		shadowOf(viewer).clickMenuItem(R.id.action_share_item);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		// On the server, addShare first puts the owner on the empty share list and then Bo, so
		// shared_by, which is the list length, becomes 2.
		addShare(share, bo_email);
		ListView list = (ListView) share.findViewById(R.id.share_listview);
		awaitShareThreads(() -> "2".equals(column(note, "shared_by")));
		// While the looper is still stopped, the ListView's count must equal the adapter's,
		// showing the adapter's data was not changed from the worker thread. Only after idle() are
		// both entries listed.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Ann (creator)", row(list, 0));
		assertEquals("Bo", row(list, 1));

		// Both accounts use one database here, so notes with remote ids are cleared first; Bo's
		// sync must then bring Plan down from the server.
		useAccount(bo, bo_email);
		service.delete_all_items_has_remote_id();
		assertTrue(service.sync(true));
		assertEquals("Plan", columnByRemoteId(remote_id, "title"));
		assertEquals("2", columnByRemoteId(remote_id, "shared_by"));

		useAccount(ann, ann_email);
		ShareActivity again = start(ShareActivity.class, idByRemoteId(remote_id));
		// Context item 0 on row 1, which is Bo's entry, removes the share; only the owner is left,
		// so shared_by drops to 1.
		contextItem(again, 0, 1, 0);
		ListView list2 = (ListView) again.findViewById(R.id.share_listview);
		awaitShareThreads(() -> "1".equals(columnByRemoteId(remote_id, "shared_by")));
		assertEquals(list2.getCount(), list2.getAdapter().getCount());
		idle();
		assertEquals(1, list2.getAdapter().getCount());

		// When Bo was taken off the list, the server recorded a deletion for him, so his next sync
		// removes the copy.
		useAccount(bo, bo_email);
		assertTrue(service.sync(true));
		assertNull(columnByRemoteId(remote_id, "title"));
	}

	@Test
	public void deletionSyncsToTheOtherSide() throws Exception {
		String ann_email = uniqueEmail(), bo_email = uniqueEmail();
		String ann = register(ann_email, "Ann"), bo = register(bo_email, "Bo");
		useAccount(ann, ann_email);
		long note = insertNote("Gone", "soon", 0, 1000, "");
		// Ann's sync uploads the note and stores its remote id; the share with Bo is then made
		// through the API directly, where result_code 0 is success.
		assertTrue(service.sync(true));
		String remote_id = column(note, "remote_id");
		assertEquals(0, ApiHelper.addShareApi(ann, remote_id, bo_email).result_code);
		useAccount(bo, bo_email);
		assertTrue(service.sync(true));
		// Bo's time_stamp after this sync is kept so that it can be restored later, and his next
		// sync then asks only for changes past this point.
		long bo_time_stamp = prefs.getLong("time_stamp", 0);

		useAccount(ann, ann_email);
		// As the owner's deletion, the server removes the note and records a deletion for everyone
		// on its share list; locally the row is gone after the sync.
		ContentValues deleted = new ContentValues();
		deleted.put("is_deleted", 1);
		update(note, deleted);
		assertTrue(service.sync(true));
		assertNull(column(note, "title"));

		// Ann's sync emptied the shared database, so Bo's copy is recreated by hand with the
		// remote id and is_upserted 0 so that it isn't uploaded, and his time_stamp is restored.
		// His sync must then receive the deletion and remove the row.
		long bo_copy = insertNote("Gone", "soon", 0, 1000, remote_id);
		ContentValues synced = new ContentValues();
		synced.put("is_upserted", 0);
		update(bo_copy, synced);
		useAccount(bo, bo_email);
		prefs.edit().putLong("time_stamp", bo_time_stamp).commit();
		assertTrue(service.sync(true));
		assertNull(column(bo_copy, "title"));
		// No cursor or file opened by ApiService may be left unclosed across these syncs.
		assertEquals(0, leftOpenBy(ApiService.class));
	}

	@Test
	public void alarmFromTheServerIsScheduledOnlyWhenAlarmsAreAccepted() throws Exception {
		String email = uniqueEmail();
		useAccount(register(email, "Ann"), email);
		// alarm_on is in seconds, one hour ahead; the scheduled trigger is in milliseconds, hence
		// alarm_on * 1000 below.
		long alarm_on = System.currentTimeMillis() / 1000 + 3600;
		long note = insertNote("Meeting", "", 0, 1000, "");
		ContentValues values = new ContentValues();
		values.put("has_alarm", 1);
		values.put("alarm_on", alarm_on);
		update(note, values);
		assertTrue(service.sync(true));
		String remote_id = column(note, "remote_id");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		// Clearing notes with remote ids and setting time_stamp to 0 makes the next sync download
		// every note the account can see. With alarms refused, the note arrives with has_alarm 0
		// and nothing is scheduled.
		service.delete_all_items_has_remote_id();
		prefs.edit().putLong("time_stamp", 0).putBoolean("accept_alarms_setting", false).commit();
		assertTrue(service.sync(true));
		assertEquals("0", columnByRemoteId(remote_id, "has_alarm"));
		assertNull(alarms.peekNextScheduledAlarm());

		// With alarms accepted, the same download keeps has_alarm 1 and schedules one alarm whose
		// intent carries the new local row id as note_id.
		service.delete_all_items_has_remote_id();
		prefs.edit().putLong("time_stamp", 0).putBoolean("accept_alarms_setting", true).commit();
		assertTrue(service.sync(true));
		assertEquals("1", columnByRemoteId(remote_id, "has_alarm"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(alarm_on * 1000, alarm.getTriggerAtMs());
		assertEquals(idByRemoteId(remote_id), shadowOf(alarm.operation).getSavedIntent().getLongExtra("note_id", 0));
	}

	@Test
	public void refusedKeyIsClearedAndSyncingStops() throws Exception {
		// The server answers an unknown key with result_code 2. The sync returns false and empties
		// the stored key; reading it with default "x" tells empty apart from missing. After idle()
		// a toast says so, and a later sync still returns false.
		useAccount("no-such-key", "x@mail.example");
		assertFalse(service.sync(true));
		assertEquals("", prefs.getString("apikey", "x"));
		idle();
		assertEquals(app.getString(R.string.api_key_error), ShadowToast.getTextOfLatestToast());
		assertFalse(service.sync(true));
	}

	@Test
	public void notesTurnedOffInSettingsMakeAddShareFailWithTheServersMessage() throws Exception {
		final String ann_email = uniqueEmail(), bo_email = uniqueEmail();
		final String ann = register(ann_email, "Ann");
		useAccount(register(bo_email, "Bo"), bo_email);
		// Unchecking accept_notes_setting as Bo must reach the server in the background. The
		// server checks acceptance before it looks up the note, so polling with remote id "none"
		// returns 6 once the setting is stored there.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("accept_notes_setting")).setChecked(false);
		waitFor(() -> ApiHelper.addShareApi(ann, "none", bo_email).result_code == 6);

		useAccount(ann, ann_email);
		long note = insertNote("Private", "", 0, 1000, "");
		assertTrue(service.sync(true));
		addShare(start(ShareActivity.class, note), bo_email);
		// The server's message, built from Bo's name, reaches the toast unchanged, and locally
		// shared_by stays 0.
		waitFor(() -> "Bo does not accept notes".equals(ShadowToast.getTextOfLatestToast()));
		awaitShareThreads(() -> true);
		assertEquals("0", column(note, "shared_by"));
	}

	@Test
	public void addAndRemoveShareCheckEmailLoginAndSyncBeforeSending() throws Exception {
		long unsynced = insertNote("Draft", "", 0, 1000, "");
		long synced = insertNote("Synced", "", 0, 1000, "12");
		ContentValues values = new ContentValues();
		// shared_list is filled by hand so the share screen has a row to remove even though no key
		// is stored.
		values.put("shared_list", "[{\"user_id\":2,\"name\":\"Bo\",\"email\":\"bo@mail.example\"}]");
		update(synced, values);
		// With no api key, removing a share and adding one by a valid email both toast
		// login_first. An address without '@' is refused before the key check. Once a key is set,
		// a note without a remote id gets not_synced_try_later, and shared_by never changes.
		contextItem(start(ShareActivity.class, synced), 0, 0, 0);
		waitFor(() -> app.getString(R.string.login_first).equals(ShadowToast.getTextOfLatestToast()));
		awaitShareThreads(() -> true);
		addShare(start(ShareActivity.class, synced), "bo.mail.example");
		assertEquals(app.getString(R.string.not_valid_email_address), ShadowToast.getTextOfLatestToast());
		addShare(start(ShareActivity.class, synced), "bo@mail.example");
		assertEquals(app.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
		prefs.edit().putString("apikey", "some-key").commit();
		addShare(start(ShareActivity.class, unsynced), "bo@mail.example");
		assertEquals(app.getString(R.string.not_synced_try_later), ShadowToast.getTextOfLatestToast());
		assertEquals("0", column(synced, "shared_by"));
	}
}
