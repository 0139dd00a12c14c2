/*
 * Opens PlaylistActivity over a library of two tracks and two playlists, then checks its rows
 * against what MediaStore holds. rows reads the name, track count and total time of each row in
 * the table. stored queries the playlist names straight from the content provider, sorted by name,
 * and newPlaylist types a name into the add dialog and confirms it. Comparing rows with stored
 * shows when a change has reached storage and when it is only on screen.
 */
package com.brasaren.alarm.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.MediaLibrary;
import com.brasaren.alarm.activities.PlaylistActivity;
import com.brasaren.alarm.activities.PlaylistDetailsActivity;
import com.brasaren.alarmdock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The playlists screen: list with track count and time, new, rename, delete with undo. */
@RunWith(HostTestRunner.class)
public class PlaylistsScreenTest {

    private PlaylistActivity activity;
    private LinearLayout table;

    @Before
    public void startApp() {
        AppHost.startServices();
        long alpha = MediaLibrary.addTrack("Alpha", "Ann", 180000);
        long beta = MediaLibrary.addTrack("Beta", "Bob", 245000);
        MediaLibrary.addPlaylist("Morning", alpha, beta);
        MediaLibrary.addPlaylist("Night", beta);
        activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        table = (LinearLayout) activity.findViewById(R.id.playlistList);
        // A tap within the double-click time of the app's start is dropped, as on a device.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Each row: name, track count and total time; the dummy row last. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // The loop stops one short of the child count to leave out the trailing dummy row.
        for (int i = 0; i < table.getChildCount() - 1; i++)
            rows.add(text(i, R.id.playlistName) + " " + text(i, R.id.playlistTrackCount) + " "
                    + text(i, R.id.playlistDuration));
        return rows;
    }

    private String text(int row, int id) {
        return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
    }

    private List<String> stored() {
        List<String> names = new ArrayList<>();
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        while (cursor.moveToNext())
            names.add(cursor.getString(0));
        cursor.close();
        return names;
    }

    private void newPlaylist(String typed) {
        activity.findViewById(R.id.addNew).performClick();
        EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.newname);
        name.setText(typed);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialog).performClick();
        // Idling a second runs the work the confirm posted and moves past the double-click time,
        // so a following tap is not dropped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void listShowsCountAndTimeAndARowOpensItsDetails() {
        // Morning holds 180 s plus 245 s, 425 s shown as 7:05; Night holds Beta's 245 s, shown as
        // 4:05.
        assertEquals(List.of("Morning 2 7:05", "Night 1 4:05"), rows());
        // Row 1 is Night, since the rows are in name order.
        table.getChildAt(1).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Night", details.getCharSequenceExtra("PLAYLIST_NAME").toString());
    }

    @Test
    public void newPlaylistTakesTheTypedNameOrTheNextFreeOneAndOpens() {
        // The name is cut to the 30 characters the dialog allows.
        newPlaylist("Sunday morning wake-up playlist for the whole family");
        // The name kept is the first 30 characters of the typed one.
        assertEquals("Sunday morning wake-up playlis", shadowOf(activity).getNextStartedActivity()
                .getStringExtra("PLAYLIST_NAME"));

        // A name already taken is refused by the library, so the next free default name is used.
        newPlaylist("Night");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("New Playlist 1", details.getStringExtra("PLAYLIST_NAME"));
        // Rows stay sorted by name, and the new playlists start with no tracks and 0:00.
        assertEquals(List.of("Morning 2 7:05", "New Playlist 1 0 0:00", "Night 1 4:05",
                "Sunday morning wake-up playlis 0 0:00"), rows());
        // The test expects id 4 for the fourth playlist created here.
        assertEquals(4, details.getIntExtra("PLAYLIST_ID", -1));
    }

    @Test
    public void renameChangesTheStoredName() {
        table.getChildAt(0).findViewById(R.id.options).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.newname)).setText("Weekday");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialog).performClick();
        // Renaming Morning to Weekday moves it after Night in the name order, both on screen and
        // in storage.
        assertEquals(List.of("Night 1 4:05", "Weekday 2 7:05"), rows());
        assertEquals(List.of("Night", "Weekday"), stored());
    }

    @Test
    public void deleteIsUndoneOrCommittedWhenTheUndoBarTimesOut() {
        table.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(List.of("Night 1 4:05"), rows());
        // The row goes at once, but the name stays stored while undo is still offered.
        assertEquals(List.of("Morning", "Night"), stored());
        activity.findViewById(R.id.undo).performClick();
        assertEquals(List.of("Morning 2 7:05", "Night 1 4:05"), rows());

        table.getChildAt(1).findViewById(R.id.delete).performClick();
        // Six seconds outlasts the undo bar, after which Night is removed from storage as well.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(List.of("Morning"), stored());
        assertEquals(List.of("Morning 2 7:05"), rows());
    }
}
