/*
 * Fills the test media library through the content resolver as the media scanner would. It also
 * registers each file with Robolectric's MediaPlayer so that playback reports the file's real
 * length. Titles are remembered by data source so a test can tell which file a player was given.
 * registerMediaStore must have run first, because every insert goes to that provider.
 */
package com.brasaren.alarm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * The files a test puts in the host's media library: entered as the media scanner enters them,
 * and made known to Robolectric's MediaPlayer with their length, as a device decodes them.
 */
public final class MediaLibrary {

    /**
     * Keyed by the same DataSource that MediaPlayer receives; entries stay for the life of the
     * sandbox.
     */
    private static final Map<DataSource, String> TITLES = new HashMap<>();

    private MediaLibrary() {
    }

    /** The title of the library file a MediaPlayer was given. */
    public static String title(DataSource source) {
        // Returns null for a source that was not added through this class.
        return TITLES.get(source);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A music file on external storage; returns its audio id. */
    public static long addTrack(String title, String artist, int durationMs) {
        // For example, title "Song" and artist "Band" give "/storage/emulated/0/Music/Band -
        // Song.mp3".
        String path = "/storage/emulated/0/Music/" + artist + " - " + title + ".mp3";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // The returned row URI carries the new audio id as its last segment.
        Uri uri = resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Built from the same path string stored in DATA, so a player given that path matches the
        // registered info.
        DataSource source = DataSource.toDataSource(path);
        // Registered info takes priority over AppHost's provider, so this track plays for
        // durationMs.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Two tracks with the same path share one key, and the later title wins.
        TITLES.put(source, title);
        return ContentUris.parseId(uri);
    }

    /** One of the system's alarm tones (internal volume), as RingtoneManager lists them. */
    public static void addAlarmTone(String title, int durationMs) {
        ContentValues values = new ContentValues();
        // The path is only stored in the row; playback uses the content URI below.
        values.put(MediaStore.Audio.Media.DATA, "/system/media/audio/alarms/" + title + ".ogg");
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        values.put(MediaStore.Audio.Media.IS_ALARM, 1);
        Uri uri = resolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        // Played by its content URI, as RingtoneManager hands it on.
        DataSource source = DataSource.toDataSource(uri.toString());
        // The tone plays for its registered length under the URI's string form.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        TITLES.put(source, title);
    }

    /** A playlist holding the tracks in this order; returns its id. */
    public static long addPlaylist(String name, long... audioIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The playlist row is inserted first, because the members URI needs its id.
        long id = ContentUris.parseId(resolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        for (int i = 0; i < audioIds.length; i++) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[i]);
            // PLAY_ORDER starts at 1 and follows argument order; for example, ids (5, 9) give 5 at
            // 1 and 9 at 2, and a repeated id gets two rows.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
            resolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
        }
        return id;
    }
}
