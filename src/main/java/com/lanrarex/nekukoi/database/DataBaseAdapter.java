/*
 * Opens the story database through a SQLiteOpenHelper; on the first open it runs the schema and
 * then the data script from the assets. Each public query opens the database, copies every result
 * row into ContentValues, and closes it again before returning. The casts, a cast's message list,
 * a single message joined with its text in one language, and chapters by a caller-given condition
 * are the available reads.
 */
package com.lanrarex.nekukoi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrarex.nekukoi.models.BLCast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The story database, built on first use from assets/db/schema.sql and assets/db/data.sql.
 */
public class DataBaseAdapter {

    /**
     * toString of a constant is the value matched against message_texts.language.
     */
    public enum Language {
        ja, en, zh
    }

    static final String DATABASE_NAME = "nekukoi.db";

    private final Context mContext;

    public DataBaseAdapter(Context context) {
        mContext = context;
    }

    /**
     * Version 1 with an empty onUpgrade: once the file exists, onCreate does not run again, so the
     * asset scripts take effect only on a fresh database.
     */
    private class DataBaseHelper extends SQLiteOpenHelper {

        DataBaseHelper() {
            super(mContext, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The schema runs before the data so that the tables exist when the inserts run.
            for (String file : new String[] { "db/schema.sql", "db/data.sql" }) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(file), "UTF-8"));
                    StringBuilder statement = new StringBuilder();
                    String line;
                    // Each statement ends with ";" at the end of a line.
                    while ((line = reader.readLine()) != null) {
                        statement.append(line).append('\n');
                        // A line ending in ";" closes the statement; a ";" in the middle of a line
                        // does not split it, and text after the last ";" is never executed.
                        if (line.trim().endsWith(";")) {
                            db.execSQL(statement.toString());
                            statement.setLength(0);
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    // Turns a missing or unreadable asset into an unchecked failure, so the
                    // database open does not finish normally.
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public void createDatabase() {
        // Opening once is enough to run onCreate, so the scripts run here rather than on the first
        // query.
        new DataBaseHelper().getReadableDatabase().close();
    }

    /**
     * A new helper and connection per call, closed before returning, so the returned rows stay
     * usable after the cursor is gone.
     */
    private List<ContentValues> rows(String sql, String... args) {
        SQLiteDatabase db = new DataBaseHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        List<ContentValues> rows = new ArrayList<ContentValues>();
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            rows.add(values);
        }
        cursor.close();
        db.close();
        return rows;
    }

    public List<BLCast> getCasts() {
        List<BLCast> casts = new ArrayList<BLCast>();
        for (ContentValues values : rows("SELECT * FROM casts ORDER BY id")) {
            casts.add(new BLCast(values));
        }
        return casts;
    }

    public List<Map<String, Integer>> getCastMessageIDs(int castID) {
        List<Map<String, Integer>> timelines = new ArrayList<Map<String, Integer>>();
        // The two comparisons give 1 or 0 per row, so "scene" and "choice" fit the Integer map as
        // flags.
        for (ContentValues values : rows("SELECT m.id, m.time_line_id, m.act_no, m.chapter_id, m.type = 'scene' AS scene, m.type = 'choice' AS choice"
                + " FROM messages m JOIN chapters c ON m.chapter_id = c.id WHERE c.cast_id = ? ORDER BY m.time_line_id", String.valueOf(castID))) {
            Map<String, Integer> row = new HashMap<String, Integer>();
            for (String key : values.keySet()) {
                row.put(key, values.getAsInteger(key));
            }
            timelines.add(row);
        }
        return timelines;
    }

    public ContentValues getMessage(int messageID, Language language) {
        return rows("SELECT m.*, c.cast_id, c.chapter_no, t.character_name, t.line, t.branch1, t.branch2, t.branch3"
                + " FROM messages m JOIN chapters c ON m.chapter_id = c.id LEFT JOIN message_texts t ON t.message_id = m.id AND t.language = ?"
                + " WHERE m.id = ?", language.toString(), String.valueOf(messageID)).get(0);
    }

    public List<ContentValues> getChapter(String where) {
        // The condition is inserted as given with no bound arguments, for example "cast_id = 2".
        return rows("SELECT * FROM chapters WHERE " + where);
    }
}
