/*
 * Shows the app's preferences screen from an XML resource and adds click handlers for login or
 * logout, a contact email, a store review page and a notes backup. Whether the user counts as
 * logged in depends on the stored "apikey" preference. That decides the account entry's title, its
 * click action and whether the two accept settings are enabled. While the screen is resumed it
 * listens for preference changes: the display keys raise the display_setting_changed flag, and the
 * accept-notes key is sent to ApiHelper on a background thread. onResume restarts the screen when
 * login_status_changed is set, then clears that flag.
 */
package com.obrafen.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.obrafen.android.ApiHelper;
import com.obrafen.android.Note;
import com.obrafen.android.R;
import com.obrafen.android.Util;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * general setting view
 * including display settings, show login/logout button, backup notes, contact developer, write review
 */
public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Preference keys shared with other screens. Theme, typeface and font size are stored as
     * strings and parsed to integers by readers such as ShareActivity.
     */
    public final static String theme_setting = "theme_setting";
    public final static String typeface_setting = "typeface_setting";
    public final static String font_size_setting = "font_size_setting";
    public final static String todo_reorder_setting = "todo_reorder_setting";
    public final static String accept_notes_setting = "accept_notes_setting";
    public final static String accept_alarms_setting = "accept_alarms_setting";
    /**
     * Boolean flag keys kept in the same preferences. display_setting_changed is set in this class
     * and never reset here; login_status_changed is only read and cleared here, in onResume.
     */
    public final static String display_setting_changed = "display_setting_changed";
    public final static String login_status_changed = "login_status_changed";

    // default font types (supported by android core).
    public final static Typeface[] typeface_default = new Typeface[] {
            Typeface.SANS_SERIF,
            Typeface.SERIF,
            Typeface.MONOSPACE,
    };

    // customized font list from assets
    public final static String[] typeface_paths =new String[] {
            "fonts/Capture_it.ttf",
            "fonts/Cartoonist_Hand_Bold.ttf",
            "fonts/Caviar_Dreams.ttf",
            "fonts/Caviar_Dreams_Bold.ttf",
            "fonts/Chunk_five.otf",
            "fonts/ComicSans.ttf",
            "fonts/DancingScript-Regular.otf",
            "fonts/daniel.ttf",
            "fonts/Kaushan.otf",
            "fonts/LobsterTwo-Regular.otf",
            "fonts/LobsterTwo-Bold.otf",
            "fonts/OldStandard.ttf",
            "fonts/OldStandard-Bold.ttf",
            "fonts/Quicksand.otf",
            "fonts/Quicksand-Bold.otf",
            "fonts/SEASRN.ttf",
            "fonts/SourceSans.otf",
            "fonts/SourceSansPro-Bold.otf",
            "fonts/whitrabt.ttf",
    };

    private final String tag = "SettingActivity";

    /**
     * Default shared preferences, assigned in onCreate and used by the click handlers, onResume
     * and the logout dialog.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // An empty default means no saved key, which this screen treats as logged out.
        String apikey = sharedPreferences.getString("apikey", "");
        Preference account_login = findPreference("account_login");
        Preference accept_notes_setting = findPreference("accept_notes_setting");
        Preference accept_alarms_setting = findPreference("accept_alarms_setting");

        //if login, show logout button
        if (apikey.length() > 1) {
            account_login.setTitle("Logout");
            // The summary shows the stored account email, or nothing if none is saved.
            account_login.setSummary(sharedPreferences.getString("email", ""));
            account_login.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showLogoutDialog();
                    // Returning true marks the click as handled, so the preference's default click
                    // handling does not run.
                    return true;
                }
            });

            // The accept settings are enabled only while a key exists, because changes to them are
            // sent with that key.
            accept_notes_setting.setEnabled(true);
            accept_alarms_setting.setEnabled(true);
        } else {
            //if not login, show login button
            account_login.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getBaseContext(), LoginActivity.class));
                    return true;
                }
            });

            accept_notes_setting.setEnabled(false);
            accept_alarms_setting.setEnabled(false);
        }

        //contact developer
        Preference contact_developer = findPreference("contact_developer");
        contact_developer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The chooser lists the apps that accept ACTION_SEND, so the user picks where the
                // mail is composed.
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "From Android ABI Notes user");
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                return true;
            }
        });

        //write review
        Preference write_review = findPreference("write_review");
        write_review.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The market scheme opens the store app. If no activity can handle it,
                    // ActivityNotFoundException falls through to the web page for the same package
                    // id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.obrafen.android")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.obrafen.android")));
                }
                return true;
            }
        });

        //backup notes
        Preference backup = findPreference("backup");
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                backup();
                return true;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered in onResume and removed in onPause, so change callbacks
        // arrive only while this screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        //if login/logout status changed, restart <this> activity
        boolean isSettingChanged = sharedPreferences.getBoolean(login_status_changed, false);
        if (isSettingChanged) {
            Log.i(tag, "display setting changed");
            // The screen restarts instead of refreshing because the account entry and the accept
            // settings are chosen only in onCreate.
            startActivity(new Intent(getBaseContext(), SettingActivity.class));
            finish();

            // The flag is cleared after the restart is requested so the new instance's onResume
            // does not restart again. commit writes synchronously, so the cleared value is stored
            // before this method returns.
            sharedPreferences.edit().putBoolean(login_status_changed, false).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        Log.d(tag, "CHANGED PREFERENCE IS: " + key);

        // Only these three keys count as display changes. Other keys, including the accept
        // settings, leave the flag untouched.
        if (key.equals(theme_setting) || key.equals(typeface_setting) || key.equals(font_size_setting)) {
            sharedPreferences.edit().putBoolean(display_setting_changed, true).commit();
        }

        if (key.equals(accept_notes_setting)) {
            final String apikey = sharedPreferences.getString("apikey", "");
            // The default of true applies when the key has never been stored.
            final boolean allow = sharedPreferences.getBoolean(accept_notes_setting, true);

            // Without a key nothing is sent and only the local value changes. With one, the
            // ApiHelper call runs on its own thread and its result is not checked.
            if (apikey.length() >= 1) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ApiHelper.allowNoteApi(apikey, allow);
                    }
                }).start();
            }
        }
    }

    //logout button dialog
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage("Please confirm to logout")
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty key marks the user as logged out; the stored email stays. The
                        // restart below reruns onCreate, which now sees the empty key and shows
                        // the login entry.
                        sharedPreferences.edit().putString("apikey", "").commit();
                        Toast.makeText(getBaseContext(), "You've logged out.", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getBaseContext(), SettingActivity.class));
                        finish();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
        ;
        // create() builds a dialog that is not kept, and show() builds and shows its own.
        builder.create();
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            // The home arrow enabled in onCreate just finishes this screen, going back to the
            // screen that opened it.
            case android.R.id.home:
                finish();

                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    void backup() {
        // Backups go to an "abinotes" folder at the top of public external storage. mkdirs runs
        // before the mount check and does nothing if the folder already exists.
        File path = Environment.getExternalStoragePublicDirectory("abinotes");
        String file_name = Util.getBackupFileName();

        path.mkdirs();
        File output_file = new File(path, file_name);
        Log.i(tag, path.toString());

        String external_storage_state = Environment.getExternalStorageState();
        // If storage is not mounted the method only logs and returns, so the user gets no feedback
        // and no file.
        if (!Environment.MEDIA_MOUNTED.equals(external_storage_state)) {
            Log.i(tag, "Path not mounted");
        } else {
            // Null projection, selection and sort order fetch every column of every row, including
            // rows flagged is_deleted.
            Cursor cursor = this.getContentResolver().query(Note.Notes.CONTENT_URI, null, null, null, null);

            JSONArray ja = new JSONArray();
            String string_to_store = "";
            try {
                while (cursor.moveToNext()) {
                    JSONObject jo = new JSONObject();

                    // The provider's _id is saved under the key "id"; every other key keeps its
                    // column name.
                    jo.put("id", cursor.getInt(cursor.getColumnIndex("_id")));

                    jo.put("color", cursor.getInt(cursor.getColumnIndex("color")));
                    jo.put("title", cursor.getString(cursor.getColumnIndex("title")));
                    jo.put("content", cursor.getString(cursor.getColumnIndex("content")));
                    jo.put("category", cursor.getString(cursor.getColumnIndex("category")));
                    jo.put("type", cursor.getInt(cursor.getColumnIndex("type")));

                    // Times and flags are stored as the ints that getInt returns, with no
                    // conversion.
                    jo.put("created_on", cursor.getInt(cursor.getColumnIndex("created_on")));
                    jo.put("updated_on", cursor.getInt(cursor.getColumnIndex("updated_on")));

                    jo.put("has_alarm", cursor.getInt(cursor.getColumnIndex("has_alarm")));
                    jo.put("alarm_on", cursor.getInt(cursor.getColumnIndex("alarm_on")));
                    jo.put("alarm_event_id", cursor.getInt(cursor.getColumnIndex("alarm_event_id")));

                    jo.put("shared_by", cursor.getInt(cursor.getColumnIndex("shared_by")));
                    jo.put("shared_list", cursor.getString(cursor.getColumnIndex("shared_list")));
                    jo.put("remote_id", cursor.getString(cursor.getColumnIndex("remote_id")));

                    jo.put("is_deleted", cursor.getInt(cursor.getColumnIndex("is_deleted")));
                    jo.put("is_upserted", cursor.getInt(cursor.getColumnIndex("is_upserted")));

                    ja.put(jo);
                }
                // The indent of 4 spaces per level makes the file readable. If any put throws, the
                // loop stops and string_to_store stays empty, so an empty file is still written
                // below.
                string_to_store = ja.toString(4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();

            try {
                // FileOutputStream creates the file or truncates an existing one. The inner
                // finally closes it even when write throws, and the outer catch only logs.
                // getBytes uses the platform default charset.
                FileOutputStream a_file = new FileOutputStream(output_file);
                try {
                    a_file.write(string_to_store.getBytes());
                } finally {
                    a_file.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
