/*
 * Edits a single note or to-do item: a zero note_id from the starting intent means a new row, and
 * any other value means the row with that _id, read through the content resolver. onCreate binds
 * ApiService. Each onResume queries the row again, applies font and theme settings and fills the
 * fields once. onPause closes that cursor and, after a save, asks the service to sync. Saving
 * trims the text, derives a missing title, writes through Note.Notes.CONTENT_URI and finishes,
 * while back, home and discard go through a check that asks before dropping changes.
 */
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
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obrafen.android.ApiService;
import com.obrafen.android.Note;
import com.obrafen.android.R;
import com.obrafen.android.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends Activity{
	
/**
 * Index into Util.light_color, 0 to 7, set by the colour blocks; old_color keeps the stored value
 * so makeSureThingsSaved can tell whether it changed.
 */
private int color = 0;
private int old_color = 0;
private int type = 0; // 0 for normal; 1 for todo 
/**
 * Zero means a new note that is inserted on save; any other value is the _id of the row being
 * edited.
 */
private long note_id = 0;
private String title;
private String content;
private Typeface mTypeface;
private int mBaseSize;
private int mTheme;
/**
 * Set only after an insert or update; onPause reads it to decide whether to request a sync.
 */
private boolean note_saved;
// Set after the first resume fills the fields, so a later resume keeps the user's edits.
private boolean fields_filled;

private LinearLayout edit_title_wrapper;
private LinearLayout edit_content_wrapper;
private EditText edit_title;
private EditText edit_content;
private static final String tag = "EditActivity";
private SharedPreferences sharedPreferences;
/**
 * Opened in onResume and closed in onPause only when note_id is non-zero; setupUI, save and
 * getMarkModifiedStr all read the same row from it.
 */
private Cursor cursor;
/**
 * Null until onServiceConnected runs, and null again after a disconnect.
 */
private ApiService mApiService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing extra gives 0, so a plain start opens an empty new note.
		note_id = getIntent().getLongExtra("note_id",0);
		type = getIntent().getIntExtra("type",0);
		note_saved = false;
		Intent intent = new Intent(this, ApiService.class);
		// Bound for the activity's lifetime; onDestroy unbinds the same connection.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(note_id != 0){
			// Queried again on every resume because onPause closes the previous cursor;
			// moveToFirst positions it on the row that setupUI reads.
			cursor = getContentResolver().query(Note.Notes.CONTENT_URI, null, "_id = "+note_id, null, null);
			cursor.moveToFirst();
		}
		// Settings are reloaded on each resume, so changes made in the settings screen show on
		// return.
		loadUISettings();
		setupUI();
		
		//Get the intent that started this activity and extract the string
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    // This local type is the intent's MIME type and shadows the note-kind field for the rest
	    // of the method.
	    String type = intent.getType();
	    // The fields_filled check keeps a later resume from putting the shared text back over what
	    // the user has since edited.
	    if(Intent.ACTION_SEND.equals(action) && type != null && !fields_filled) {
	        if("text/plain".equals(type)) {
	                handleSendText(intent); 
	        } 
	    }
	    fields_filled = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(note_id != 0){
			cursor.close();
		}
		// Saving calls finish, so this pause follows a write; a pause without a save, or before
		// the service connects, requests no sync.
		if(mApiService!=null && note_saved)
			mApiService.sync_runnable(true);
	}
	
	public void loadUISettings(){
		// The preference is stored as a string. Indices below 3 pick a built-in typeface, and
		// higher ones map to an asset path with the offset removed, e.g. 4 loads
		// typeface_paths[1].
		int typeFaceIndex = Integer.valueOf(sharedPreferences.getString("typeface_setting", "0"));
		if( typeFaceIndex < 3 ){
			mTypeface = SettingActivity.typeface_default[typeFaceIndex];
		}else{
			mTypeface = Typeface.createFromAsset(getAssets(), SettingActivity.typeface_paths[typeFaceIndex-3]);
		}
		mBaseSize = Integer.valueOf(sharedPreferences.getString("font_size_setting", "30"));
		mTheme = Integer.valueOf(sharedPreferences.getString("theme_setting", "1"));
	}
	
	private void setupUI(){	
		LinearLayout background_linear_layout = (LinearLayout)findViewById(R.id.background_linear_layout);
		// Theme 0 gives a white background with black text; any other value, including the default
		// 1, gives the reverse.
		background_linear_layout.setBackgroundColor(mTheme==0?Color.WHITE:Color.BLACK);
		
		edit_title_wrapper = (LinearLayout) findViewById(R.id.edit_title_wrapper);
		edit_content_wrapper = (LinearLayout) findViewById(R.id.edit_content_wrapper);
		
		edit_title = (EditText)findViewById(R.id.edit_title);
		edit_title.setTypeface(mTypeface);
		// Integer arithmetic halves the base size: the default 30 gives 15 dip, and 31 gives
		// 155/10 = 15.
		edit_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize*5/10);
		edit_title.setTextColor(mTheme==0?Color.BLACK:Color.WHITE);
		edit_title.setBackgroundColor(mTheme==0?Color.WHITE:Color.BLACK);
		
		edit_content = (EditText)findViewById(R.id.edit_content);
		edit_content.setTypeface(mTypeface);
		edit_content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize*5/10);
		edit_content.setTextColor(mTheme==0?Color.BLACK:Color.WHITE);
		edit_content.setBackgroundColor(mTheme==0?Color.WHITE:Color.BLACK);
				
		View view_color_block_0 = findViewById(R.id.view_color_block_0);
		view_color_block_0.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
		    	// Each block previews its colour on the title wrapper and records the index;
		    	// nothing is written until save.
		    	edit_title_wrapper.setBackgroundColor(Util.light_color[0]);
		    	color = 0;
		    }
		});
		View view_color_block_1 = findViewById(R.id.view_color_block_1);
		view_color_block_1.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
		    	edit_title_wrapper.setBackgroundColor(Util.light_color[1]);
		    	color = 1;
		    }
		});
		View view_color_block_2 = findViewById(R.id.view_color_block_2);
		view_color_block_2.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
		    	edit_title_wrapper.setBackgroundColor(Util.light_color[2]);
		    	color = 2;
		    }
		});
		View view_color_block_3 = findViewById(R.id.view_color_block_3);
		view_color_block_3.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
		    	edit_title_wrapper.setBackgroundColor(Util.light_color[3]);
		    	color = 3;
		    }
		});
		View view_color_block_4 = findViewById(R.id.view_color_block_4);
		view_color_block_4.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
		    	edit_title_wrapper.setBackgroundColor(Util.light_color[4]);
		    	color = 4;
		    }
		});
		View view_color_block_5 = findViewById(R.id.view_color_block_5);
		view_color_block_5.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
		    	edit_title_wrapper.setBackgroundColor(Util.light_color[5]);
		    	color = 5;
		    }
		});
		View view_color_block_6 = findViewById(R.id.view_color_block_6);
		view_color_block_6.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
		    	edit_title_wrapper.setBackgroundColor(Util.light_color[6]);
		    	color = 6;
		    }
		});
		View view_color_block_7 = findViewById(R.id.view_color_block_7);
		view_color_block_7.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
		    	edit_title_wrapper.setBackgroundColor(Util.light_color[7]);
		    	color = 7;
		    }
		});
		
		// Taps on the area around the content field focus it and toggle the soft keyboard.
		edit_content_wrapper.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
		    	edit_content.requestFocus();
		    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		    }
		});
		
		// Runs only on the first resume of an existing note; the stored type replaces the intent
		// extra, so hints and to-do trimming follow the row.
		if(note_id != 0 && !fields_filled){
			title = cursor.getString(cursor.getColumnIndex("title"));
			content = cursor.getString(cursor.getColumnIndex("content"));
			type = cursor.getInt(cursor.getColumnIndex("type"));
			// old_color must start equal to the stored value for the unchanged check in
			// makeSureThingsSaved.
			color = old_color = cursor.getInt(cursor.getColumnIndex("color"));
			edit_title_wrapper.setBackgroundColor(Util.light_color[old_color]);
			edit_title.setText(title);
			edit_content.setText(content);
		}
		if(type == 0){
			edit_title.setHint(R.string.note_title);
			edit_content.setHint(R.string.note_hint);
		}else{
			edit_title.setHint(R.string.todo_title);
			edit_content.setHint(R.string.todo_hint);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch (item.getItemId()) {
		// Up and discard share the back-button path: leave at once when nothing changed, otherwise
		// ask first.
		case android.R.id.home:
			makeSureThingsSaved();
			break;
		case R.id.action_discard_item:
			makeSureThingsSaved();
			break;
		case R.id.action_save_item:
			title = edit_title.getText().toString().trim();
			content = edit_content.getText().toString().trim();
			// Nothing is written and note_saved stays false, so onPause requests no sync.
			if(title.length() == 0 && content.length() == 0){
				Toast.makeText(this, R.string.nothing_to_save, Toast.LENGTH_LONG).show();
				finish();
				break;
			}
			if(title.length() == 0){
				// use the first line of the content as title
				int first_break = content.indexOf('\n');
				// With no newline the whole content becomes the title.
				title = first_break < 0 ? content : content.substring(0, first_break);
			}
			
			if(type == 1){	// todo
				// Blank lines are dropped and each kept item is trimmed, with a newline before
				// every kept item after index 0. Since content is already trimmed, item 0 is
				// non-blank whenever content is non-empty; e.g. "a\n\n  b" becomes "a\nb".
				String[] todo_items = content.split("\n");
				String trimmed_todo_content = "";
				for(int i = 0; i<todo_items.length; i++){
					if(todo_items[i].trim().length() != 0){
						if(i == 0)
							trimmed_todo_content = trimmed_todo_content + todo_items[i].trim();
						else
							trimmed_todo_content = trimmed_todo_content + "\n" + todo_items[i].trim();
					}
				}
				content = trimmed_todo_content;
			}
			
			if( note_id == 0 ) {
				// add a note
				ContentValues values = new ContentValues();
				values.put("title", title);
				values.put("content", content);
				// The modulo keeps colour in 0..7 and type in 0..1; both timestamps are seconds
				// since the epoch.
				values.put("color", color%8);
				values.put("type", type%2);
				values.put("created_on", System.currentTimeMillis()/1000);
				values.put("updated_on", System.currentTimeMillis()/1000);
				values.put("is_upserted", 1);
				values.put("is_deleted", 0);
				values.put("shared_by", 0);
				values.put("shared_list", "[]");
				values.put("remote_id", "");
				getContentResolver().insert(Note.Notes.CONTENT_URI, values);
			} else {
				// update a note
				ContentValues values = new ContentValues();
				values.put("title", title);
				values.put("content", content);
				values.put("color", color%8);
				values.put("updated_on", System.currentTimeMillis()/1000);
				values.put("is_upserted", 1);
				if(cursor.getInt(cursor.getColumnIndex("shared_by"))>1)
					values.put("shared_list", getMarkModifiedStr());
				getContentResolver().update(Note.Notes.CONTENT_URI, values, "_id = "+note_id, null);
			}
			// Set before finish so the onPause that follows sees it.
			note_saved = true;
			finish();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}
	    return returnVal;
	}
	
	@Override
	public void onBackPressed(){
		Log.d(tag, "onBackPressed Called");
		makeSureThingsSaved();
	}
 
	
	/**
	 * Compares the trimmed field text with what setupUI loaded; title and content are read only in
	 * the existing-note branch, where that load has run.
	 */
	private void makeSureThingsSaved(){
		String new_title = edit_title.getText().toString().trim();
		String new_content = edit_content.getText().toString().trim();

		if( note_id == 0 ){	// add a note
			// A new note with both fields blank closes without asking.
			if( new_title.length() == 0 && new_content.length() == 0){
				finish();
			}else{
				showConfirmDialog();
			}
		} else {	// update a note
			if( title.trim().equals(new_title) 
					&& content.trim().equals(new_content) && old_color == color){
				finish();
			}else{
				showConfirmDialog();
			}
		}
		
	}
	
	private void showConfirmDialog(){
		// Only the positive button closes the editor, dropping the edits; the negative one just
		// dismisses the dialog and editing continues.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	finish();
		            break;
		        }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.sure_about_discard_change))
			.setPositiveButton(R.string.action_discard_item, dialogClickListener)
		    .setNegativeButton(R.string.action_cancel, dialogClickListener).show();
	}
	
	/**
	 * Entries whose trimmed email equals the stored email preference get action "m" and an
	 * action_on time in seconds, and all others get action "n". A JSON parse error leaves the
	 * result as the empty string.
	 */
	private String getMarkModifiedStr(){
		String email = sharedPreferences.getString("email", "");
		String shared_list = cursor.getString(cursor.getColumnIndex("shared_list"));
		String new_shared_list = "";
		try {
			JSONArray jsonArraySharedList = new JSONArray(shared_list);
			JSONArray newJsonArraySharedList = new JSONArray();
			for(int i = 0; i<jsonArraySharedList.length(); i++){
				JSONObject jo = jsonArraySharedList.getJSONObject(i);
				if(jo.getString("email").trim().equals(email)){
					jo.put("action", "m");
					jo.put("action_on", System.currentTimeMillis()/1000);
				}else{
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
	
	
	
	/**
	 * Called only for a text/plain ACTION_SEND; a subject, when present, becomes the title as is.
	 */
	void handleSendText(Intent intent) {
	    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	    String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
	    if(subject!=null)
	    	Log.i(tag, subject);
	    else
	    	Log.i(tag,"No subject");
	    if (sharedText != null) {
	    	// Without a subject the title is cut at the first newline or the first space at or
	    	// after index 20, whichever is earlier. For "Meeting notes for tomorrow
	    	// afternoon\nAgenda" the newline is at 36 and that space at 26, giving "Meeting notes
	    	// for tomorrow".
	    	if(subject == null){
		    	int first_break = sharedText.indexOf('\n');
		    	if(first_break < 0){
		    		first_break = sharedText.length();
		    	}
		    	int far_space = sharedText.indexOf(' ', 20);
		    	if(far_space < 0){
		    		far_space = sharedText.length();
		    	}
		    	int break_point = Math.min(first_break, far_space);
		        edit_title.setText(sharedText.subSequence(0, break_point));
	    	}
	    	else
	    		edit_title.setText(subject);
	        // The whole shared text, including the part used for the title, goes into the content.
	        edit_content.setText(sharedText);
	    }
	}
	
	
	 /** Callback for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
       
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(tag, "onServiceConnected() is called"); 
            // The binder is cast to ApiService.LocalBinder to reach the service instance, which
            // onPause then uses for syncing.
            ApiService.LocalBinder binder = (ApiService.LocalBinder) service;
            mApiService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the reference makes onPause skip the sync request until the service
			// connects again.
			mApiService = null;
		}
     };


	
}
