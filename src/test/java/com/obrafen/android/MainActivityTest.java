/*
 * Robolectric tests of the note list: launching through the manifest's launcher intent, order,
 * re-sorting from the side drawer, search filtering, and the context actions delete, categorise
 * and send. Notes are inserted through the base class before launch, and titles() reads the list
 * back by building each row from the adapter, so the checks see what the adapter would display.
 */
package com.obrafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.obrafen.android.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

	/**
	 * Going through the launcher intent also checks that the manifest names MainActivity as
	 * launcher; idle() lets the list load.
	 */
	private MainActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		idle();
		return activity;
	}

	/**
	 * Builds each row view from the adapter with no view to recycle and collects its title text in
	 * list order.
	 */
	static List<String> titles(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.note_row_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void launcherListsStoredNotesNewestFirstInTheTheme() {
		// The note inserted with 2000 must come ahead of the one with 1000; in this default state
		// the background is black, while SettingsTest expects white after theme "0".
		insertNote("Older", "a", 0, 1000, "");
		insertNote("Newer", "b", 1, 2000, "");
		MainActivity activity = launch();
		assertEquals(Arrays.asList("Newer", "Older"), titles(activity));
		assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.background_linear_layout).getBackground()).getColor());
	}

	@Test
	public void drawerItemResortsTheList() {
		insertNote("Beta", "", 0, 2000, "");
		insertNote("Alpha", "", 0, 1000, "");
		MainActivity activity = launch();
		// Drawer position 2 is the title sort: the list re-sorts in place and the action bar names
		// the chosen order.
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(2);
		assertEquals(Arrays.asList("Alpha", "Beta"), titles(activity));
		assertEquals("Sort by: Title", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void searchKeepsNotesMatchingTitleOrContent() {
		insertNote("Milk", "buy", 0, 3000, "");
		insertNote("Bread", "fresh milk", 0, 2000, "");
		insertNote("Eggs", "six", 0, 1000, "");
		MainActivity activity = launch();
		// The options menu is built into a RoboMenu by hand to reach the SearchView. setQuery
		// without submitting must filter as the text changes: "milk" matches the title Milk and
		// Bread's content "fresh milk" regardless of case, but not Eggs.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		search.setQuery("milk", false);
		assertEquals(Arrays.asList("Milk", "Bread"), titles(activity));
	}

	@Test
	public void deleteRemovesNeverSyncedNoteAndFlagsSyncedOne() {
		long local = insertNote("Local", "", 0, 2000, "");
		long synced = insertNote("Synced", "", 0, 1000, "41");
		MainActivity activity = launch();
		// Context item 5 deletes, each time after a confirmation dialog.
		contextItem(activity, 5, 0, local);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		contextItem(activity, 5, 0, synced);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The note without a remote id is removed outright. The synced one stays as a row with
		// is_deleted 1 so a later sync can report it, yet neither is listed.
		assertNull(column(local, "title"));
		assertEquals("1", column(synced, "is_deleted"));
		assertEquals(Arrays.asList(), titles(activity));
	}

	@Test
	public void categoriseWritesTheNewCategory() {
		long note = insertNote("Note", "", 0, 1000, "");
		MainActivity activity = launch();
		contextItem(activity, 1, 0, note);
		// The dialog's view is the text field; the padded input must be stored trimmed, and the
		// note marked is_upserted for the next sync.
		EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		field.setText("  Work ");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Work", column(note, "category"));
		assertEquals("1", column(note, "is_upserted"));
	}

	@Test
	public void sendStartsActionSendWithTitleAndContent() {
		long note = insertNote("Title", "Body", 0, 1000, "");
		MainActivity activity = launch();
		contextItem(activity, 3, 0, note);
		// Item 3 starts ACTION_SEND directly, with no chooser around it, carrying the title as
		// subject and the content as text.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Title", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
