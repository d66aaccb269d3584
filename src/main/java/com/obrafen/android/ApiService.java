/*
 * Bound, sticky service that syncs notes between the local notes content provider and a remote API
 * through ApiHelper. sync() first checks a server-supplied wait time. It then sends locally
 * deleted notes and applies the reply's deletions and upserts; upsert_item also schedules alarms.
 * Next it sends locally changed notes and applies the second reply's deletions and confirmations
 * through confirm_upsert_item. Sync state lives in default SharedPreferences: apikey, wait_time,
 * last_update and time_stamp, the last three written together only after both API calls succeed.
 * The work methods are synchronized on the service, so a background sync from sync_runnable waits
 * for any direct call to finish; onCreate must run first because it creates the handler and
 * preferences.
 */
package com.obrafen.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.obrafen.android.Note.Notes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiService extends Service {

    private static final String tag = "ApiService";
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted to it run there even
     * when posted from the sync worker thread.
     */
    private Handler handler;
    /**
     * Returned from onBind so in-process clients can cast it to LocalBinder and call getService to
     * reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private SharedPreferences sharedPreferences;

    public class LocalBinder extends Binder {
        public ApiService getService() {
            return ApiService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.i(tag, "onCreated()");
        handler = new Handler();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is only logged.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Callable from the background sync thread because the Toast is built and shown inside a
     * runnable posted to the main-thread handler.
     */
    public synchronized void showToast(final int string_id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ApiService.this, string_id, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns at once; the new thread's sync call blocks until any other synchronized call on this
     * service finishes, prints any JSONException and discards the boolean result.
     */
    public synchronized void sync_runnable(final boolean force) {
        Log.i(tag, "sync_runnable() is called");
        new Thread(new Runnable() {
            public void run() {
                try {
                    sync(force);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns true only when both API calls report result_code 0 and every reply has been applied
     * and the sync markers saved; force skips the wait check but not the apikey check.
     */
    public synchronized boolean sync(final boolean force) throws JSONException {
        Log.i(tag, "sync() is called");
        // check whether needs to sync
        long wait_time = sharedPreferences.getLong("wait_time", 60);
        long last_update = sharedPreferences.getLong("last_update", 0);
        long current_UTC = System.currentTimeMillis()/1000;
        // Times are seconds since the epoch. Example: last_update 1000, wait_time 60, now 1030
        // gives 1030 < 1060, so an unforced sync stops and logs 30 seconds left.
        if (current_UTC < (last_update+wait_time) && !force) {
            Log.d(tag, "Cannot sync, need to wait more: " + Long.toString(last_update+wait_time-current_UTC));
            return false;
        }

        // get apikey
        String apikey = sharedPreferences.getString("apikey", "");
        // An empty key, the default and also what a result_code of 2 from the first call writes
        // back below, stops every sync until a new key is stored.
        if (apikey.length() < 1) {
            Log.d(tag, "apikey not found, skip sync");
            return false;
        }

        // read from content provider
        long time_stamp = sharedPreferences.getLong("time_stamp", 0);
        // Read once and passed to each upsert_item; when false, server alarms are neither stored
        // on the note nor scheduled.
        boolean accept_alarms = sharedPreferences.getBoolean("accept_alarms_setting", true);

        // locally deleted notes
        Cursor cursor = getContentResolver().query(
                Notes.CONTENT_URI,
                new String[]{
                        Notes._ID,
                        Notes.REMOTE_ID
                },
                Notes.IS_DELETED + "= 1",
                null,
                null
        );
        JSONArray jsonArray = new JSONArray();
        while(cursor.moveToNext()) {
            JSONObject jsonObject = new JSONObject()
                    .put("id", cursor.getInt(cursor.getColumnIndex(Notes._ID)))
                    .put("remote_id", cursor.getString(cursor.getColumnIndex(Notes.REMOTE_ID)));
            jsonArray.put(jsonObject);
        }
        cursor.close();
        Log.i(tag, "local deleted items: "+jsonArray.toString());

        // The stored time_stamp, 0 before the first successful sync, is sent with the locally
        // deleted notes; the reply carries server deletions in data and server changes in data2,
        // both as JSON array strings.
        ApiHelper.SimpleResult simpleResult = ApiHelper.syncApi(apikey, String.valueOf(time_stamp), jsonArray.toString());
        if (simpleResult.result_code == 0) {
            // delete
            JSONArray jsonArrayDeleted = new JSONArray(simpleResult.data);
            // Deletions match on remote_id, whose column name is also the JSON key; a local note
            // with no matching remote_id is unaffected.
            for (int i = 0; i < jsonArrayDeleted.length(); i++) {
                Log.d(tag, "delete item: " + i);
                JSONObject jsonObjectDeleted = jsonArrayDeleted.optJSONObject(i);
                getContentResolver().delete(
                        Notes.CONTENT_URI,
                        Notes.REMOTE_ID + " = ?",
                        new String[]{jsonObjectDeleted.optString(Notes.REMOTE_ID)}
                );
            }

            // upsert
            JSONArray jsonArrayUpdated = new JSONArray(simpleResult.data2);
            // Applied before the local-change query below; upsert_item clears is_upserted, so a
            // server copy overwrites a pending local edit of the same note and that note is not
            // sent back in this run.
            for (int i = 0; i < jsonArrayUpdated.length(); i++) {
                Log.d(tag, "upsert item: " + i);
                JSONObject jsonObjectUpdated = jsonArrayUpdated.optJSONObject(i);
                upsert_item(accept_alarms, jsonObjectUpdated);
            }

            // read
            cursor = getContentResolver().query(
                    Notes.CONTENT_URI,
                    new String[]{
                            Notes._ID,
                            Notes.TITLE,
                            Notes.CONTENT,
                            Notes.CATEGORY,
                            Notes.TYPE,
                            Notes.CREATED_ON,
                            Notes.UPDATED_ON,
                            Notes.COLOR,
                            Notes.HAS_ALARM,
                            Notes.ALARM_ON,
                            Notes.SHARED_BY,
                            Notes.REMOTE_ID,
                            Notes.SHARED_LIST
                    },
                    Notes.IS_DELETED + " = 0 and " + Notes.IS_UPSERTED + " = 1",
                    null,
                    null
            );
            jsonArray = new JSONArray();
            while(cursor.moveToNext()) {
                // has_alarm is stored as an integer and sent as a boolean; shared_list is stored
                // as a JSON array string and parsed back, so a stored value that is not a JSON
                // array throws JSONException out of sync.
                JSONObject jsonObject = new JSONObject()
                        .put("id", cursor.getInt(cursor.getColumnIndex(Notes._ID)))
                        .put("title", cursor.getString(cursor.getColumnIndex(Notes.TITLE)))
                        .put("content", cursor.getString(cursor.getColumnIndex(Notes.CONTENT)))
                        .put("category", cursor.getString(cursor.getColumnIndex(Notes.CATEGORY)))
                        .put("type", cursor.getInt(cursor.getColumnIndex(Notes.TYPE)))
                        .put("created_on", cursor.getInt(cursor.getColumnIndex(Notes.CREATED_ON)))
                        .put("updated_on", cursor.getInt(cursor.getColumnIndex(Notes.UPDATED_ON)))
                        .put("color", cursor.getInt(cursor.getColumnIndex(Notes.COLOR)))
                        .put("has_alarm", cursor.getInt(cursor.getColumnIndex(Notes.HAS_ALARM)) == 1)
                        .put("alarm_on", cursor.getInt(cursor.getColumnIndex(Notes.ALARM_ON)))
                        .put("shared_by", cursor.getInt(cursor.getColumnIndex(Notes.SHARED_BY)))
                        .put("remote_id", cursor.getString(cursor.getColumnIndex(Notes.REMOTE_ID)))
                        .put("shared_list", new JSONArray(cursor.getString(cursor.getColumnIndex(Notes.SHARED_LIST))));
                jsonArray.put(jsonObject);
            }
            cursor.close();
            Log.i(tag, "local upserted items: "+jsonArray.toString());

            // sync2 api: confirm upserted items have been upserted
            simpleResult = ApiHelper.sync2Api(apikey, String.valueOf(time_stamp), jsonArray.toString());
            if (simpleResult.result_code == 0) {
                // delete
                JSONArray jsonArraySync2Deleted = new JSONArray(simpleResult.data);
                for (int i = 0; i < jsonArraySync2Deleted.length(); i++) {
                    Log.d(tag, "delete item: " + i);
                    JSONObject jsonObjectDeleted = jsonArraySync2Deleted.optJSONObject(i);
                    getContentResolver().delete(
                            Notes.CONTENT_URI,
                            Notes.REMOTE_ID + " = ?",
                            new String[]{jsonObjectDeleted.optString(Notes.REMOTE_ID)}
                    );
                }

                // confirm upserted items have been upserted
                JSONArray jsonArrayConfirmed = new JSONArray(simpleResult.data2);
                for (int i = 0; i < jsonArrayConfirmed.length(); i++) {
                    Log.d(tag, "confirm upsert item: " + i);
                    JSONObject jsonObjectUpdated = jsonArrayConfirmed.optJSONObject(i);
                    confirm_upsert_item(jsonObjectUpdated);
                }

                // Written in one commit after both replies are applied: the server's wait_time
                // throttles the next unforced sync, last_update becomes now in seconds, and the
                // server timestamp is sent next time. If an earlier step throws, none change and
                // the next sync sends the old time_stamp.
                sharedPreferences.edit().putLong("wait_time", simpleResult.wait_time).putLong("last_update", System.currentTimeMillis()/1000).putLong("time_stamp", simpleResult.timestamp).commit();
                return true;
            } else {
                // A key error from the second call only shows the toast and leaves the stored
                // apikey in place.
                if (simpleResult.result_code == 2) {
                    showToast(R.string.api_key_error);
                }
                return false;
            }
        } else {
            // Result code 2 from the first call counts as a rejected key; any other nonzero code
            // returns false with no state change.
            if (simpleResult.result_code == 2) {
                showToast(R.string.api_key_error);
                sharedPreferences.edit().putString("apikey", "").commit(); // disable syncing
            }
            return false;
        }
    }

    /**
     * Writes one server note keyed by remote_id: inserts when no row has it, otherwise updates
     * every row that has it. Both paths reset is_upserted and is_deleted to 0, marking the row as
     * matching the server.
     */
    public synchronized void upsert_item(boolean accept_alarms, JSONObject jsonObjectUpdated) {
        Cursor cursor = getContentResolver().query(
                Notes.CONTENT_URI,
                new String[]{Notes._ID},
                Notes.REMOTE_ID + "= ?",
                new String[]{jsonObjectUpdated.optString(Notes.REMOTE_ID)},
                null
        );

        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put(Notes.TITLE, jsonObjectUpdated.optString(Notes.TITLE));
            values.put(Notes.CONTENT, jsonObjectUpdated.optString(Notes.CONTENT));
            values.put(Notes.CATEGORY, jsonObjectUpdated.optString(Notes.CATEGORY));
            values.put(Notes.TYPE, jsonObjectUpdated.optInt(Notes.TYPE));
            values.put(Notes.COLOR, jsonObjectUpdated.optInt(Notes.COLOR));
            values.put(Notes.CREATED_ON, jsonObjectUpdated.optInt(Notes.CREATED_ON));
            values.put(Notes.UPDATED_ON, jsonObjectUpdated.optInt(Notes.UPDATED_ON));
            values.put(Notes.IS_UPSERTED, 0);
            values.put(Notes.IS_DELETED, 0);
            // has_alarm and alarm_on will be updated in later steps
            values.put(Notes.SHARED_BY, jsonObjectUpdated.optInt(Notes.SHARED_BY));
            values.put(Notes.SHARED_LIST, jsonObjectUpdated.optString(Notes.SHARED_LIST));
            values.put(Notes.REMOTE_ID, jsonObjectUpdated.optString(Notes.REMOTE_ID));
            getContentResolver().insert(Notes.CONTENT_URI, values);
        } else {
            ContentValues values = new ContentValues();
            values.put(Notes.TITLE, jsonObjectUpdated.optString(Notes.TITLE));
            values.put(Notes.CONTENT, jsonObjectUpdated.optString(Notes.CONTENT));
            values.put(Notes.CATEGORY, jsonObjectUpdated.optString(Notes.CATEGORY));
            values.put(Notes.TYPE, jsonObjectUpdated.optInt(Notes.TYPE));
            values.put(Notes.COLOR, jsonObjectUpdated.optInt(Notes.COLOR));
            values.put(Notes.CREATED_ON, jsonObjectUpdated.optInt(Notes.CREATED_ON));
            values.put(Notes.UPDATED_ON, jsonObjectUpdated.optInt(Notes.UPDATED_ON));
            values.put(Notes.IS_UPSERTED, 0);
            values.put(Notes.IS_DELETED, 0);
            // has_alarm and alarm_on will be updated in later steps
            values.put(Notes.SHARED_BY, jsonObjectUpdated.optInt(Notes.SHARED_BY));
            values.put(Notes.SHARED_LIST, jsonObjectUpdated.optString(Notes.SHARED_LIST));
            values.put(Notes.REMOTE_ID, jsonObjectUpdated.optString(Notes.REMOTE_ID));
            getContentResolver().update(
                    Notes.CONTENT_URI,
                    values,
                    Notes.REMOTE_ID + " = ?",
                    new String[]{jsonObjectUpdated.optString(Notes.REMOTE_ID)}
            );
        }

        // add alarm
        if (jsonObjectUpdated.optBoolean("has_alarm") && accept_alarms) {
            // Queried again because on the insert path the first cursor was taken before the row
            // existed and holds no _ID. When the server note has no alarm or alarms are refused,
            // has_alarm and alarm_on are not written at all.
            cursor.close();
            cursor = getContentResolver().query(
                    Notes.CONTENT_URI,
                    new String[]{Notes._ID},
                    Notes.REMOTE_ID + "= ?",
                    new String[]{jsonObjectUpdated.optString(Notes.REMOTE_ID)},
                    null
            );
            cursor.moveToFirst();
            int note_id = cursor.getInt(cursor.getColumnIndex(Notes._ID));

            // add has_alarm and alarm_on
            ContentValues values = new ContentValues();
            values.put(Notes.HAS_ALARM, jsonObjectUpdated.optBoolean(Notes.HAS_ALARM));
            values.put(Notes.ALARM_ON, jsonObjectUpdated.optInt(Notes.ALARM_ON));
            // The local _ID doubles as the alarm event id and as the PendingIntent request code
            // below, giving each note its own alarm slot.
            values.put(Notes.ALARM_EVENT_ID, note_id);
            getContentResolver().update(
                    Notes.CONTENT_URI,            values,            Notes.REMOTE_ID + " = ?",            new String[]{jsonObjectUpdated.optString(Notes.REMOTE_ID)}
            );

            // set pending alarm
            if (jsonObjectUpdated.optInt("alarm_on") > System.currentTimeMillis()/1000) {
                // Only future alarms are scheduled; alarm_on is in seconds. Example: alarm_on
                // 2000000000 becomes 2000000000000 ms, and the 1000L factor keeps that product in
                // long instead of overflowing int.
                Intent intent = new Intent(this, AlarmReceiver.class);
                intent.putExtra("note_id", (long) note_id);
                // FLAG_UPDATE_CURRENT with the note_id request code refreshes the extras of a
                // matching PendingIntent, and AlarmManager.set with an equal PendingIntent
                // replaces the earlier alarm rather than adding another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, note_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, jsonObjectUpdated.optInt("alarm_on")*1000L, pendingIntent);
            }
        }

        // Closes whichever cursor is current; on the alarm path the first one was closed before
        // the second query.
        cursor.close();
    }

    /**
     * Marks a local note as accepted by the server, matched by the echoed local_id, 0 when absent.
     * A missing is_new counts as new, so the server's remote_id is written onto the row; otherwise
     * only is_upserted is cleared.
     */
    public synchronized void confirm_upsert_item(JSONObject jsonObjectUpdated) {
        // confirm upserted items have been upserted
        if (jsonObjectUpdated.optBoolean("is_new", true)) {
            ContentValues values = new ContentValues();
            values.put(Notes.REMOTE_ID, jsonObjectUpdated.optString(Notes.REMOTE_ID));
            values.put(Notes.IS_UPSERTED, 0);
            getContentResolver().update(
                    Notes.CONTENT_URI,            values,            Notes._ID + " = ?",            new String[]{String.valueOf(jsonObjectUpdated.optInt("local_id", 0))}
            );
        } else {
            ContentValues values = new ContentValues();
            values.put(Notes.IS_UPSERTED, 0);
            getContentResolver().update(
                    Notes.CONTENT_URI,            values,            Notes._ID + " = ?",            new String[]{String.valueOf(jsonObjectUpdated.optInt("local_id", 0))}
            );
        }
    }

    /**
     * Removes every note with a non-empty remote_id and keeps never-synced notes; in SQL a NULL
     * remote_id does not satisfy != '' either, so those rows stay too. Returns true however many
     * rows were deleted.
     */
    public synchronized boolean delete_all_items_has_remote_id() {
        ContentResolver resolver = getContentResolver();
        resolver.delete(
                Notes.CONTENT_URI, // The content URI of the note table
                Notes.REMOTE_ID + "!= ''",
                null
        );
        return true;
    }
}
