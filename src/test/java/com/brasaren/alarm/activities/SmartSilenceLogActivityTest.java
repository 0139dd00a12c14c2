/*
 * Checks SmartSilenceLogActivity after two screened calls, one from the saved contact Dee and one
 * from an unknown number. twoScreenedCalls starts PhoneHost, turns smart silence on and places
 * both calls before building the activity, so the list starts with two rows, newest first. addTo
 * opens a row's "add number to" item and saves the picker with one target checked. group maps 0 to
 * always ring, 1 to never ring and any other index to that auto-reply group.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.PhoneHost;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarm.utils.DataManager;
import com.brasaren.alarm.utils.SmartSilence;
import com.brasaren.alarmdock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The smart silence log: its rows, and filing a logged number into a group. */
@RunWith(HostTestRunner.class)
public class SmartSilenceLogActivityTest {

    /**
     * DEE is saved as a contact and ODD is not, so one row shows a name and the other only a
     * formatted number.
     */
    private static final String DEE = "5554440004";
    private static final String ODD = "5559990009";

    private SmartSilenceLogActivity log;
    private ListView list;

    @Before
    public void twoScreenedCalls() {
        PhoneHost.start();
        PhoneHost.addContact("Dee", DEE);
        SmartSilence.onOff(true);
        PhoneHost.call(DEE);
        PhoneHost.call(ODD);
        log = Robolectric.buildActivity(SmartSilenceLogActivity.class).setup().get();
        list = (ListView) log.findViewById(R.id.contactList);
        ShadowLooper.idleMainLooper();
    }

    private View row(int position) {
        return list.getChildAt(position);
    }

    /** Opens a row's "add number to" picker and saves it with target checked. */
    private void addTo(int position, String target) {
        // PhoneHost.pause is called before every tap in these tests, and tap must return true for
        // the labelled item.
        PhoneHost.pause();
        assertTrue(PhoneHost.tap(row(position), log.getString(R.string.add_number_to)));
        ShadowLooper.idleMainLooper();
        PhoneHost.choose(ShadowDialog.getLatestDialog(), target);
    }

    private static List<ContactEntity> group(int index) {
        return index == 0 ? DataManager.getAlwaysRing(false)
                : index == 1 ? DataManager.getNeverRing(false) : DataManager.getAutoReply(index, false);
    }

    @Test
    public void rowsShowNewestFirstExpandCallBackAndClear() {
        // Opening the log clears the new-log flag.
        assertFalse(SmartSilencePreferences.getNewLog());
        assertEquals(2, list.getCount());
        // The later call, from ODD, is row 0, with its number formatted as 555-999-0009.
        assertEquals("555-999-0009", ((TextView) row(0).findViewById(R.id.contactNumber)).getText().toString());
        assertEquals("Dee", ((TextView) row(1).findViewById(R.id.contactName)).getText().toString());
        assertEquals(log.getString(R.string.silenced), ((TextView) row(1).findViewById(R.id.action)).getText());
        // Dee's call is shown as one minute ago.
        assertEquals("1 " + log.getString(R.string.minute_ago), ((TextView) row(1).findViewById(R.id.time)).getText());

        // Clicking a row expands it; Dee is in no group yet, so the group text starts with the
        // unlisted-contact string.
        row(1).performClick();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.moreInfo).getVisibility());
        assertTrue(((TextView) row(1).findViewById(R.id.groupValue)).getText().toString()
                .startsWith(log.getString(R.string.unlisted_contact)));

        PhoneHost.pause();
        assertTrue(PhoneHost.tap(row(1), log.getString(R.string.dial)));
        // Dial starts ACTION_DIAL on "tel:" plus the number, and the SMS item opens "sms:" plus
        // the number.
        Intent call = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + DEE, call.getDataString());
        PhoneHost.pause();
        assertTrue(PhoneHost.tap(row(1), log.getString(R.string.auto_reply_to_sms)));
        assertEquals("sms:" + DEE, shadowOf(log).getNextStartedActivity().getDataString());

        // Clearing asks for confirmation; afterwards the stored log is empty, the list is hidden
        // and the empty view is shown.
        log.findViewById(R.id.clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DataManager.getSsLog().isEmpty());
        assertEquals(View.VISIBLE, log.findViewById(R.id.na).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void numbersAreAddedToGroupsAndMovedOnConfirmation() {
        // Adding Dee to always ring stores the contact with its name and a group value of 10.
        addTo(1, log.getString(R.string.always_ring));
        assertEquals(DEE, group(0).get(0).getNumber());
        assertEquals("Dee", group(0).get(0).getName());
        assertEquals(10, group(0).get(0).getGroup());

        // Filing the same number under the blacklist keeps one stored contact for both, and group
        // 15 gains one entry.
        addTo(1, log.getString(R.string.auto_reply) + "-" + log.getString(R.string.blacklist));
        assertEquals("always ring and the blacklist", 32778, DataManager.getContactByNumber(DEE).getGroup());
        assertEquals(1, group(15).size());

        // Friends clashes with the existing entries, so a duplicate warning appears; confirming it
        // leaves Dee at group value 12 and empties always ring.
        addTo(1, log.getString(R.string.auto_reply) + "-" + log.getString(R.string.friends));
        Dialog duplicate = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) duplicate.findViewById(R.id.text)).getText().toString()
                .contains(log.getString(R.string.duplicate_entry_warning)));
        duplicate.findViewById(R.id.confirmDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(12, DataManager.getContactByNumber(DEE).getGroup());
        assertTrue(group(0).isEmpty());

        // ODD, in row 0, can be filed into never ring without being a contact.
        addTo(0, log.getString(R.string.never_ring));
        assertEquals(ODD, group(1).get(0).getNumber());
    }
}
