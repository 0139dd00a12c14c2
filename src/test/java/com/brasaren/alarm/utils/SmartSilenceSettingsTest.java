/*
 * Drives the smart silence rows of the settings screen. It checks that each click writes the
 * matching preference and updates the row's text. One activity instance carries state from step to
 * step, so the order matters. Dialogs are picked up with ShadowDialog.getLatestDialog after idling
 * the main looper. The tone picker is opened, saved, reopened, cancelled and opened again to show
 * which tone it starts on.
 */
package com.brasaren.alarm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.PhoneHost;
import com.brasaren.alarm.activities.SettingsActivity;
import com.brasaren.alarm.activities.SmartSilenceLogActivity;
import com.brasaren.alarm.activities.SmartSilenceManagerActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarmdock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The smart silence section of the settings screen. */
@RunWith(HostTestRunner.class)
public class SmartSilenceSettingsTest {

    @Test
    public void sectionRowsSetSmartSilencePreferencesAndOpenItsScreens() {
        PhoneHost.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets posted work fill in the row texts before they are read; the unlisted row
        // starts at never ring.
        ShadowLooper.idleMainLooper();
        TextView unlisted = (TextView) settings.findViewById(R.id.unlistedBehaviorText);
        assertEquals(settings.getString(R.string.never_ring), unlisted.getText().toString());

        settings.findViewById(R.id.unlistedContactsBehavior).performClick();
        ShadowLooper.idleMainLooper();
        // The option is chosen by its visible label, auto-reply and family joined by a dash, and
        // is stored as default action 13.
        PhoneHost.choose(ShadowDialog.getLatestDialog(),
                settings.getString(R.string.auto_reply) + "-" + settings.getString(R.string.family));
        assertEquals(13, SmartSilencePreferences.getDefaultAction());
        assertEquals(settings.getString(R.string.auto_reply) + "-" + settings.getString(R.string.family),
                unlisted.getText().toString());

        // One click on each row leaves 5 calls and 10 minutes, and the row texts show the units.
        settings.findViewById(R.id.emergencyCalls).performClick();
        settings.findViewById(R.id.emergencyTimeLayout).performClick();
        assertEquals(5, DefaultSettingsPreferences.getEmergencyNoOfCalls());
        assertEquals(10, DefaultSettingsPreferences.getEmergencyTime());
        assertEquals("5 calls", ((TextView) settings.findViewById(R.id.noOfCalls)).getText().toString());
        assertEquals("10 minutes", ((TextView) settings.findViewById(R.id.emergencyTime)).getText().toString());

        // This row opens a confirm dialog, and the preference turns true only after its confirm
        // button is clicked.
        settings.findViewById(R.id.disable4NeverRing).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("asks first", DefaultSettingsPreferences.getDisableEmDetectForNeverRing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DefaultSettingsPreferences.getDisableEmDetectForNeverRing());

        // Each of these three rows turns its preference on with a single click and no dialog.
        settings.findViewById(R.id.trackSms).performClick();
        settings.findViewById(R.id.followVolume).performClick();
        settings.findViewById(R.id.ssVibrate).performClick();
        assertTrue(SmartSilencePreferences.getTrackAndAutoReplySms());
        assertTrue(DefaultSettingsPreferences.getDefaultSsFollowVolume());
        assertTrue(DefaultSettingsPreferences.getDefaultSsVibrateState());

        settings.findViewById(R.id.onEmergencyToneClick).performClick();
        ShadowLooper.idleMainLooper();
        Dialog tones = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) tones.findViewById(R.id.list);
        // Picking row 1 previews the tone, which shows up as an audio focus request; save stores
        // index 1 and shows row 1's text on the settings row.
        shadowOf(rows).performItemClick(1);
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull("the tone is previewed", shadowOf(audio).getLastAudioFocusRequest());
        tones.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, DefaultSettingsPreferences.getEmergencyTone());
        assertEquals(rows.getItemAtPosition(1), ((TextView) settings.findViewById(R.id.emergencyTone)).getText().toString());
        // Reopen and cancel, then reopen: row 1 must still be checked, so cancel keeps the saved
        // tone.
        settings.findViewById(R.id.onEmergencyToneClick).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        settings.findViewById(R.id.onEmergencyToneClick).performClick();
        ShadowLooper.idleMainLooper();
        rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertTrue("after a cancel the picker opens on the saved tone",
                ((CompoundButton) rows.getChildAt(1).findViewById(R.id.radioButton1)).isChecked());

        // These last two rows only start activities, checked by the component class name.
        settings.findViewById(R.id.smartSilenceListManager).performClick();
        assertEquals(SmartSilenceManagerActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.automaticSmsLayout).performClick();
        assertEquals(SmartSilenceLogActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
