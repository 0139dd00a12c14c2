/*
 * Opens PlaylistDetailsActivity on a playlist seeded in the library, drives its add, delete, clear
 * and drag controls, then reads the stored result back through SonrPlaylist. startApp adds three
 * tracks whose ids each test uses to build its playlist. open builds the activity for one playlist
 * id and keeps its list view, and tracks reads back each entry's title and play order. Play orders
 * start at 1 and follow the order in which the tracks were given to addPlaylist.
 */
package com.brasaren.alarm.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.MediaLibrary;
import com.brasaren.alarm.activities.PlaylistDetailsActivity;
import com.brasaren.alarmdock.R;
import com.brasaren.utils.SonrPlaylist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Playlist details: add tracks with search, delete with undo, clear all, drag to reorder. */
@RunWith(HostTestRunner.class)
public class PlaylistDetailsTest {

    private long alpha, beta, gamma;
    private PlaylistDetailsActivity activity;
    private ListView list;

    @Before
    public void startApp() {
        AppHost.startServices();
        // AsyncTasks run on the calling thread, so the activity's background loads have finished
        // before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        alpha = MediaLibrary.addTrack("Alpha", "Ann", 180000);
        beta = MediaLibrary.addTrack("Beta", "Bob", 240000);
        gamma = MediaLibrary.addTrack("Gamma", "Ann", 60000);
    }

    private void open(long playlistId) {
        // The playlist id goes in as an int extra, hence the cast from the library's long id.
        Intent intent = new Intent().putExtra("PLAYLIST_ID", (int) playlistId).putExtra("PLAYLIST_NAME", "Morning");
        activity = Robolectric.buildActivity(PlaylistDetailsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        list = (ListView) activity.findViewById(R.id.playlistDetailsList);
    }

    /** Titles and play orders of the playlist, as SonrPlaylist reads them for PlayMe. */
    private List<String> tracks(long playlistId) {
        SonrPlaylist playlist = new SonrPlaylist(activity, playlistId);
        List<String> tracks = new ArrayList<>();
        // moveTo returns false past the last entry, which ends the loop; an empty playlist gives
        // an empty list.
        for (int i = 0; playlist.moveTo(i); i++)
            tracks.add(playlist.getTitle() + "@" + playlist.getPlayOrder());
        playlist.flush();
        return tracks;
    }

    private String rowTitle(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.trackTitle)).getText().toString();
    }

    @Test
    public void searchedTracksAreAddedAfterTheLastPlayOrder() {
        long id = MediaLibrary.addPlaylist("Morning", beta);
        open(id);
        activity.findViewById(R.id.addNew).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) dialog.findViewById(R.id.list);
        // Before any search all three library tracks are offered, Beta included even though the
        // playlist already holds it.
        assertEquals(3, choices.getAdapter().getCount());

        ((EditText) dialog.findViewById(R.id.searchText)).setText("amm");
        dialog.findViewById(R.id.searchButton).performClick();
        ShadowLooper.idleMainLooper();
        // Only Gamma contains "amm", so one row remains and row 0 is Gamma.
        assertEquals(1, choices.getAdapter().getCount());
        choices.performItemClick(choices.getChildAt(0), 0, choices.getAdapter().getItemId(0));
        ((EditText) dialog.findViewById(R.id.searchText)).setText("");
        dialog.findViewById(R.id.searchButton).performClick();
        ShadowLooper.idleMainLooper();
        // With the search cleared row 0 is Alpha again; the count of 2 shows that the earlier
        // Gamma pick outlived the new search.
        choices.performItemClick(choices.getChildAt(0), 0, choices.getAdapter().getItemId(0));
        assertEquals("2", ((TextView) dialog.findViewById(R.id.count)).getText().toString());

        dialog.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        // Added in the library's title order, after Beta's play order 1.
        assertEquals(List.of("Beta@1", "Alpha@2", "Gamma@3"), tracks(id));
        // The on-screen list picks up the new entries as well, Gamma in third place.
        assertEquals("Gamma", rowTitle(2));
    }

    @Test
    public void deletedTrackComesBackOnUndo() {
        long id = MediaLibrary.addPlaylist("Morning", alpha, beta, gamma);
        open(id);
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting the middle row leaves a gap at play order 2; the other entries keep their
        // orders.
        assertEquals(List.of("Alpha@1", "Gamma@3"), tracks(id));
        View undoBar = activity.findViewById(R.id.undoView);
        assertEquals(activity.getString(R.string.track_deleted),
                ((TextView) undoBar.findViewById(R.id.msg)).getText().toString());

        undoBar.findViewById(R.id.undo).performClick();
        ShadowLooper.idleMainLooper();
        // Undo puts Beta back at its old play order 2 and its row back at index 1.
        assertEquals(List.of("Alpha@1", "Beta@2", "Gamma@3"), tracks(id));
        assertEquals("Beta", rowTitle(1));
    }

    @Test
    public void clearAllEmptiesThePlaylist() {
        long id = MediaLibrary.addPlaylist("Morning", alpha, beta);
        open(id);
        activity.findViewById(R.id.clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialog).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing empties the stored playlist, and the list view is hidden in favour of the
        // add-first prompt.
        assertEquals(List.of(), tracks(id));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addFirst).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void draggingARowSwapsThePlayOrders() {
        long id = MediaLibrary.addPlaylist("Morning", alpha, beta, gamma);
        open(id);
        View first = list.getChildAt(0);
        // x is any point inside the row; y starts at the middle of the first row and ends at the
        // middle of the third, using the first row's height for both.
        float x = 10, from = first.getTop() + first.getHeight() / 2f;
        float to = list.getChildAt(2).getTop() + first.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, from);
        touch(MotionEvent.ACTION_MOVE, x, to);
        touch(MotionEvent.ACTION_UP, x, to);
        ShadowLooper.idleMainLooper();
        // Dropping the first row on the third swaps the play orders of Alpha and Gamma, 1 and 3,
        // while Beta keeps 2.
        assertEquals(List.of("Gamma@1", "Beta@2", "Alpha@3"), tracks(id));
        assertEquals("Gamma", rowTitle(0));
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are the same uptime, as for a new touch; the event goes
        // straight to the list's onTouchEvent and is recycled afterwards.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.onTouchEvent(event);
        event.recycle();
    }
}
