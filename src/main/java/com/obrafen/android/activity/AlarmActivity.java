/*
 * Lets the user view, schedule or clear a reminder alarm for a single note. onCreate reads the
 * note_id extra and queries that note's row through the content provider. It then loads typeface,
 * font size and theme preferences, and setupUI copies the row into fields and wires date and time
 * pickers that both edit one shared Calendar. The Set button schedules an AlarmManager broadcast
 * to AlarmReceiver and writes the alarm columns back to the row, while Clear cancels that
 * broadcast and zeroes those columns. The cursor stays open until onDestroy.
 */
package com.obrafen.android.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obrafen.android.AlarmReceiver;
import com.obrafen.android.Note;
import com.obrafen.android.R;
import com.obrafen.android.Util;

import java.util.Calendar;
import java.util.Date;

public class AlarmActivity extends Activity {
	private final static String tag = "AlarmActivity";
	
	/**
	 * Stays 0 when the launching intent carries no note_id extra.
	 */
	private long note_id = 0;
	private Cursor cursor;
	private SharedPreferences sharedPreferences;
	private String title;
	private int color;
	private int has_alarm;
	private int alarm_event_id;
	private long alarm_on;
	/**
	 * Shared by both picker callbacks and the Set button. It starts at the current time, or at the
	 * stored alarm when the note already has one.
	 */
	private Calendar alarm_calendar;

