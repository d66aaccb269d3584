/*
 * Shows who one note is shared with and lets the user add or remove a share through ApiHelper.
 * onCreate loads the note row by the "note_id" intent extra into a cursor that stays open until
 * onDestroy. It then reads the display preferences kept by SettingActivity and builds a header
 * plus a list adapter from the row's shared_list JSON array. Adding a share goes through an email
 * dialog, and removing one through a context menu on the list. Each path first checks for a stored
 * apikey and a non-empty remote_id, then calls the server on a worker thread. On success it writes
 * the returned list and its length back to the provider row and refreshes the adapter on the UI
 * thread.
 */
package com.obrafen.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrafen.android.ApiHelper;
import com.obrafen.android.Note;
import com.obrafen.android.R;
import com.obrafen.android.ShareAdapter;
import com.obrafen.android.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share list UI
 */
public class ShareActivity extends Activity {
    private static final String tag = "ShareActivity";
    /**
     * The shown note's row, positioned by moveToFirst in onCreate. Later, the dialog handler and
     * the worker threads read title, color, shared_list and remote_id from it.
     */
    private Cursor cursor;
    /**
     * Defaults to 0 when the intent has no note_id extra.
     */
    private long note_id = 0;
    private SharedPreferences sharedPreferences;
    private ShareAdapter shareAdapter;

    private String title;
    private int color;
    private int mTheme;
    private int mBaseSize;
    private Typeface mTypeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        note_id = getIntent().getLongExtra("note_id", 0);
        // The id is joined into the selection text instead of being passed as an argument. Because
        // it is a long, it can only form a number.
        cursor = getContentResolver().query(
                Note.Notes.CONTENT_URI,
                null,
                "_id = " + note_id,
                null,
                null);
        // If no row matches, moveToFirst returns false and setupUI has no row to read from.
        cursor.moveToFirst();

