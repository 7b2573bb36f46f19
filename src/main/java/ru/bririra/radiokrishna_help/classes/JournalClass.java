/*
 * Keeps one SQLite table, journal, created on first open at schema version 1. add_string inserts
 * one row per title heard, and getLines reads every row back as a JournalBag.Line, sorted newest
 * first by the numeric id. Both go through SQLiteOpenHelper's cached database, so callers only
 * construct the class and call its methods.
 */
package ru.bririra.radiokrishna_help.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Journal of the titles heard, kept in the app's SQLite database.
 */
public class JournalClass extends SQLiteOpenHelper {

    public JournalClass(Context context) {
        super(context, "journal.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER, so "id DESC" sorts by number and not as text. getLines never selects
        // track_id or downloaded.
        db.execSQL("CREATE TABLE journal (id INTEGER, track_id TEXT, artist TEXT, title TEXT, url TEXT, downloaded INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * id is the time of the entry in milliseconds; url is "" when the title has no link.
     */
    public void add_string(String id, String track_id, String artist, String title, String url, Boolean downloaded) {
        ContentValues values = new ContentValues();
        // A non-numeric id makes Long.parseLong throw NumberFormatException before anything is
        // inserted.
        values.put("id", Long.parseLong(id));
        values.put("track_id", track_id);
        values.put("artist", artist);
        values.put("title", title);
        values.put("url", url);
        // ContentValues stores the Boolean as 1 or 0 in the INTEGER column.
        values.put("downloaded", downloaded);
        getWritableDatabase().insert("journal", null, values);
    }

    /**
     * All entries, newest first.
     */
    public ArrayList<JournalBag.Line> getLines() {
        ArrayList<JournalBag.Line> lines = new ArrayList<>();
        // Columns come back in the order listed, so indexes 0 to 3 are id, artist, title and url.
        // The id is read back as its digits, and the artist fills the Line's channel field.
        // Try-with-resources closes the cursor even if a row fails.
        try (Cursor cursor = getReadableDatabase().query("journal", new String[]{"id", "artist", "title", "url"},
                null, null, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                lines.add(new JournalBag.Line(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        return lines;
    }
}