	private Typeface mTypeface;
	private int mBaseSize;
	private int mTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);           
		
		note_id = getIntent().getLongExtra("note_id", 0);
		cursor = getContentResolver().query(Note.Notes.CONTENT_URI, null, "_id = " + note_id, null, null);
		// setupUI reads its columns from the row this call positions on, so it must run after
		// this.
		cursor.moveToFirst();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		loadUISettings();
		setupUI();
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is kept open for the whole life of the activity and released only here.
		cursor.close();
	}

	/**
	 * Preferences are stored as strings and parsed to int. A typeface index below 3 picks a
	 * built-in face; higher values index typeface_paths after subtracting 3, so index 4 loads
	 * typeface_paths[1] from assets. Theme 0 means a white background, and any other value means
	 * black.
	 */
	public void loadUISettings() {       
        // Typeface
        int typeFaceIndex = Integer.valueOf(sharedPreferences.getString("typeface_setting", "0")); 
        if(typeFaceIndex < 3) {
            mTypeface = SettingActivity.typeface_default[typeFaceIndex];
        }
        else {

    		mTypeface = Typeface.createFromAsset(getAssets(),
    				SettingActivity.typeface_paths[typeFaceIndex - 3]);

        }

        // Font Size
        mBaseSize = Integer.valueOf(sharedPreferences.getString("font_size_setting", "30"));
        
        // Theme 
        mTheme = Integer.valueOf(sharedPreferences.getString("theme_setting", "1"));
	}	
	private void setupUI(){
		title = cursor.getString(cursor.getColumnIndex("title"));
		color = cursor.getInt(cursor.getColumnIndex("color"));
		has_alarm =  cursor.getInt(cursor.getColumnIndex("has_alarm"));
		alarm_event_id =  cursor.getInt(cursor.getColumnIndex("alarm_event_id"));
		alarm_on =  cursor.getLong(cursor.getColumnIndex("alarm_on"));
		
		// alarm_on is stored in seconds, hence the multiplication by 1000 when an alarm exists.
		alarm_calendar = Calendar.getInstance();
		if (has_alarm > 0)
			alarm_calendar.setTime(new Date(alarm_on * 1000));

		LinearLayout background_linear_layout = (LinearLayout) findViewById(R.id.background_linear_layout);
		
		LinearLayout headerView = (LinearLayout) findViewById(R.id.item_header_view);
		TextView titleTextView = (TextView) findViewById(R.id.item_title);
		View border = findViewById(R.id.item_row_border);
		
		TextView currentAlarmTextView = (TextView) findViewById(R.id.current_alarm_text_view);
		final TextView currentAlarmTextView2 = (TextView) findViewById(R.id.current_alarm_text_view2);
		View border2 = findViewById(R.id.item_row_border2);
		TextView newAlarmTextView = (TextView) findViewById(R.id.new_alarm_text_view);
		
		final Button dateButton = (Button) findViewById(R.id.date_button);
		final Button timeButton = (Button) findViewById(R.id.time_button);
		final Button clearButton = (Button) findViewById(R.id.clear_button);
		Button setButton = (Button) findViewById(R.id.set_button);
		
		// The dialog takes its starting date from alarm_calendar once, when it is built here.
		final DatePickerDialog dpd = new DatePickerDialog(
				AlarmActivity.this, 
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, 
							int month, int day) {
						// Only the date fields change, so the chosen hour and minute survive. The
						// month is zero-based in both DatePicker and Calendar.
						alarm_calendar.set(year, month, day);
						dateButton.setText(Util.getLocalTimeDate(alarm_calendar.getTimeInMillis()/1000));
					}
				}, alarm_calendar.get(Calendar.YEAR), 
				alarm_calendar.get(Calendar.MONTH),
				alarm_calendar.get(Calendar.DAY_OF_MONTH));
		
		// The picker runs in 24-hour mode, so use the 24-hour field
		final TimePickerDialog tpd = new TimePickerDialog(
				AlarmActivity.this, 
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The day is kept, and seconds and milliseconds keep the values set when
						// the Calendar was created or loaded.
						alarm_calendar.set(Calendar.HOUR_OF_DAY, hour);
						alarm_calendar.set(Calendar.MINUTE, minute);
						timeButton.setText(Util.getLocalTimeTime(alarm_calendar.getTimeInMillis()/1000));
					}	
				}, alarm_calendar.get(Calendar.HOUR_OF_DAY), 
				alarm_calendar.get(Calendar.MINUTE), true);

		// Set theme
		background_linear_layout.setBackgroundColor((mTheme == 0) ? Color.WHITE : Color.BLACK);

		// The item header
		headerView.setBackgroundColor(Util.light_color[color]);
		titleTextView.setText(title);
		titleTextView.setTypeface(mTypeface);
		// Multiplying before dividing keeps integer precision. With the default base of 30, the
		// title is 24 dip and the other text is 30 * 5/10 = 15 dip.
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 8/10);
		// color indexes both tables in Util, so it must lie between 0 and 7.
		border.setBackgroundColor(Util.dark_color[color]);
		
		currentAlarmTextView.setTypeface(mTypeface);
		currentAlarmTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5/10);
		currentAlarmTextView.setTextColor((mTheme == 0) ? Color.BLACK : Color.WHITE);
		currentAlarmTextView2.setTypeface(mTypeface);
		currentAlarmTextView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5/10);
		currentAlarmTextView2.setTextColor((mTheme == 0) ? Color.BLACK : Color.WHITE);
		// Without an alarm, the text view keeps whatever text the layout gives it.
		if(has_alarm > 0)
			currentAlarmTextView2.setText(Util.getLocalTimeFull(alarm_calendar.getTimeInMillis()/1000));
		clearButton.setTypeface(mTypeface);
		clearButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5/10);
		border2.setBackgroundColor((mTheme == 0) ? Color.BLACK : Color.WHITE);
		
		dateButton.setTypeface(mTypeface);
		dateButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5/10);
		timeButton.setTypeface(mTypeface);
		timeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5/10);
		setButton.setTypeface(mTypeface);
		setButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5/10);
		newAlarmTextView.setTypeface(mTypeface);
		newAlarmTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5/10);
		newAlarmTextView.setTextColor((mTheme == 0) ? Color.BLACK : Color.WHITE);	
		
		// Util expects seconds, so the Calendar's milliseconds are divided by 1000.
		dateButton.setText(Util.getLocalTimeDate(alarm_calendar.getTimeInMillis()/1000));
		dateButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dpd.show();
				
			}
		});
		timeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tpd.show();
				
			}
		});
		timeButton.setText(Util.getLocalTimeTime(alarm_calendar.getTimeInMillis()/1000));
	
		// The Clear button is only offered when an alarm exists, and the Set handler shows it
		// again.
		if (has_alarm==0) {
			clearButton.setVisibility(View.GONE);			
		}
		
		clearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AlarmActivity.this, AlarmReceiver.class);
				i.putExtra("note_id", note_id);
				// Uses the same intent target and request code ((int)note_id) as the Set handler,
				// so this PendingIntent matches the scheduled one and cancel removes it.
				PendingIntent sender = PendingIntent.getBroadcast(AlarmActivity.this, (int)note_id, i, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.cancel(sender);
				Toast.makeText(AlarmActivity.this, R.string.alarm_cancelled,
						Toast.LENGTH_LONG).show();
				// Resets the note's alarm columns and marks the row with is_upserted = 1, as Set
				// also does.
				ContentValues clear = new ContentValues();
				clear.put("has_alarm", false);
				clear.put("alarm_event_id", 0);
				clear.put("alarm_on", 0);
				clear.put("is_upserted", 1);
				getContentResolver().update(Note.Notes.CONTENT_URI, clear, "_id = "
						+ note_id, null);
				// Hiding Clear after cancelling keeps the screen in step with the row, which now
				// has no alarm.
				currentAlarmTextView2.setText(getResources().getString(R.string.not_set));
				clearButton.setVisibility(View.GONE);			
			}
		});
		setButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set up the pending intent
				Intent i = new Intent(AlarmActivity.this, AlarmReceiver.class);
				i.putExtra("note_id", note_id);
				// FLAG_UPDATE_CURRENT reuses one PendingIntent per note, so setting a new alarm
				// replaces the previous one instead of adding a second.
				PendingIntent sender = PendingIntent.getBroadcast(AlarmActivity.this, (int)note_id, i, PendingIntent.FLAG_UPDATE_CURRENT);
				// Get the alarm manager
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				// Set the alarm time
				long timeMillisec = alarm_calendar.getTimeInMillis();
				// RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A time already in
				// the past makes AlarmManager fire the alarm at once.
				am.set(AlarmManager.RTC_WAKEUP, timeMillisec, sender);
				// Notify when the alarm is scheduled
				Toast.makeText(
						AlarmActivity.this,
						getString(R.string.alarm_sheduled_for)
								+ Util.getLocalTimeFull(alarm_calendar.getTimeInMillis()/1000),
						Toast.LENGTH_LONG).show();
				ContentValues alarm = new ContentValues();
				alarm.put("has_alarm", true);
				// The alarm event id is the note's own id.
				alarm.put("alarm_event_id", note_id);
				// Stored in seconds, matching the way setupUI multiplies alarm_on by 1000 when it
				// reads the row.
				alarm.put("alarm_on", alarm_calendar.getTimeInMillis()/1000);
				alarm.put("is_upserted", 1);
				getContentResolver().update(Note.Notes.CONTENT_URI, alarm, "_id = "
						+ note_id, null);
				currentAlarmTextView2.setText(Util.getLocalTimeFull(alarm_calendar.getTimeInMillis()/1000));
				clearButton.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow simply finishes the activity. Every other item is left to the superclass.
		boolean toReturn = false;
		switch (item.getItemId())
        {
            case android.R.id.home:
            	finish();
            	toReturn = true;
            	break;
            default:
            	toReturn = super.onOptionsItemSelected(item);
                break;
        }
		return toReturn;
	}
}
