/*
 * Runs the alarm flow through the app's real activities, provider and Robolectric's alarm and
 * notification shadows. The first test sets an alarm from the note viewer and checks three things:
 * the scheduled trigger time against the stored alarm_on, the note id carried by the
 * PendingIntent, and the has_alarm and alarm_event_id columns. It then clears the alarm and checks
 * that the schedule and columns are reset. The second test fires each scheduled alarm and checks
 * that the notification it posts shows the note and opens ViewActivity for it.
 */
package com.obrafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obrafen.android.activity.AlarmActivity;
import com.obrafen.android.activity.ViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class AlarmTest extends AppTestBase {

	@Test
	public void setFromTheViewerSchedulesTheNoteAndClearCancelsIt() {
		// A plain note of type 0, updated at 1000, with no remote id.
		long note = insertNote("Call", "mum", 0, 1000, "");
		ViewActivity viewer = start(ViewActivity.class, note);
		shadowOf(viewer).clickMenuItem(R.id.action_alarm_item);
		// The intent the viewer's alarm menu item started is used to build AlarmActivity, so the
		// note id travels as in the app.
		AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		View clear = activity.findViewById(R.id.clear_button);
		// The clear button is hidden while the note has no alarm.
		assertEquals(View.GONE, clear.getVisibility());
		activity.findViewById(R.id.set_button).performClick();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		long alarm_on = Long.parseLong(column(note, "alarm_on"));
		// alarm_on is stored in seconds and AlarmManager works in milliseconds, hence the division
		// by 1000.
		assertEquals(alarm_on, alarm.getTriggerAtMs() / 1000);
		assertEquals(note, shadowOf(alarm.operation).getSavedIntent().getLongExtra("note_id", 0));
		assertEquals("1", column(note, "has_alarm"));
		// The note's own id is stored as its alarm_event_id.
		assertEquals(String.valueOf(note), column(note, "alarm_event_id"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm scheduled for "));
		assertEquals(View.VISIBLE, clear.getVisibility());

		clear.performClick();
		// Clearing cancels the pending alarm, so nothing is left scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals("0", column(note, "has_alarm"));
		assertEquals("0", column(note, "alarm_on"));
		assertEquals(app.getString(R.string.not_set), ((TextView) activity.findViewById(R.id.current_alarm_text_view2)).getText().toString());
	}

	@Test
	public void eachFiredAlarmPostsNotificationThatOpensItsNote() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String[][] notes = {{"Call", "mum"}, {"Water", "plants"}};
		for (String[] title_content : notes) {
			long note = insertNote(title_content[0], title_content[1], 0, 1000, "");
			start(AlarmActivity.class, note).findViewById(R.id.set_button).performClick();
			// Firing sends the alarm's PendingIntent, and idle() then runs the main-looper work
			// that posts the notification.
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			idle();

			// Both rounds read index 0, so the check needs the note just fired to be the first
			// notification listed.
			Notification notification = shadowOf(notifications).getAllNotifications().get(0);
			assertEquals(title_content[0], shadowOf(notification).getContentTitle().toString());
			assertEquals(title_content[1], shadowOf(notification).getContentText().toString());
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(ViewActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(note, open.getLongExtra("note_id", 0));
		}
	}
}
