/*
 * Exercises HdRecorder's voice recordings on external storage with HostMediaRecorder as
 * MediaRecorder's shadow, so prepare() creates the output file and a second recorder cannot start
 * on the microphone. The tests cover file naming, soft deletion and cleanUp, cancelling from the
 * voice selection screen, and refusals when storage is removed, the microphone is busy or the dock
 * is connected.
 */
package com.brasaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostMediaRecorder;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.activities.VoiceSelectionActivity;
import com.brasaren.alarmdock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(HostTestRunner.class)
@Config(shadows = HostMediaRecorder.class)
public class HdRecorderTest {

    /**
     * Sorts in place in natural order, so the list passed must be mutable; a name ending .1.3gp
     * sorts before the one ending .3gp because '1' precedes '3'.
     */
    private static List<String> sorted(List<String> list) {
        list.sort(null);
        return list;
    }

    @Test
    public void softDeletedVoicesStayUntilCleanUpAndNamesCountOnTheListed() {
        // Storage is mounted so startRecord can create its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(HdRecorder.startRecord());
        HdRecorder.stopRecord();
        String first = HdRecorder.getAllVoices().get(0);
        // A second recording takes the first name with .1 before the extension.
        String second = first.replace(".3gp", ".1.3gp");
        assertTrue(HdRecorder.startRecord());
        HdRecorder.stopRecord();
        assertEquals(Arrays.asList(second, first), sorted(HdRecorder.getAllVoices()));

        // Deleted voices drop out of the listing but stay on disk; undelete brings the first back,
        // and cleanUp removes only the still-deleted second, leaving the first beside .nomedia.
        HdRecorder.deleteVoice(first);
        HdRecorder.deleteVoice(second);
        assertTrue(HdRecorder.getAllVoices().isEmpty());
        HdRecorder.undeleteVoice(first);
        HdRecorder.cleanUp();
        File dir = HdRecorder.getVoiceStorageDir();
        assertEquals(Arrays.asList(".nomedia", first), sorted(Arrays.asList(dir.list())));
        // the next recording takes the first name not listed; cancel removes it
        assertTrue(HdRecorder.startRecord());
        assertEquals(Arrays.asList(second, first), sorted(HdRecorder.getAllVoices()));
        HdRecorder.cancelRecord();
        assertEquals(Arrays.asList(first), HdRecorder.getAllVoices());
    }

    @Test
    public void cancelDropsTheRecordingAndWithoutStorageNothingStarts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.startServices();
        VoiceSelectionActivity activity = Robolectric.buildActivity(VoiceSelectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VoiceSelectionActivity.class).putExtra("voice", ""))
                .setup().get();
        TextView save = (TextView) activity.findViewById(R.id.save);
        save.performClick();
        assertEquals("Stop", save.getText().toString());
        // Clicking Start leaves exactly one recording file beside .nomedia.
        assertEquals(1, HdRecorder.getVoiceStorageDir().list().length - 1);
        activity.findViewById(R.id.cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(".nomedia"), Arrays.asList(HdRecorder.getVoiceStorageDir().list()));
        assertEquals("Start", save.getText().toString());
        assertFalse(activity.isFinishing());

        // With storage removed the button stays at Start and startRecord returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        save.performClick();
        assertEquals("Start", save.getText().toString());
        assertFalse(HdRecorder.startRecord());
        assertTrue(HdRecorder.getAllVoices().isEmpty());
    }

    @Test
    public void aBusyMicrophoneStartsNothingAndTheRecorderIsReleased() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This recorder starts first and holds the microphone, so HdRecorder's start fails and the
        // recorder it prepared, kept in HostMediaRecorder.last, must end up released.
        MediaRecorder otherApp = new MediaRecorder();
        otherApp.prepare();
        otherApp.start();
        assertFalse(HdRecorder.startRecord());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, HostMediaRecorder.last.getState());
    }

    @Test
    public void recordingIsRefusedWhileDocked() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An existing voice file; while docked the record icon is hidden, recording is refused and
        // the list still holds only this file.
        assertTrue(new File(HdRecorder.getVoiceStorageDir(), "Hello.3gp").createNewFile());
        AppHost.installDockCompanion().dockConnected(160, 1);
        AppHost.startServices();
        VoiceSelectionActivity activity = Robolectric.buildActivity(VoiceSelectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VoiceSelectionActivity.class).putExtra("voice", "Hello.3gp"))
                .setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.recordIcon).getVisibility());
        assertFalse(HdRecorder.startRecord());
        assertEquals(Arrays.asList("Hello.3gp"), HdRecorder.getAllVoices());
    }
}
