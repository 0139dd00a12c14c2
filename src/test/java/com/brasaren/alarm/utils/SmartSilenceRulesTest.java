/*
 * Checks three smart silence rules by calling SmartSilence and DataManager directly, with no
 * screen. The first is how an incoming number maps to an action. The second is how auto-replies to
 * one number are spaced in time. The third is how the 0x8000 bit on a contact's group survives
 * moves and removals. The host app is started before each test, and the app's own classes are
 * instrumented so that ShadowSystemClock.advanceBy moves the clock SmartSilence reads.
 */
package com.brasaren.alarm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.PhoneHost;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.entities.SsLogEntity;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarm.preferences.SmartSilencePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The rules smart silence screening rests on; app classes run on the host's clock. */
@RunWith(HostTestRunner.class)
@Config(instrumentedPackages = "com.brasaren")
public class SmartSilenceRulesTest {

    @Before
    public void startApp() {
        PhoneHost.start();
    }

    /**
     * Builds an unsaved contact whose name is its number; the DataManager add calls store it.
     */
    private static ContactEntity contact(String number) {
        ContactEntity c = new ContactEntity();
        c.setName(number);
        c.setNumber(number);
        return c;
    }

    /**
     * The arguments are swapped compared with SmartSilence.getAction, which takes the log first
     * and writes the reason into it, as the getReason checks below show.
     */
    private static int action(String incoming, SsLogEntity log) {
        return SmartSilence.getAction(log, incoming);
    }

    @Test
    public void actionIsTheFirstEnabledListedGroupElseTheDefault() {
        // 5552220002 ends up both never-ring and in group 15, 5553330003 is only in group 15, and
        // 5554440004 is always-ring but disabled.
        DataManager.addToAutoReply(3, contact("5551110001"));
        DataManager.addToNeverRing(contact("5552220002"));
        DataManager.addToAutoReply(15, DataManager.getContactByNumber("5552220002"));
        DataManager.addToAutoReply(15, contact("5553330003"));
        DataManager.addToAlwaysRing(contact("5554440004"));
        DataManager.enableContactById(DataManager.getContactByNumber("5554440004").getId(), false);

        SsLogEntity log = new SsLogEntity();
        // The incoming number carries +1, spaces, brackets and a dash, yet it matches the stored
        // 5551110001 in auto-reply group 3, giving 10 + 3 = 13.
        assertEquals("a leading country code", 13, action("+1 (555) 111-0001", log));
        assertEquals(2, log.getReason());
        assertEquals("never ring with the blacklist", 11, action("5552220002", new SsLogEntity()));
        log = new SsLogEntity();
        // Group 15 alone never picks an action: the number falls to the default 11 but still logs
        // reason 2, while the disabled contact counts as unlisted and logs reason 1.
        assertEquals("blacklist only: the default", 11, action("5553330003", log));
        assertEquals(2, log.getReason());
        log = new SsLogEntity();
        assertEquals("disabled: unlisted", 11, action("5554440004", log));
        assertEquals(1, log.getReason());

        // A default of 10 is returned as it is, but a default of 15 is not an enabled group, so
        // getAction falls back to 11.
        SmartSilencePreferences.setDefaultAction(10);
        assertEquals(10, action("5559990009", new SsLogEntity()));
        SmartSilencePreferences.setDefaultAction(15);
        assertEquals("a default group that is not enabled", 11, action("5559990009", new SsLogEntity()));
    }

    @Test
    public void repliesToANumberWaitTheBlockingIntervalAndSkipTheBlacklist() {
        SsLogEntity first = new SsLogEntity();
        // Action 12 sends group 2's text (10 + 2), and the low six bits of the developer field
        // record 60, the same number of minutes the next steps wait around.
        SmartSilence.sendMessage(first, 12, "5551110001");
        assertEquals(SmartSilencePreferences.getGroupSms(2), first.getReply());
        assertEquals(60, first.getDeveloper() & 0x3F);

        SsLogEntity again = new SsLogEntity();
        // At 59 minutes the number is still inside the wait: the log gets action 20 and the 0x40
        // flag.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        // Clearing the last sent text first lets the null check below show that this call sent
        // nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        SmartSilence.sendMessage(again, 12, "5551110001");
        assertEquals(20, again.getAction());
        assertEquals(0x40, again.getDeveloper() & 0x40);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // Two more minutes makes 61, past 60, so a reply goes out with group 3's text for action
        // 13.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        SmartSilence.sendMessage(new SsLogEntity(), 13, "5551110001");
        assertEquals(SmartSilencePreferences.getGroupSms(3),
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // With developer options on, a blocking value of 1 lets a reply through only seconds after
        // the last one.
        DeveloperPreferences.setEnable(true);
        DeveloperPreferences.setAutoReplyBlocking(1);
        SmartSilence.sendMessage(new SsLogEntity(), 12, "5551110001");
        assertEquals("no blocking", SmartSilencePreferences.getGroupSms(2),
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // A number in group 15 gets no reply at all: action 20, reason 0x10 and nothing sent.
        DataManager.addToAutoReply(15, contact("5552220002"));
        SsLogEntity blacklisted = new SsLogEntity();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        SmartSilence.sendMessage(blacklisted, 12, "5552220002");
        assertEquals(20, blacklisted.getAction());
        assertEquals(0x10, blacklisted.getReason());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void groupMovesKeepTheBlacklistBitOfTheRingGroups() {
        // Adding an always-ring contact (group 10) to group 15 only adds the 0x8000 bit, 32768 +
        // 10 = 32778, and the contact is listed once under each.
        DataManager.addToAlwaysRing(contact("5551110001"));
        DataManager.addToAutoReply(15, DataManager.getContactByNumber("5551110001"));
        ContactEntity both = DataManager.getContactByNumber("5551110001");
        assertEquals(32778, both.getGroup());
        assertEquals(1, DataManager.getAlwaysRing(false).size());
        assertEquals(1, DataManager.getAutoReply(15, false).size());

        // Moving from 10 to 11 keeps the bit: 32768 + 11 = 32779.
        DataManager.moveContact(both.getId(), 10, 11, true);
        assertEquals(32779, DataManager.getContactByNumber("5551110001").getGroup());
        DataManager.moveContact(both.getId(), 11, 12, true);
        assertEquals("an auto-reply group drops the blacklist", 12,
                DataManager.getContactByNumber("5551110001").getGroup());
        // Moving to 32768 leaves only the bit, and moving from there to 10 drops it.
        DataManager.moveContact(both.getId(), 12, 32768, true);
        assertEquals(32768, DataManager.getContactByNumber("5551110001").getGroup());
        DataManager.moveContact(both.getId(), 32768, 10, true);
        assertEquals(10, DataManager.getContactByNumber("5551110001").getGroup());

        // removeContact with 0x8000 strips only the bit and keeps group 10; removing group 10
        // after that deletes the contact entirely.
        DataManager.addToAutoReply(15, DataManager.getContactByNumber("5551110001"));
        DataManager.removeContact(0x8000, DataManager.getContactByNumber("5551110001"));
        assertEquals(10, DataManager.getContactByNumber("5551110001").getGroup());
        DataManager.removeContact(10, DataManager.getContactByNumber("5551110001"));
        assertTrue(DataManager.getAllContacts(false).isEmpty());
    }
}
