package com.android.internal.telephony;

/**
 * Stand-in for Android's hidden telephony interface, with only the two members that SonrTelephony calls.
 * API 35's own interface has neither (endCall and silenceRinger were removed), so this lets the code
 * compile as written; on this host the call-ending step cannot run, and SonrTelephony logs its failure.
 */
public interface ITelephony {

    boolean endCall();

    void silenceRinger();
}
