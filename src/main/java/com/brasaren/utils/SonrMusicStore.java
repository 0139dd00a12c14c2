/*
 * Browses tracks and artists in the external MediaStore through three long-lived cursors: a track
 * list optionally filtered by title, an artist list, and one artist's tracks. Open methods close
 * and replace their cursor, move methods position it, and getters read its current row, so callers
 * open and move before reading. Each method catches its errors and returns -1, false or null
 * instead. Static methods look up one track or artist by id with a short-lived cursor of their
 * own, and flush closes all three so the next open queries again.
 */
package com.brasaren.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.brasaren.dock.SonrLog;

public class SonrMusicStore {
    private static final String TAG = SonrMusicStore.class.getSimpleName();
    private Context context;
    private ContentResolver resolver;
    private Cursor cursor;
    private Cursor artistCursor;
    private Cursor artistTracksCursor;
    /**
     * Title filter of the current track cursor, empty when unfiltered; it decides whether an open
     * call can reuse the cursor.
     */
    private String search;
    
    public SonrMusicStore(Context ctx) {
        context = ctx;
        resolver = ctx.getContentResolver();
        cursor = null;
        artistCursor = null;
        artistTracksCursor = null;
        search = "";
    }
    
    public Cursor openCursor() {
        // Reuses the cursor only if it exists and is unfiltered; a filtered one is closed and
        // requeried without a filter. Rows are sorted by title ignoring case.
        if (cursor == null || search.length() > 0) {
            if (cursor != null) {
                cursor.close();
            }
            try {
                cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                        new String[] {BaseColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DURATION},
                        null, null, "LOWER(" + MediaStore.Audio.AudioColumns.TITLE + ") ASC");
                // Reset only once the query has succeeded.
                search = "";
            } catch (Exception e) {
                SonrLog.e(TAG, "unexpected error: " + e.getMessage());
            }
        }
        return cursor;
    }

    public Cursor openCursor(String searchArg) {
        // Requeries only when the filter text changed; the text is matched anywhere in the title
        // through the pattern %text%, passed as a bound argument.
        if (cursor == null || !search.contentEquals(searchArg)) {
            if (cursor != null) {
                cursor.close();
            }
            try {
                cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                        new String[] {BaseColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DURATION},
                        MediaStore.Audio.AudioColumns.TITLE + " LIKE ?", new String[] {"%" + searchArg + "%"},
                        "LOWER(" + MediaStore.Audio.AudioColumns.TITLE + ") ASC");
                search = searchArg;
            } catch (Exception e) {
                SonrLog.e(TAG, "unexpected error: " + e.getMessage());
            }
        }
        return cursor;
    }

    /**
     * Each cursor is closed and set to null, so every open method queries again on its next call.
     */
    public final void flush() {
        if (cursor != null) {
            cursor.close(); 
            cursor = null; 
        }
        if (artistCursor != null) {
            artistCursor.close();
            artistCursor = null;
        }
        if (artistTracksCursor != null) {
            artistTracksCursor.close();
            artistTracksCursor = null;
        }
    }
    
    public final boolean moveTo(int index) {
        boolean ret = false;
        try {
            // False when index lies outside the rows, or when no cursor is open, through the
            // caught exception.
            ret = cursor.moveToPosition(index);
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }
    
    public final long getAudioId() {
        long ret = -1;
        try {
            // Reads the current row; -1 when the cursor is not on a row or not open.
            ret = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }
    
    private static final String getStringFieldById(Context ctx, String field, long id) {
        String ret = null;
        try {
            String where = BaseColumns._ID + "=?";
            String [] whereArgs = { Long.toString(id) };

            ContentResolver resolver = ctx.getContentResolver();
            Cursor csr = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                    new String[] {BaseColumns._ID, field}, where, whereArgs, null);
            // Only exactly one matching row yields a value; otherwise null.
            if (csr != null && csr.getCount() == 1) {
                csr.moveToFirst();
                ret = csr.getString(csr.getColumnIndex(field));
                csr.close();
            }
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }

    public static final String getPathById(Context ctx, long id) {
        // DATA holds the track's file path.
        return getStringFieldById(ctx, MediaStore.Audio.Media.DATA, id);
    }

    public static final String getTitleById(Context ctx, long id) {
        return getStringFieldById(ctx, MediaStore.Audio.AudioColumns.TITLE, id);
    }
    
    /**
     * Scans the track cursor from the first row and returns the id's row position, or -1. The
     * cursor is left on the match or past the last row, so callers reposition with moveTo. An
     * empty cursor ends in the caught exception and -1.
     */
    public final int getIndexById(long id) {
        try {
            int index = 0;
            cursor.moveToFirst();
            do {
                if (id == cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)))
                    return index;
                index++;
            } while (cursor.moveToNext());
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return -1;
    }

    public final Cursor openArtistTracksCursorById(long id) {
        try {
            // id is an artist id: its name is looked up in the artists table, then tracks with
            // exactly that artist name are listed with path and title, sorted by title.
            String artist = getArtistById(context, id);
            String where = MediaStore.Audio.AudioColumns.ARTIST + "=?";
            String [] whereArgs = { artist };

            if (artistTracksCursor != null) {
                artistTracksCursor.close();
                artistTracksCursor = null;
            }

            artistTracksCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                    new String[] {MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.TITLE},
                    where, whereArgs, "LOWER(" + MediaStore.Audio.AudioColumns.TITLE + ") ASC");
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return artistTracksCursor;
    }
    
    public final boolean moveArtistTracksTo(int index) {
        boolean ret = false;
        try {
            ret = artistTracksCursor.moveToPosition(index);
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }
    
    public final String getArtistTrackPath() {
        String path = null;
        try {
            path = artistTracksCursor.getString(artistTracksCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return path;
    }
    
    public final Cursor openArtistCursor() {
        try {
            if (artistCursor != null) {
                artistCursor.close();
                artistCursor = null;
            }
            artistCursor = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
                    new String[] {BaseColumns._ID, MediaStore.Audio.ArtistColumns.ARTIST, MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS},
                    null, null, "LOWER(" + MediaStore.Audio.ArtistColumns.ARTIST + ") ASC");
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return artistCursor;
    }
    
    /**
     * Same scan as getIndexById over the artist cursor, but an empty cursor is logged as a warning
     * before -1.
     */
    public final int getArtistIndexById(long id) {
        try {
            int index = 0;
            if (!artistCursor.moveToFirst()) {
                SonrLog.w(TAG, "unable to move cursor to first, empty cursor?");
            } else {
                do {
                    if (id == artistCursor.getLong(artistCursor.getColumnIndex(BaseColumns._ID)))
                        return index;
                    index++;
                } while (artistCursor.moveToNext());
            }
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return -1;
    }
    
    public final boolean moveArtistTo(int index) {
        boolean ret = false;
        try {
            ret = artistCursor.moveToPosition(index);
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }
    
    public final int getArtistTracks() {
        int ret = -1;
        try {
            // Track count of the artist on the artist cursor's current row.
            ret = artistCursor.getInt(artistCursor.getColumnIndex(MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS));
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }

    public final long getArtistId() {
        long ret = -1;
        try {
            ret = artistCursor.getLong(artistCursor.getColumnIndex(BaseColumns._ID));
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }
    
    /**
     * Queries the artists table by id; null unless exactly one row matches.
     */
    public static final String getArtistById(Context ctx, long id) {
        String ret = null;
        try {
            String where = BaseColumns._ID + "=?";
            String [] whereArgs = { Long.toString(id) };

            ContentResolver resolver = ctx.getContentResolver();
            Cursor csr = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
                    new String[] {BaseColumns._ID, MediaStore.Audio.ArtistColumns.ARTIST}, where, whereArgs, null);
            if (csr != null && csr.getCount() == 1) {
                csr.moveToFirst();
                ret = csr.getString(csr.getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST));
                csr.close();
            }
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }
    
    /**
     * -1 unless exactly one artist row matches the id.
     */
    public static final int getArtistTracksById(Context ctx, long id) {
        int ret = -1;
        try {
            String where = BaseColumns._ID + "=?";
            String [] whereArgs = { Long.toString(id) };

            ContentResolver resolver = ctx.getContentResolver();
            Cursor csr = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
                    new String[] {BaseColumns._ID, MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS}, where, whereArgs, null);
            if (csr != null && csr.getCount() == 1) {
                csr.moveToFirst();
                ret = csr.getInt(csr.getColumnIndex(MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS));
                csr.close();
            }
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }
}
