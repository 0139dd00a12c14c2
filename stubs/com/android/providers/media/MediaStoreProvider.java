package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for Android's media provider (authority "media", read through MediaStore and
 * RingtoneManager), which this host does not have. An SQLite library holds audio files on the
 * "external" volume (music) and the "internal" one (the system's alarm tones), the artists they
 * name, playlists and their members. It answers the URIs the app and RingtoneManager use:
 * audio/media (and one item of it), audio/artists, audio/playlists and a playlist's members,
 * passing their projections, selections and sort orders on to SQLite. Audio rows come in
 * through insert, as the media scanner enters files on a device.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ARTISTS = 3;
    private static final int PLAYLISTS = 4;
    private static final int MEMBERS = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " volume_name TEXT NOT NULL, _data TEXT, title TEXT, title_key TEXT,"
                        + " artist TEXT, artist_id INTEGER, duration INTEGER, mime_type TEXT,"
                        + " is_music INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " artist_key TEXT UNIQUE NOT NULL)");
                // As on a device, an artist is listed with the music tracks that name it.
                db.execSQL("CREATE VIEW audio_artists AS SELECT artist_id AS _id, MIN(artist) AS artist,"
                        + " COUNT(audio._id) AS number_of_tracks, volume_name FROM audio WHERE is_music=1"
                        + " GROUP BY artist_id, volume_name");
                // A playlist is a named file, so two playlists cannot share a name.
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT UNIQUE NOT NULL, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER NOT NULL, audio_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");
                db.execSQL("CREATE VIEW playlist_members_audio AS SELECT m._id AS _id,"
                        + " m.playlist_id AS playlist_id, m.audio_id AS audio_id, m.play_order AS play_order,"
                        + " a.title AS title, a.duration AS duration, a._data AS _data, a.artist AS artist"
                        + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table or view a URI names; the volume or playlist id in its path joins the selection. */
    private static String table(int match) {
        switch (match) {
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            case ARTISTS:
                return "audio_artists";
            case PLAYLISTS:
                return "playlists";
            case MEMBERS:
                return "playlist_members_audio";
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
    }

    private static String where(int match, String selection) {
        if (match == AUDIO || match == ARTISTS)
            return DatabaseUtils.concatenateWhere("volume_name=?", selection);
        if (match == AUDIO_ID)
            return DatabaseUtils.concatenateWhere("volume_name=? AND _id=?", selection);
        if (match == MEMBERS)
            return DatabaseUtils.concatenateWhere("playlist_id=?", selection);
        return selection;
    }

    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        String[] first;
        if (match == AUDIO || match == ARTISTS)
            first = new String[] {uri.getPathSegments().get(0)};
        else if (match == AUDIO_ID)
            first = new String[] {uri.getPathSegments().get(0), uri.getLastPathSegment()};
        else if (match == MEMBERS)
            first = new String[] {uri.getPathSegments().get(3)};
        else
            return selectionArgs;
        return selectionArgs == null ? first : DatabaseUtils.appendSelectionArgs(first, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(match));
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, where(match, selection),
                args(uri, match, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        String tableName = table(match);
        if (match == AUDIO) {
            // What the scanner reads from a file: its volume, sort key and artist.
            row.put("volume_name", uri.getPathSegments().get(0));
            String title = row.getAsString(MediaStore.Audio.AudioColumns.TITLE);
            // A plain lower-case copy of the title. Android's media provider builds title_key with
            // MediaStore.Audio.keyFor, a collation key, so sorting on it can differ here.
            row.put(MediaStore.Audio.AudioColumns.TITLE_KEY, title == null ? null : title.toLowerCase());
            String artist = row.getAsString(MediaStore.Audio.AudioColumns.ARTIST);
            if (artist != null)
                row.put(MediaStore.Audio.AudioColumns.ARTIST_ID, artistId(db, artist));
        } else if (match == MEMBERS) {
            tableName = "playlist_members";
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else if (match != PLAYLISTS) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        long id = db.insert(tableName, null, row);
        if (id == -1)
            return null;
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    private static long artistId(SQLiteDatabase db, String artist) {
        String key = artist.toLowerCase();
        ContentValues values = new ContentValues();
        values.put("artist_key", key);
        db.insertWithOnConflict("artists", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM artists WHERE artist_key=?", new String[] {key});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only playlists can be updated here, while Android's media provider also updates audio
        // rows, such as their alarm or ringtone flags.
        if (MATCHER.match(uri) != PLAYLISTS)
            throw new UnsupportedOperationException("update " + uri);
        int count = helper.getWritableDatabase().update("playlists", values, selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        if (match == PLAYLISTS) {
            // A deleted playlist takes its members with it.
            String inPlaylists = "playlist_id IN (SELECT _id FROM playlists"
                    + (selection == null ? "" : " WHERE " + selection) + ")";
            db.delete("playlist_members", inPlaylists, selectionArgs);
            count = db.delete("playlists", selection, selectionArgs);
        } else if (match == MEMBERS) {
            count = db.delete("playlist_members", where(match, selection), args(uri, match, selectionArgs));
        } else {
            // Audio rows cannot be deleted here, unlike in Android's media provider, which removes
            // them for audio/media URIs.
            throw new UnsupportedOperationException("delete " + uri);
        }
        changed(uri);
        return count;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike Android's media provider, which gives the MIME type of the rows
        // the URI names.
        return null;
    }
}
