/*
 * Drives the alarm editor through Robolectric to pick an alarm's sound, then rings the alarm to
 * see what plays. startApp seeds a library of three tracks and two playlists, commits one new
 * alarm and opens the editor on it by id. picker steps the sound type and opens the chooser
 * dialog, and choose selects a row and saves it. doneAndRing saves the alarm, fires AlarmReceiver,
 * builds the AlarmActivity it started and reads the titles off the newest media player. Each UI
 * step is followed by idling the main looper, so the work the clicks post runs before the next
 * check.
 */
package com.brasaren.alarm.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.MediaLibrary;
import com.brasaren.alarm.activities.AddNewAlarmActivity;
import com.brasaren.alarm.activities.AlarmActivity;
import com.brasaren.alarm.activities.PlaylistActivity;
import com.brasaren.alarm.receivers.AlarmReceiver;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * An alarm's sound picked in the editor's AlarmSettings from the library (a track, a playlist, an
 * artist's tracks), played by PlayMe when the alarm rings; empty sources are refused.
 */
@RunWith(HostTestRunner.class)
public class AlarmSoundTest {

    /**
     * Filled by the create listener set in startApp, one shadow for each MediaPlayer the app
     * builds, in creation order; doneAndRing reads the newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private int alarmId;
    private AddNewAlarmActivity editor;

    @Before
    public void startApp() {
        AppHost.startServices();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        long alpha = MediaLibrary.addTrack("Alpha", "Ann", 30000);
        long beta = MediaLibrary.addTrack("Beta", "Bob", 45000);
        MediaLibrary.addTrack("Gamma", "Ann", 20000);
        MediaLibrary.addPlaylist("Morning", alpha, beta);
        MediaLibrary.addPlaylist("Empty");
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        HdAlarm.commitAlarm(alarm);
        // The alarm just committed is the only one, so index 0 is it; its id ties the editor
        // intent to the later AlarmReceiver intent.
        alarmId = HdAlarm.getAllAlarms(false).get(0).id;
        editor = Robolectric.buildActivity(AddNewAlarmActivity.class,
                new Intent(AddNewAlarmActivity.ACTION_EDIT_ALARM).putExtra("Alarm_ID", alarmId)).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Steps the sound type on from the alarm tone (3 track, 4 playlist, 5 artist), opens the picker. */
    private Dialog picker(int soundType) {
        // Each click on the type view moves the type on by one from the alarm tone's 2, so
        // picker(4) clicks twice (2 to 3 to 4) and picker(2) not at all.
        for (int type = 2; type < soundType; type++)
            editor.findViewById(R.id.soundTypeView).performClick();
        editor.findViewById(R.id.soundTypeDisplay).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The picker's rows: name and time (or track count for artists). */
    private static List<String> rows(Dialog picker) {
        ListView list = (ListView) picker.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.trackTitle)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.trackDuration)).getText());
        return rows;
    }

    private void choose(Dialog picker, int row) {
        ListView list = (ListView) picker.findViewById(R.id.list);
        // Scrolling to the row first gets it laid out; its child index is then the row less the
        // first visible position, because the list holds views only for the rows it shows.
        list.setSelection(row);
        ShadowLooper.idleMainLooper();
        View view = list.getChildAt(row - list.getFirstVisiblePosition());
        list.performItemClick(view, row, list.getItemIdAtPosition(row));
        ShadowLooper.idleMainLooper();
        picker.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String soundShown() {
        return ((TextView) editor.findViewById(R.id.soundTypeValue)).getText().toString();
    }

    /** Saves the alarm, lets it ring as AlarmReceiver starts it, and lists the tracks played. */
    private List<String> doneAndRing(int tracks) {
        // The editor finishes only when it accepts the alarm; the last test shows it staying open
        // on a refused sound.
        editor.done(null);
        assertTrue(editor.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        // The intent carries only the alarm id; the receiver starts an activity, whose intent is
        // taken from the app's started-activity queue to build AlarmActivity.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("Alarm_ID", alarmId));
        Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        List<String> played = new ArrayList<>();
        // All the tracks are read from one player, the newest created once the alarm rings, which
        // must be started again on each new data source.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        for (int i = 0; i < tracks; i++) {
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            played.add(MediaLibrary.title(player.getDataSource()));
            // Moving the clock on by the current track's length plus 10 ms lets that track end, so
            // the next turn sees the following one, e.g. 45010 ms for Beta.
            ShadowLooper.idleMainLooper(ShadowMediaPlayer.getMediaInfo(player.getDataSource()).duration + 10,
                    TimeUnit.MILLISECONDS);
        }
        return played;
    }

    @Test
    public void systemAlarmTonesFollowTheAppsOwnAndRing() {
        MediaLibrary.addAlarmTone("Oxygen", 5000);
        MediaLibrary.addAlarmTone("Argon", 5000);
        Dialog picker = picker(2);
        ListView list = (ListView) picker.findViewById(R.id.list);
        // There are eight tone entries: the app's six first, then the two system tones sorted by
        // name, so Argon sits at 6 and Oxygen at 7.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Argon", list.getAdapter().getItem(6));
        assertEquals("Oxygen", list.getAdapter().getItem(7));
        choose(picker, 7);
        assertEquals("Oxygen", soundShown());
        assertEquals(List.of("Oxygen"), doneAndRing(1));
    }

    @Test
    public void trackPickedFromTheLibraryRings() {
        Dialog picker = picker(3);
        // Rows list the library's tracks by title with their length as m:ss, e.g. 30000 ms shown
        // as 0:30.
        assertEquals(List.of("Alpha 0:30", "Beta 0:45", "Gamma 0:20"), rows(picker));
        choose(picker, 1);
        assertEquals("Beta", soundShown());
        // A single-track alarm repeats that track, so both turns give Beta.
        assertEquals(List.of("Beta", "Beta"), doneAndRing(2));
    }

    @Test
    public void playlistAlarmPlaysItsTracksInTurn() {
        Dialog picker = picker(4);
        // A playlist's time is the sum of its tracks, Alpha's 30 s plus Beta's 45 s giving 1:15;
        // the trackless playlist shows 0:00.
        assertEquals(List.of("Empty 0:00", "Morning 1:15"), rows(picker));
        choose(picker, 1);
        assertEquals("Morning", soundShown());
        // The alarm plays the playlist at random, never one track twice in a row.
        List<String> played = doneAndRing(4);
        // The sorted set of titles shows that only the playlist's two tracks played, whatever the
        // random order.
        assertEquals(List.of("Alpha", "Beta"), new ArrayList<>(new TreeSet<>(played)));
        for (int i = 1; i < played.size(); i++)
            assertFalse(played.get(i).equals(played.get(i - 1)));
    }

    @Test
    public void artistAlarmPlaysOnlyThatArtistsTracks() {
        Dialog picker = picker(5);
        // Artist rows show a track count: Ann owns Alpha and Gamma, Bob only Beta.
        assertEquals(List.of("Ann 2", "Bob 1"), rows(picker));
        choose(picker, 0);
        assertEquals("Ann", soundShown());
        assertEquals(List.of("Alpha", "Gamma"), new ArrayList<>(new TreeSet<>(doneAndRing(4))));
    }

    @Test
    public void pickerIconOpensPlaylistsAndThePickerComesBackWithThem() {
        Dialog picker = picker(4);
        picker.findViewById(R.id.playlistIcon).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PlaylistActivity.class.getName(), request.intent.getComponent().getClassName());

        MediaLibrary.addPlaylist("Evening");
        // The playlist is added while the playlists screen is open, so the picker reloaded on the
        // result must show it in name order.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        Dialog reloaded = ShadowDialog.getLatestDialog();
        assertFalse(picker.isShowing());
        assertEquals(List.of("Empty 0:00", "Evening 0:00", "Morning 1:15"), rows(reloaded));
    }

    @Test
    public void emptyPlaylistOrNoArtistIsRefused() {
        // Row 0 is the trackless playlist.
        choose(picker(4), 0);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(editor.getString(R.string.empty_playlist_warning), toast.getText().toString());
        assertEquals(editor.getString(R.string.please_select_one), soundShown());

        // The editor will not save a playlist or artist alarm without tracks to play.
        editor.done(null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WarningDialog);
        // One more click moves the type from playlist to artist with no artist chosen, which done
        // refuses with a different warning.
        editor.findViewById(R.id.soundTypeView).performClick();
        editor.done(null);
        TextView warning = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertEquals(editor.getString(R.string.invalid_alarm_sound_warning), warning.getText().toString());
        assertFalse(editor.isFinishing());
        // The stored alarm keeps the alarm tone type 2 it was committed with, since neither done
        // call saved it.
        assertEquals(2, HdAlarm.getAlarmById(alarmId).soundType);
    }
}