        loadUISettings();
        setupUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor stays open for the activity's whole life because the dialog and the worker
        // threads read remote_id from it.
        cursor.close();
    }

    public void loadUISettings() {
        // Uses the same index scheme as SettingActivity: 0 to 2 pick built-in faces, and higher
        // values load typeface_paths[index - 3]. For example, "4" loads
        // fonts/Cartoonist_Hand_Bold.ttf.
        int t_face = Integer.valueOf(sharedPreferences.getString(SettingActivity.typeface_setting, "0"));
        if (t_face < 3) {
            mTypeface = SettingActivity.typeface_default[t_face];
        } else {
            mTypeface = Typeface.createFromAsset(getAssets(), SettingActivity.typeface_paths[t_face - 3]);
        }

        // The defaults of 30 and 1 apply when these keys were never saved. setupUI treats theme 0
        // as light and any other value as dark.
        mBaseSize = Integer.valueOf(sharedPreferences.getString(SettingActivity.font_size_setting, "30"));
        mTheme = Integer.valueOf(sharedPreferences.getString(SettingActivity.theme_setting, "1"));
    }

    private void setupUI() {
        title = cursor.getString(cursor.getColumnIndex("title"));
        color = cursor.getInt(cursor.getColumnIndex("color"));

        LinearLayout background_linear_layout = (LinearLayout) findViewById(R.id.background_linear_layout);
        LinearLayout headerView = (LinearLayout) findViewById(R.id.item_header_view);
        TextView titleTextView = (TextView) findViewById(R.id.item_title);
        View border = findViewById(R.id.item_row_border);
        TextView shareByTextView = (TextView) findViewById(R.id.shared_by_text_view);
        View border2 = findViewById(R.id.item_row_border2);
        ListView share_listView = (ListView) findViewById(R.id.share_listview);

        // Theme 0 gives a white background with black text and border, and other values invert
        // this.
        background_linear_layout.setBackgroundColor(mTheme == 0 ? Color.WHITE : Color.BLACK);

        // The note's color value indexes Util's two color tables: the light one for the header and
        // the dark one for the border.
        headerView.setBackgroundColor(Util.light_color[color]);

        titleTextView.setText(title);
        titleTextView.setTypeface(mTypeface);
        // Sizes scale from the base with integer math. A base of 30 gives 24 dip for the title and
        // 15 dip for the shared-by label.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 8 / 10);

        border.setBackgroundColor(Util.dark_color[color]);

        shareByTextView.setTypeface(mTypeface);
        shareByTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mBaseSize * 5 / 10);
        shareByTextView.setTextColor(mTheme == 0 ? Color.BLACK : Color.WHITE);

        border2.setBackgroundColor(mTheme == 0 ? Color.BLACK : Color.WHITE);

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        try {
            // shared_list holds a JSON array with one object per share. On a JSONException the
            // error is only logged, and the adapter gets whatever objects were read before it,
            // possibly none.
            JSONArray share_array = new JSONArray(cursor.getString(cursor.getColumnIndex("shared_list")));
            for (int i = 0; i < share_array.length(); i++) {
                list.add(share_array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        shareAdapter = new ShareAdapter(this, list.toArray(new JSONObject[list.size()]));
        share_listView.setAdapter(shareAdapter);
        // Registering lets a long press open a context menu, and onCreateContextMenu acts only for
        // this view's id.
        registerForContextMenu(share_listView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                isHandled = true;
                break;

            // This entry comes from R.menu.share_item and opens the email dialog.
            case R.id.action_add_share:
                showAddShareDialog();

                isHandled = true;
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.share_listview) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The header shows the user at the long-pressed row, looked up in the adapter by
            // position.
            menu.setHeaderTitle(shareAdapter.getUserNameFromPosition(info.position));
            // Item id 0 is the value onContextItemSelected matches to stop sharing with that user.
            menu.add(0, 0, 0, R.string.action_stop_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Declared final so the worker thread can still read the pressed position after this
        // method returns.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Log.i(tag, "share list context menu position" + info.position);
        boolean isHandled;

        switch (item.getItemId()) {
            case 0:
                // The checks and the server call run on this worker thread, and only toasts and
                // the adapter refresh are posted back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String apikey = sharedPreferences.getString("apikey", "");
                        String remote_id = cursor.getString(cursor.getColumnIndex("remote_id"));
                        String user_id = shareAdapter.getUserIdFromPosition(info.position);

                        // Toasts go to the UI thread, so this worker ends after each outcome.
                        if (apikey.length() < 1) {
                            showToast(getString(R.string.login_first));
                        } else if (remote_id.length() < 1|| user_id.length() < 1) {
                            showToast(getString(R.string.not_synced_try_later));
                        } else {
                            // A non-zero result_code is a failure whose message is shown as given.
                            // On zero, data carries the updated share list as a JSON array string.
                            ApiHelper.SimpleResult simpleResult = ApiHelper.removeShareApi(apikey, remote_id, user_id);
                            int result_code = simpleResult.result_code;
                            String result_msg = simpleResult.result_msg;
                            String shared_list = simpleResult.data;

                            if (result_code != 0){
                                showToast(result_msg);
                            } else {
                                try {
                                    JSONArray ja = new JSONArray(shared_list);

                                    ContentValues values = new ContentValues();
                                    // shared_by stores how many shares remain, so removing one of
                                    // three stores 2. The row is matched by remote_id, not by the
                                    // local _id.
                                    values.put("shared_list", shared_list);
                                    values.put("shared_by", ja.length());
                                    getContentResolver().update(Note.Notes.CONTENT_URI, values, "remote_id = ?", new String[] {remote_id});

                                    // optJSONObject gives null for elements that are not objects,
                                    // so the list can hold nulls.
                                    final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                                    for (int i = 0; i < ja.length(); i++) {
                                        list.add(ja.optJSONObject(i));
                                    }
                                    // The adapter's values are swapped on the UI thread, right
                                    // before the list is told to redraw.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            shareAdapter.updateValues(list.toArray(new JSONObject[list.size()]));
                                            shareAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }).start();

                isHandled = true;
                break;
            default:
                isHandled = super.onContextItemSelected(item);
                break;
        }

        return isHandled;
    }

    private void showAddShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The input field is built in code and set as the dialog's view instead of being inflated
        // from a layout.
        final EditText emailEditText = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        emailEditText.setLayoutParams(lp);
        emailEditText.setHint(R.string.user_email_want_share_with);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        builder
                .setMessage(R.string.email_address)
                .setView(emailEditText)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Validation only checks that the text is not empty and contains "@". For
                        // example, "a@b" passes and "ab" fails.
                        final String email = emailEditText.getText().toString().trim();
                        final String apikey = sharedPreferences.getString("apikey", "");
                        // This is read on the UI thread when OK is pressed, from the row loaded in
                        // onCreate.
                        final String remote_id = cursor.getString(cursor.getColumnIndex("remote_id"));

                        if (email.length() < 1 || !email.contains("@")) {
                            Toast.makeText(ShareActivity.this, R.string.not_valid_email_address, Toast.LENGTH_LONG).show();
                        } else if (apikey.length() < 1) {
                            Toast.makeText(ShareActivity.this, R.string.login_first, Toast.LENGTH_LONG).show();
                        } else if (remote_id.length() < 1) {
                            Toast.makeText(ShareActivity.this, R.string.not_synced_try_later, Toast.LENGTH_LONG).show();
                        } else {
                            // The server call starts only after all three checks pass. The dialog
                            // closes at once, without waiting for the result.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // This follows the same contract as removeShareApi: a zero
                                    // code means data holds the full updated share list.
                                    ApiHelper.SimpleResult simpleResult = ApiHelper.addShareApi(apikey, remote_id, email);

                                    int result_code = simpleResult.result_code;
                                    String result_msg = simpleResult.result_msg;
                                    String shared_list = simpleResult.data;

                                    if (result_code != 0){
                                        showToast(result_msg);
                                    } else {
                                        try {
                                            JSONArray ja = new JSONArray(shared_list);

                                            ContentValues values = new ContentValues();
                                            values.put("shared_list", shared_list);
                                            values.put("shared_by", ja.length());
                                            // Every provider row with this remote_id gets the new
                                            // list and the count, which is the array's length.
                                            getContentResolver().update(Note.Notes.CONTENT_URI, values, "remote_id = ?", new String[] {remote_id});

                                            final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                                            for (int i = 0; i < ja.length(); i++) {
                                                list.add(ja.optJSONObject(i));
                                            }
                                            // The adapter is swapped on the UI thread because the
                                            // list view reads from it there.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    shareAdapter.updateValues(list.toArray(new JSONObject[list.size()]));
                                                    shareAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                            // When a check fails this line is skipped, but AlertDialog buttons
                            // close the dialog by default anyway.
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
        });

        // create() returns a dialog that is not kept, and show() creates and shows its own.
        builder.create();
        builder.show();
    }

    // Shows a toast from a worker thread on the UI thread.
    private void showToast(final CharSequence text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

}
