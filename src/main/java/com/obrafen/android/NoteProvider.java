/*
 * Keeps every note in one SQLite table and answers query, insert, update and delete on it. The
 * incoming URI never selects rows, so the caller's where clause alone decides which rows are
 * touched. DatabaseHelper creates the table on first open; the provider opens it lazily through
 * that helper on each call. Every query cursor watches the URI it was asked with, and each write
 * calls notifyChange on its URI, so list adapters built on those cursors refresh.
 */
package com.obrafen.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.obrafen.android.Note.Notes;

/**
 * Stores the notes in the SQLite table "notes" and serves them at Notes.CONTENT_URI. Every change
 * notifies that URI, so open cursors on other screens follow it.
 */
public class NoteProvider extends ContentProvider {
	private static final String tag = "NoteProvider";
	private static final String DATABASE_NAME = "notes.db";
	/**
	 * onUpgrade drops the table, so raising this number discards every stored note.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "notes";

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Rows inserted without a value take these defaults. Integer flags start at 0,
			// remote_id starts as an empty string, and shared_list starts as an empty JSON array.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ Notes._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Notes.TITLE + " TEXT,"
					+ Notes.CONTENT + " TEXT,"
					+ Notes.CATEGORY + " TEXT,"
					+ Notes.TYPE + " INTEGER DEFAULT 0,"
					+ Notes.CREATED_ON + " INTEGER DEFAULT 0,"
					+ Notes.UPDATED_ON + " INTEGER DEFAULT 0,"
					+ Notes.COLOR + " INTEGER DEFAULT 0,"
					+ Notes.HAS_ALARM + " INTEGER DEFAULT 0,"
					+ Notes.ALARM_ON + " INTEGER DEFAULT 0,"
					+ Notes.IS_UPSERTED + " INTEGER DEFAULT 0,"
					+ Notes.IS_DELETED + " INTEGER DEFAULT 0,"
					+ Notes.ALARM_EVENT_ID + " INTEGER DEFAULT 0,"
					+ Notes.REMOTE_ID + " TEXT DEFAULT '',"
					+ Notes.SHARED_BY + " INTEGER DEFAULT 0,"
					+ Notes.SHARED_LIST + " TEXT DEFAULT '[]'"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI is not matched against anything: every query reads the whole notes table,
		// filtered only by selection.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null,
				sortOrder == null ? Notes.DEFAULT_SORT_ORDER : sortOrder);
		// Registering the caller's URI means a later notifyChange on that same URI reaches this
		// cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Returns the same type for every URI, whether it names one row or the whole table.
		return Notes.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, which becomes the SQLException below.
		long row_id = db.insert(TABLE_NAME, null, values);
		if (row_id < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// The returned URI is always built on Notes.CONTENT_URI, whatever URI was passed in.
		// Callers read the new row id from its last path segment.
		return ContentUris.withAppendedId(Notes.CONTENT_URI, row_id);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// A null where clause deletes every row of the table.
		int count = db.delete(TABLE_NAME, where, whereArgs);
		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(TABLE_NAME, values, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
