/*
 * An entry point that asserts nothing: it fails only when start-up throws, or when the launcher
 * activity lacks an action bar, the android.R.id.list view, or a row's title or subtitle view.
 * Host.startApi has to run before the activity starts, because the server address reaches the app
 * only through the notes.api.domain property.
 */
package com.obrafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here: the notes API replacement, ApiService bound, then the
 * manifest's launcher activity. Prints what the screen shows. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host.startApi();
		Host.bindApiService();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is read from the launch intent, so this follows the manifest if the
		// launcher changes.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Running the main looper's queued tasks lets the list fill before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Notes API replacement at " + System.getProperty("notes.api.domain"));
		System.out.println("[" + activity.getActionBar().getTitle() + "]");
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		System.out.println(adapter.getCount() + " notes");
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println("- " + ((TextView) row.findViewById(R.id.note_row_title)).getText()
					+ " (" + ((TextView) row.findViewById(R.id.note_row_subtitle)).getText() + ")");
		}
	}
}
