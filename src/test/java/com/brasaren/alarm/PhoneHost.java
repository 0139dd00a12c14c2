/*
 * Drives the phone's side of smart-silence tests. start switches the decoder and AsyncTasks to
 * test behaviour and starts the services. Contacts and photos go into the contacts provider
 * registered by AppHost. Calls and texts go through TelephonyManager and the SMS_RECEIVED
 * broadcast, each followed by idling the main looper so listeners have run before the call
 * returns. tap, choose and pause then act on the UI as a user would.
 */
package com.brasaren.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaren.alarmdock.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * The phone's side of smart silence tests: contacts in the contacts provider, ringing calls on
 * Robolectric's TelephonyManager, texts as SMS_RECEIVED broadcasts with GSM PDUs, and taps.
 */
public final class PhoneHost {

    private PhoneHost() {
    }

    /**
     * Starts the app's services (AppHost) on a phone that has been up a while and has every sound
     * it is asked to play; AsyncTasks run in order on the calling thread, so their results are
     * there once the looper idles.
     */
    public static void start() {
        // Replaces the recording provider set in prepare, so sources are no longer added to
        // AppHost.played and every unregistered sound lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Moves the system clock on one minute before the services start.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        AppHost.startServices();
    }

    public static int addContact(String name, String number) {
        // Photo id 0 means the contact has no photo.
        return addContact(name, number, 0);
    }

    /** A contact whose photo is a data row of its own (photo 0: none). */
    public static int addContact(String name, String number, int photo) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.CommonDataKinds.Phone.PHOTO_ID, photo);
        row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // The new row's id is taken from the last segment of the returned URI.
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row).getLastPathSegment());
    }

    /** A photo row (a PNG of width by 1 pixels) for addContact; returns its data _id. */
    public static int addPhoto(int width) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank bitmap width pixels wide and 1 pixel high, encoded as PNG bytes.
        Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.Data.CONTENT_URI, row).getLastPathSegment());
    }

    /** A call rings from number, then the line goes idle again. */
    public static void call(String number) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Rings with the caller's number; idling lets the app's listeners see the ringing state
        // before the line goes idle.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        ShadowLooper.idleMainLooper();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        ShadowLooper.idleMainLooper();
    }

    /** A text arrives from number: one SMS-DELIVER PDU, 7-bit text, as the radio hands it on. */
    public static void text(String number, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The digit count, not the byte count; for example, "12345" gives 5.
        pdu.write(number.length());
        pdu.write(0x81);
        // An odd digit count is padded with F to fill the last byte.
        String digits = number.length() % 2 == 1 ? number + "F" : number;
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its digits swapped, low nibble first; for example,
            // "12345F" becomes 0x21, 0x43, 0xF5.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0); // GSM 7-bit
        for (int stamp : new int[] {0x62, 0x21, 0x51, 0x01, 0, 0, 0}) {
            pdu.write(stamp); // 2026-12-15 10:00
        }
        // The length is the number of 7-bit characters, written as a single byte (the low 8 bits).
        pdu.write(body.length());
        int bits = 0;
        int acc = 0;
        // Each character's low 7 bits are appended after the bits already pending, and every full
        // byte is written at once. For example, "hi" (0x68, 0x69) writes 0xE8 and leaves 6 bits.
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) {
                pdu.write(acc & 0xff);
            }
        }
        // Writes the pending bits as a final byte; in the "hi" example this is 0x34.
        if (bits > 0) {
            pdu.write(acc & 0xff);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The "pdus" extra is an array of byte arrays; here it holds one PDU for the single-part
        // message.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the first shown view under root with this text or description; false if none. */
    public static boolean tap(View root, String text) {
        // A view matches on its content description, or, for a TextView, on its text; only shown
        // views can match.
        if (root.isShown() && (text.contentEquals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
            // The first match ends the search; its performClick result is returned, which is false
            // when it has no click listener.
            return root.performClick();
        }
        // Children are searched depth-first in order, after the parent itself has been checked.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tap(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks the row labelled target in a single-selection dialog (unless it is) and saves. */
    public static void choose(Dialog picker, String target) {
        ListView rows = (ListView) picker.findViewById(R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            // Compares adapter items with equals, so items must be strings; every matching
            // unchecked row is clicked.
            if (target.equals(rows.getItemAtPosition(i))
                    && !((CompoundButton) rows.getChildAt(i).findViewById(R.id.radioButton1)).isChecked()) {
                shadowOf(rows).performItemClick(i);
            }
        }
        // The dialog is saved whether or not a row was clicked.
        picker.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets a second pass so the app's double-tap guard takes the next tap as a new one. */
    public static void pause() {
        // Advancing the clock 2 seconds puts the next tap outside the guard's window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }
}
