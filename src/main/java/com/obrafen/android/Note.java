/*
 * Contract for the notes content provider: its authority, the notes table URI, MIME types, sort
 * orders and column names. ApiService uses these column names both in provider queries and as JSON
 * keys when syncing.
 */
package com.obrafen.android;

import android.net.Uri;
import android.provider.BaseColumns;

public class Note {

    public static final String AUTHORITY = "com.obrafen.provider.Note";

    private Note() {
    }

    /**
     * Extends BaseColumns, so _ID is the local row key; remote_id holds the server id of synced
     * notes.
     */
    public static final class Notes implements BaseColumns {
        private Notes() {}

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");

        public static final String CONTENT_TYPE = "vnd.obrafen.cursor.dir/vnd.google.note";
        public static final String CONTENT_ITEM_TYPE = "vnd.obrafen.cursor.item/vnd.google.note";

        public static final String DEFAULT_SORT_ORDER = "updated_on DESC";
        /**
         * Each entry is an SQL ORDER BY clause on a column defined below; the first equals
         * DEFAULT_SORT_ORDER.
         */
        public static final String[] SORT_ORDER= {"updated_on DESC", "created_on DESC", "title ASC", "color ASC", "category ASC"};

        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String CATEGORY = "category";
        public static final String TYPE = "type";
        public static final String CREATED_ON = "created_on";
        public static final String UPDATED_ON = "updated_on";
        public static final String COLOR = "color";
        public static final String HAS_ALARM = "has_alarm";
        public static final String ALARM_ON = "alarm_on";
        public static final String IS_UPSERTED = "is_upserted";
        public static final String IS_DELETED = "is_deleted";
        public static final String ALARM_EVENT_ID = "alarm_event_id";
        public static final String REMOTE_ID= "remote_id";
        public static final String SHARED_BY= "shared_by";
        public static final String SHARED_LIST= "shared_list";

    }
}
