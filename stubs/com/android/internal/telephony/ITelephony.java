package com.android.internal.telephony;

/**
 * Stand-in for Android's hidden telephony interface, with only the two members that SonrTelephony calls.
 * API 35's own interface has neither (endCall and silenceRinger were removed), so this lets the code
 * compile as written; on this host the call-ending step cannot run, and SonrTelephony logs its failure.
 * The test host (HostTestRunner) resolves the hidden interface to this one, so the framework's
 * telephony proxy reaches these bodies, which say so.
 */
public interface ITelephony {

    default boolean endCall() {
        throw new UnsupportedOperationException("ITelephony.endCall is not in this Android version");
    }

    default void silenceRinger() {
        throw new UnsupportedOperationException("ITelephony.silenceRinger is not in this Android version");
    }
}
