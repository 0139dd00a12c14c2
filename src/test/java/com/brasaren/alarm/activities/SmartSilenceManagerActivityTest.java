/*
 * Checks SmartSilenceManagerActivity: its pager of group pages, the contacts picker, each row's
 * switch, move and delete with undo, and the groups' reply text, names and clearing. open adds
 * three phone contacts, Ann with a photo 3 pixels wide, and then builds the activity. row and
 * currentList look only on the page whose left edge matches the pager's scroll. dialog idles the
 * looper before it returns the newest dialog. Results are read back from DataManager and
 * SmartSilencePreferences, not only from views.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaren.alarm.Consts;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.PhoneHost;
import com.brasaren.alarm.adapters.SsListAdapter;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarm.utils.DataManager;
import com.brasaren.alarmdock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The smart silence group manager: pages, contacts from the phone, rows and groups. */
@RunWith(HostTestRunner.class)
public class SmartSilenceManagerActivityTest {

    private SmartSilenceManagerActivity manager;
    private ViewPager pager;

    @Before
    public void open() {
        PhoneHost.start();
        PhoneHost.addContact("Ann", "5551110001", PhoneHost.addPhoto(3));
        PhoneHost.addContact("Bob", "5552220002");
        PhoneHost.addContact("Dan", "5553330003");
        manager = Robolectric.buildActivity(SmartSilenceManagerActivity.class).setup().get();
        pager = (ViewPager) manager.findViewById(R.id.pager);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idling first makes sure a dialog posted by the last click exists before it is fetched.
     */
    private Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private void confirm(Dialog d) {
        d.findViewById(R.id.confirmDialog).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The contacts picker: searches (all when empty), checks those named, saves; rows found. */
    private int addFromPhone(String search, String... names) {
        // Only rows already laid out as children can be matched, so a name missing from them is
        // skipped without any error.
        manager.findViewById(R.id.addNew).performClick();
        Dialog picker = dialog();
        ((EditText) picker.findViewById(R.id.searchText)).setText(search);
        picker.findViewById(R.id.searchButton).performClick();
        ListView rows = (ListView) picker.findViewById(R.id.list);
        ShadowLooper.idleMainLooper();
        for (String name : names) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                // contentEquals compares the String with the view's CharSequence directly, with no
                // conversion to String.
                if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText())) {
                    shadowOf(rows).performItemClick(i);
                }
            }
        }
        picker.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        return rows.getCount();
    }

    /** The contact row of the current page showing name. */
    private View row(String name) {
        ListView list = currentList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.contactName);
            if (tv != null && name.contentEquals(tv.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private ListView currentList() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.contactList);
            // The shown page is the one whose list has an adapter and whose page view starts at
            // the pager's current scroll offset; pages kept beside it fail that check.
            if (list.getAdapter() != null && ((View) list.getParent()).getLeft() == pager.getScrollX()) {
                return list;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Opens the current page's reply editor; its text. */
    private String replyEditorText() {
        ((View) currentList().getParent()).findViewById(R.id.sms).performClick();
        return ((EditText) dialog().findViewById(R.id.autoReplyText)).getText().toString();
    }

    private static List<String> names(List<ContactEntity> contacts) {
        List<String> names = new ArrayList<String>();
        for (ContactEntity c : contacts) {
            // " (off)" marks disabled contacts, so switch state is checked in the same list
            // comparison as the names.
            names.add(c.getName() + (c.getEnabled() ? "" : " (off)"));
        }
        return names;
    }

    @Test
    public void contactsComeFromThePhoneWithSearchAndDuplicatesMoveOnConfirmation() {
        // Searching "an" lists only Ann and Dan, and both go into always ring.
        assertEquals("Ann and Dan", 2, addFromPhone("an", "Ann", "Dan"));
        assertEquals(List.of("Ann", "Dan"), names(DataManager.getAlwaysRing(true)));
        ImageView photo = (ImageView) row("Ann").findViewById(R.id.photo);
        assertEquals("Ann's photo from the contacts", 3, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        manager.findViewById(R.id.tab2).performClick();
        ShadowLooper.idleMainLooper();
        // On page 2 an empty search lists all three contacts. Bob is added at once, while Ann, who
        // is already in always ring, raises a duplicates dialog that names her with her formatted
        // number.
        assertEquals(3, addFromPhone("", "Ann", "Bob"));
        assertEquals(List.of("Bob"), names(DataManager.getAutoReply(2, true)));
        Dialog duplicates = dialog();
        assertTrue(((TextView) duplicates.findViewById(R.id.text)).getText().toString().startsWith("Ann(555-111-0001)"));
        ((CheckBox) duplicates.findViewById(R.id.checkBox)).setChecked(true);
        confirm(duplicates);
        assertEquals(List.of("Ann", "Bob"), names(DataManager.getAutoReply(2, true)));
        assertEquals(List.of("Dan"), names(DataManager.getAlwaysRing(true)));

        // on the blacklist Dan also keeps always ring, while Danny after him is blacklisted alone
        PhoneHost.addContact("Danny", "5554440004");
        // On the last page, group 15, Dan is added without leaving always ring, and Danny, who has
        // no other entry, is added alone.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        addFromPhone("dan", "Dan", "Danny");
        assertEquals(List.of("Dan", "Danny"), names(DataManager.getAutoReply(15, true)));
        assertEquals(List.of("Dan"), names(DataManager.getAlwaysRing(true)));
    }

    @Test
    public void rowsAreSwitchedMovedAndDeletedWithUndo() {
        addFromPhone("", "Ann", "Bob", "Dan");
        ((CompoundButton) row("Ann").findViewById(R.id.togglebutton)).setChecked(false);
        assertEquals(List.of("Ann (off)", "Bob", "Dan"), names(DataManager.getAlwaysRing(true)));

        // The options menu moves Bob to the family auto-reply group, index 3.
        row("Bob").findViewById(R.id.options).performClick();
        PhoneHost.choose(dialog(), manager.getString(R.string.auto_reply) + "-" + manager.getString(R.string.family));
        assertEquals(List.of("Bob"), names(DataManager.getAutoReply(3, true)));

        // Delete removes Ann at once and shows the undo bar; undo puts her back before Dan with
        // her switch still off.
        row("Ann").findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Dan"), names(DataManager.getAlwaysRing(true)));
        assertEquals(View.VISIBLE, manager.findViewById(R.id.undoView).getVisibility());
        manager.findViewById(R.id.undo).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Ann (off)", "Dan"), names(DataManager.getAlwaysRing(true)));
    }

    @Test
    public void groupsGetReplyTextNewNamesAndAreCleared() {
        manager.findViewById(R.id.tab2).performClick();
        ShadowLooper.idleMainLooper();
        String friends = SmartSilencePreferences.getGroupSms(2);
        // A group's default reply is its SMS string followed by Consts.AUTO_REPLY_MESSAGE_FIXED.
        assertEquals(manager.getString(R.string.friends_sms) + Consts.AUTO_REPLY_MESSAGE_FIXED, friends);
        assertEquals("the editor opens on the group's reply", friends, replyEditorText());
        confirm(dialog());
        assertEquals("OK without an edit keeps it", friends, SmartSilencePreferences.getGroupSms(2));
        replyEditorText();
        Dialog reply = dialog();
        EditText text = (EditText) reply.findViewById(R.id.autoReplyText);
        // This valid text becomes the last accepted text that both guarded edits below fall back
        // to.
        text.setText("Driving, to reach me in an emergency please reply with 'e'");
        // a paste past 144 characters that cuts into the ending, and a word typed into the
        // ending, both give the last text with the whole ending back
        text.setText("x".repeat(100) + ", to reach me in an emergency please reply with 'e'");
        assertEquals("Driving, to reach me in an emergency please reply with 'e'", text.getText().toString());
        // The cursor sits before the closing quote, inside the fixed ending.
        text.setSelection(text.length() - 1);
        text.getText().insert(text.getSelectionStart(), " please");
        assertEquals("Driving, to reach me in an emergency please reply with 'e'", text.getText().toString());
        confirm(reply);
        assertEquals("Driving, to reach me in an emergency please reply with 'e'", SmartSilencePreferences.getGroupSms(2));

        // Adding a group makes 7 pages and shows the new one at index 5, with its name and its own
        // default reply; cancel then closes the editor without saving.
        manager.findViewById(R.id.addGroup).performClick();
        Dialog name = dialog();
        ((EditText) name.findViewById(R.id.newname)).setText("Gym");
        confirm(name);
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(5, pager.getCurrentItem());
        assertEquals("Gym", SmartSilencePreferences.getGroupName(5));
        assertEquals("a new group's reply", SmartSilencePreferences.getGroupSms(5), replyEditorText());
        dialog().cancel();

        ((View) currentList().getParent()).findViewById(R.id.group).performClick();
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.newname)).setText("Club");
        confirm(rename);
        assertEquals("Club", SmartSilencePreferences.getGroupName(5));

        addFromPhone("", "Bob");
        assertEquals(List.of("Bob"), names(DataManager.getAutoReply(5, true)));
        // Clearing with the box ticked empties the group, disables it and removes its page, which
        // brings the count back to 6.
        manager.findViewById(R.id.clear).performClick();
        Dialog clear = dialog();
        ((CheckBox) clear.findViewById(R.id.checkBox)).setChecked(true);
        confirm(clear);
        assertTrue(DataManager.getAutoReply(5, true).isEmpty());
        assertFalse(SmartSilencePreferences.isGroupEnabled(5));
        assertEquals(6, pager.getAdapter().getCount());
    }

    @Test
    public void recycledRowKeepsEachContactsSwitchState() {
        addFromPhone("", "Ann", "Bob");
        ((CompoundButton) row("Bob").findViewById(R.id.togglebutton)).setChecked(false);
        // A separate adapter over the same contacts recycles one row view for positions 0, 1 and 0
        // again. The stored states must still show Ann on and Bob off afterwards, so binding a
        // reused row must not carry one contact's switch state onto the other.
        SsListAdapter adapter = new SsListAdapter(manager);
        adapter.setSpecials(DataManager.getAlwaysRing(true));
        View reused = adapter.getView(0, null, currentList());
        adapter.getView(1, reused, currentList());
        adapter.getView(0, reused, currentList());
        assertEquals(List.of("Ann", "Bob (off)"), names(DataManager.getAlwaysRing(true)));
    }
}
