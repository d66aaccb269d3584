/*
 * Turns an alarm broadcast into a notification for one note: it reads the note_id extra, looks
 * that row up through the notes content provider to get its title and content, and posts a
 * notification whose tap opens ViewActivity for the same id.
 */
package com.obrafen.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obrafen.android.activity.ViewActivity;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver";
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(TAG, "AlarmReceiver onReceive()");
    	
		// A broadcast without the extra yields id 0, and the query then selects _id = 0.
		long note_id = intent.getLongExtra("note_id", 0);
		
    	Cursor row = context.getContentResolver().query(
    			Note.Notes.CONTENT_URI, null, "_id = " + note_id, null, null);
		row.moveToFirst();
    	
		Intent i = new Intent(context, ViewActivity.class);
		i.putExtra("note_id", note_id);
		// Using the note id as the request code keeps one PendingIntent per note, and
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)note_id, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(row.getString(row.getColumnIndex("title")))
		        .setContentText(row.getString(row.getColumnIndex("content")));
		row.close();
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		mBuilder.setAutoCancel(true);
		
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(1, mBuilder.build());
    }
}
