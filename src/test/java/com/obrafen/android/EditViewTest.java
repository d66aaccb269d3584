package com.obrafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrafen.android.activity.EditActivity;
import com.obrafen.android.activity.MainActivity;
import com.obrafen.android.activity.ViewActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditViewTest extends AppTestBase {

	/**
	 * Two members: "Me", the creator, with action "n", and "Bo" with action "r". Tests expect
	 * editing to set "Me" to "m" and "Bo" to "n", and viewing to set "Me" to "r".
	 */
	private static final String shared_list = "[{\"user_id\":1,\"name\":\"Me\",\"email\":\"me@mail.example\",\"is_creator\":true,\"action\":\"n\",\"action_on\":1000},"
			+ "{\"user_id\":2,\"name\":\"Bo\",\"email\":\"bo@mail.example\",\"is_creator\":false,\"action\":\"r\",\"action_on\":1000}]";

	/**
	 * Kept so a test can pause and resume the editor it built.
	 */
	private ActivityController<EditActivity> editing;

	/**
	 * Text is typed only after setup, as a user would type into the running editor.
	 */
	private EditActivity edit(Intent intent, String title, String content) {
		editing = Robolectric.buildActivity(EditActivity.class, intent).setup();
		EditActivity activity = editing.get();
		((EditText) activity.findViewById(R.id.edit_title)).setText(title);
		((EditText) activity.findViewById(R.id.edit_content)).setText(content);
		return activity;
	}

	/**
	 * Also asserts that exactly one note exists, so a stray extra row fails the test.
	 */
	private String onlyNote(String column) {
		android.database.Cursor cursor = resolver.query(Note.Notes.CONTENT_URI, null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		String value = cursor.getString(cursor.getColumnIndex(column));
		cursor.close();
		return value;
	}

	@Test
	public void newNoteFromTheMenuIsSavedWithTitleFromFirstLineAndListed() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_new_note);
		// The title is left empty, so it must come from the first line of the content.
		EditActivity activity = edit(shadowOf(main).getNextStartedActivity(), "", "First line\nsecond");
		shadowOf(activity).clickMenuItem(R.id.action_save_item);
		assertTrue(activity.isFinishing());
		assertEquals("First line", onlyNote("title"));
		assertEquals("First line\nsecond", onlyNote("content"));
		assertEquals("0", onlyNote("type"));
		// idle() lets MainActivity's list pick up the provider's change before its titles are
		// read.
		idle();
		assertEquals(Arrays.asList("First line"), MainActivityTest.titles(main));
	}

	@Test
	public void emptySaveStoresNothingAndDiscardAsks() {
		// A title of only a space counts as empty, so no row is stored and a toast is shown
		// instead.
		EditActivity activity = edit(new Intent(app, EditActivity.class), " ", "");
		shadowOf(activity).clickMenuItem(R.id.action_save_item);
		assertEquals(app.getString(R.string.nothing_to_save), ShadowToast.getTextOfLatestToast());
		assertEquals(0, resolver.query(Note.Notes.CONTENT_URI, null, null, null, null).getCount());

		activity = edit(new Intent(app, EditActivity.class), "Draft", "");
		// With unsaved text, back only asks; the activity finishes once the positive button is
		// clicked.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(app.getString(R.string.sure_about_discard_change), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void todoListDropsBlankLines() {
		EditActivity activity = edit(new Intent(app, EditActivity.class).putExtra("type", 1), "Shop", "milk\n\n  eggs \n");
		shadowOf(activity).clickMenuItem(R.id.action_save_item);
		assertEquals("milk\neggs", onlyNote("content"));
		assertEquals("1", onlyNote("type"));
	}

	@Test
	public void editChangesTitleContentColourAndMarksSharedNoteModified() throws Exception {
		long note = insertNote("Old", "old text", 0, 1000, "9");
		ContentValues values = new ContentValues();
		values.put("shared_by", 2);
		values.put("shared_list", shared_list);
		update(note, values);
		// This email matches the first shared_list entry, making it the current user's.
		prefs.edit().putString("email", "me@mail.example").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Context item 0 on row 0 starts EditActivity for this note, as the next started intent
		// shows.
		contextItem(main, 0, 0, note);
		EditActivity activity = edit(shadowOf(main).getNextStartedActivity(), "New", "new text");
		// Colour block 3 is expected to be stored as color 3.
		activity.findViewById(R.id.view_color_block_3).performClick();
		// A pause and resume run before the save, so the chosen colour must survive them.
		editing.pause().resume();
		shadowOf(activity).clickMenuItem(R.id.action_save_item);
		assertEquals("New", column(note, "title"));
		assertEquals("new text", column(note, "content"));
		assertEquals("3", column(note, "color"));
		JSONArray list = new JSONArray(column(note, "shared_list"));
		// The editor's own entry becomes "m", and Bo's entry changes from "r" to "n".
		assertEquals("m", list.getJSONObject(0).getString("action"));
		assertEquals("n", list.getJSONObject(1).getString("action"));
	}

	@Test
	public void sharedTextFromAnotherAppBecomesANewNote() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shopping list\nmilk and eggs");
		// setPackage limits resolution to this app, so the assertion checks that its manifest
		// routes text/plain ACTION_SEND to EditActivity.
		send.setPackage(app.getPackageName());
		assertEquals(EditActivity.class.getName(), app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
		editing = Robolectric.buildActivity(EditActivity.class, send).setup();
		EditActivity activity = editing.get();
		EditText title = (EditText) activity.findViewById(R.id.edit_title);
		// The title is prefilled from the first line of the shared text, while the content keeps
		// the whole text.
		assertEquals("Shopping list", title.getText().toString());
		title.setText("Groceries");
		editing.pause().resume();
		shadowOf(activity).clickMenuItem(R.id.action_save_item);
		assertEquals("Groceries", onlyNote("title"));
		assertEquals("Shopping list\nmilk and eggs", onlyNote("content"));
	}

	@Test
	public void viewerShowsNoteAndMarksSharedNoteRead() throws Exception {
		// Updated 7200 seconds ago, which the viewer shows as "Updated: 2 hours ago".
		long note = insertNote("Trip", "Pack the bags", 0, System.currentTimeMillis() / 1000 - 7200, "9");
		ContentValues values = new ContentValues();
		values.put("category", "Travel");
		values.put("has_alarm", 1);
		// alarm_on is in seconds, the same unit Util.getLocalTimeFull is given below.
		values.put("alarm_on", 1700000000L);
		values.put("shared_by", 2);
		values.put("shared_list", shared_list);
		update(note, values);
		prefs.edit().putString("email", "me@mail.example").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Trip", text(activity, R.id.item_title));
		assertTrue(text(activity, R.id.item_title_2).startsWith("Created: "));
		assertEquals("Updated: 2 hours ago", text(activity, R.id.item_title_3));
		assertEquals("Alarm: " + Util.getLocalTimeFull(1700000000L), text(activity, R.id.item_title_4));
		assertEquals("Travel", text(activity, R.id.item_category));
		assertEquals("Pack the bags", text(activity, R.id.item_content_note));
		assertTrue(activity.findViewById(R.id.item_content_note_layout).getHeight() > 0);
		// Each member is listed in shared_list order with a status: Me's "n" shows as [not read]
		// and Bo's "r" as [read].
		assertEquals("Me [not read] Bo [read] ", text(activity, R.id.item_small_share_text));
		View small = activity.findViewById(R.id.item_small_share_view);
		assertEquals(View.VISIBLE, small.getVisibility());
		small.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.item_big_share_view).getVisibility());
		JSONArray list = new JSONArray(column(note, "shared_list"));
		// Opening the note changes the viewer's own entry from "n" to "r".
		assertEquals("r", list.getJSONObject(0).getString("action"));
		assertEquals("1", column(note, "is_upserted"));

		shadowOf(activity).clickMenuItem(R.id.action_send_item);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// Sending passes the note's content as EXTRA_TEXT.
		assertEquals("Pack the bags", sent.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.action_delete_item);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Deleting keeps the row and only sets is_deleted to 1, so column still finds it.
		assertEquals("1", column(note, "is_deleted"));
	}

	@Test
	public void tickingMovesItemBelowOpenOnesAndIsSavedOnPause() {
		long note = insertNote("Shop", "milk\neggs\nbread", 1, 1000, "");
		ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class,
				new Intent(app, ViewActivity.class).putExtra("note_id", note)).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.todo_listview);
		assertTrue(controller.get().findViewById(R.id.item_content_todo_layout).getHeight() > 0);
		CheckBox milk = (CheckBox) list.getAdapter().getView(0, null, list);
		assertEquals("milk", milk.getText().toString());
		// Ticking milk moves it below the open items with a "[done]" prefix, which gives
		// "eggs\nbread\n[done]milk" once the pause writes the content.
		milk.performClick();
		controller.pause();
		assertEquals("eggs\nbread\n[done]milk", column(note, "content"));

		// With reordering off, ticking eggs (now row 0) keeps it in place, which gives
		// "[done]eggs\nbread\n[done]milk". The resume is where the changed preference is expected
		// to be read.
		prefs.edit().putBoolean("todo_reorder_setting", false).commit();
		controller.resume();
		((CheckBox) list.getAdapter().getView(0, null, list)).performClick();
		controller.pause();
		assertEquals("[done]eggs\nbread\n[done]milk", column(note, "content"));
	}

	@Test
	public void contextMenuDeletesOneItemOrAllFinishedOnes() {
		long note = insertNote("Shop", "milk\n[done]eggs\nbread\n[done]tea", 1, 1000, "");
		ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class,
				new Intent(app, ViewActivity.class).putExtra("note_id", note)).setup();
		// Row 2 is bread, and item 0 removes just that item; item 1 then removes every [done]
		// item, so only milk remains.
		contextItem(controller.get(), 0, 2, 0);
		contextItem(controller.get(), 1, 0, 0);
		controller.pause();
		assertEquals("milk", column(note, "content"));
	}

	/**
	 * Reads a TextView's text as a String for the assertions.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

}
