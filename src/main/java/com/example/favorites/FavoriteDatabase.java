/*
 * Stores favourites in one SQLite table, favorites.db at schema version 1, through
 * SQLiteOpenHelper. Writes and reads map an entry's ten values to ten named columns in one fixed
 * order, which matches COLUMNS and the positional FavoriteEntry constructor. Every public
 * operation opens the database, does its work and calls close, so an instance holds no open
 * connection between calls. ConnectionHolder instead keeps one long-lived writable connection,
 * which init must open before isClosed can report it open.
 */
package com.example.favorites;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites table. Each call opens the database and closes it again.
 */
public class FavoriteDatabase extends SQLiteOpenHelper {
    private static final String NAME = "favorites.db";
    /**
     * Order matters: query reads column i by index into the i-th constructor argument, so this
     * array must follow FavoriteEntry's constructor order.
     */
    private static final String[] COLUMNS = {"id", "name", "title", "date_added", "duration",
            "artist", "favorite_id", "description", "image_url", "audio_url"};

    /**
     * One shared connection to the favourites database, opened by init.
     */
    public enum ConnectionHolder {
        INSTANCE;

        /**
         * Null until init runs; isClosed treats null as closed.
         */
        private SQLiteDatabase database;

        public void init(Context context) {
            database = new FavoriteDatabase(context).getWritableDatabase();
        }

        public boolean isClosed() {
            return database == null || !database.isOpen();
        }

        public void close() {
            database.close();
        }
    }

    public FavoriteDatabase(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is an autoincrement row key used only to order results by insertion. The id column
        // holds the entry's key and is not unique, so adding the same entry twice stores two rows.
        db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, name TEXT,"
                + " title TEXT, date_added TEXT, duration TEXT, artist TEXT, favorite_id TEXT,"
                + " description TEXT, image_url TEXT, audio_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored favourite and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS favorites");
        onCreate(db);
    }

    public void addFavorite(FavoriteEntry entry) {
        // Values are bound as arguments rather than built into the SQL text, so quotes inside
        // titles or descriptions are stored as plain text.
        getWritableDatabase().execSQL("INSERT INTO favorites (id, name, title, date_added, duration,"
                + " artist, favorite_id, description, image_url, audio_url)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{entry.getId(), entry.getName(),
                entry.getTitle(), entry.getDateAdded(), entry.getDuration(), entry.getArtist(),
                entry.getFavoriteId(), entry.getDescription(), entry.getImageUrl(), entry.getAudioUrl()});
        close();
    }

    public void removeFavorite(FavoriteEntry entry) {
        // Deletes every row whose id matches, including duplicates left by repeated adds. Only the
        // entry's id is read, so an entry built from an id alone is enough.
        getWritableDatabase().delete("favorites", "id = ?", new String[]{entry.getId()});
        close();
    }

    public List<FavoriteEntry> findFavorites(String id) {
        // Returns every row with that id, oldest first, or an empty list when none match.
        return query("id = ?", new String[]{id});
    }

    public List<FavoriteEntry> getAllFavorites() {
        return query(null, null);
    }

    private List<FavoriteEntry> query(String selection, String[] args) {
        List<FavoriteEntry> entries = new ArrayList<>();
        // Ordered by _id, so results come back in insertion order.
        Cursor c = getReadableDatabase().query("favorites", COLUMNS, selection, args, null, null, "_id");
        try {
            while (c.moveToNext()) {
                entries.add(new FavoriteEntry(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                        c.getString(7), c.getString(8), c.getString(9)));
            }
        } finally {
            // The cursor and the helper's connection are closed even when reading a row throws.
            c.close();
            close();
        }
        return entries;
    }
}
