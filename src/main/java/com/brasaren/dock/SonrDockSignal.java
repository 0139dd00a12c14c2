/*
 * Defines the integer signal codes that SonrDock passes to SonrDockReceiver.onReceive, in three
 * disjoint ranges: dock connection states just above 0x200, user and debug controls at 0x400 plus
 * a byte offset, and button presses at 0x100 plus an offset. The string method turns any of these
 * codes into a readable name for logging, such as the connection-state messages SonrDock writes. A
 * new constant must stay inside its range and must not reuse another code's value, because string
 * switches on these constants directly.
 */
package com.brasaren.dock;

/**
 * Defines signals that can be received at user-defined {@link SonrDockReceiver}
 */
public class SonrDockSignal {

	/** general signals **/
	public static final int DOCK_SIGNAL = 0x200;	/* general dock signal */

	/** connection related **/
	public static final int DOCK_CONNECTING = DOCK_SIGNAL + 1;	/* dock is in connecting */
	public static final int DOCK_CONNECTED = DOCK_SIGNAL + 2; /* dock is connected */
	/**
	 * In SonrDock, a connection-state report carrying either this or DOCK_JUST_DISCONNECTED resets
	 * the stored dock type to unknown and clears the smart-silence state.
	 */
	public static final int DOCK_DISCONNECTED = DOCK_SIGNAL + 3; /* dock gets disconnected */
	public static final int DOCK_JUST_DISCONNECTED = DOCK_SIGNAL + 4; /* dock just gets disconnected */
	public static final int DOCK_JUST_CONNECTED = DOCK_SIGNAL + 5; /* dock just gets connected */

	/** Signals that are not associated with particular dock **/
	public static final int USER_SIGNAL = 0x400;

	/** Debug on/off control **/
	public static final int USER_DEBUG_ON = USER_SIGNAL + 0xBB;
	/**
	 * debugOnOff injects this code or USER_DEBUG_ON, depending on its flag. For example, 0x400 +
	 * 0xCC = 1024 + 204 = 1228.
	 */
	public static final int USER_DEBUG_OFF = USER_SIGNAL + 0xCC;

	/** Debug on/off to send log message to ADB of connected PC **/
	public static final int USER_NET_DEBUG_ON = USER_SIGNAL + 0xDD;
	/**
	 * With 0x400 + 0xEE = 1262, the highest user code sits well clear of the button and dock
	 * ranges.
	 */
	public static final int USER_NET_DEBUG_OFF = USER_SIGNAL + 0xEE;


	/** The following signals are all Sonr dock button signals **/

	public static final int BTN_SIGNAL = 0x100;

	/**
	 * Button offsets are not contiguous. An unused offset such as BTN_SIGNAL + 68 = 324 has no
	 * constant, and string returns its default text for it.
	 */
	public static final int BTN_POWER_ON = BTN_SIGNAL + 67;
	public static final int BTN_POWER_OFF = BTN_SIGNAL + 69;

	public static final int BTN_FAVORITE = BTN_SIGNAL + 70;

	public static final int BTN_THUMB_UP = BTN_SIGNAL + 73;
	public static final int BTN_THUMB_DOWN = BTN_SIGNAL + 74;

	public static final int BTN_DPAD_UP = BTN_SIGNAL + 76;
	public static final int BTN_DPAD_DOWN = BTN_SIGNAL + 79;
	public static final int BTN_DPAD_LEFT = BTN_SIGNAL + 81;
	public static final int BTN_DPAD_RIGHT = BTN_SIGNAL + 82;
	public static final int BTN_SNOOZE = BTN_SIGNAL + 83;
	public static final int BTN_DPAD_SELECT = BTN_SIGNAL + 84;

	/**
	 * SonrDock's button handler watches these two codes to track the smart-silence state read by
	 * isSmartSilenceOn. It still delivers them to receivers like any other button code.
	 */
	public static final int BTN_SMART_SILENCE_ON = BTN_SIGNAL + 85;
	public static final int BTN_SMART_SILENCE_OFF = BTN_SIGNAL + 86;

	public static final int BTN_VOLUME_UP = BTN_SIGNAL + 87;
	public static final int BTN_VOLUME_DOWN = BTN_SIGNAL + 88;

	public static final int BTN_BRIGHTNESS_UP = BTN_SIGNAL + 89;
	public static final int BTN_BRIGHTNESS_DOWN = BTN_SIGNAL + 90;
	public static final int BTN_MUTE = BTN_SIGNAL + 91;
	public static final int BTN_SNOOZE_HOLD = BTN_SIGNAL + 92;
	public static final int BTN_NEXT_TRACK = BTN_SIGNAL + 93;
	public static final int BTN_PLAY_PAUSE = BTN_SIGNAL + 94;
	public static final int BTN_PLAY_PAUSE_HOLD = BTN_SIGNAL + 95;

	public static final int BTN_PREVIOUS_TRACK = BTN_SIGNAL + 97;
	public static final int BTN_HOME = BTN_SIGNAL + 98;

	public static final int BTN_PREVIOUS_TRACK_HOLD = BTN_SIGNAL + 99;
	public static final int BTN_SEARCH = BTN_SIGNAL + 100;
	public static final int BTN_PREVIOUS_TRACK_REPEAT = BTN_SIGNAL + 101;
	public static final int BTN_NEXT_TRACK_HOLD = BTN_SIGNAL + 102;

	public static final int BTN_SHARE = BTN_SIGNAL + 104;
	public static final int BTN_NEXT_TRACK_REPEAT = BTN_SIGNAL + 105;

	public static final int BTN_VOLUME_FAST_UP = BTN_SIGNAL + 119;
	public static final int BTN_VOLUME_FAST_DOWN = BTN_SIGNAL + 120;

	public static final int BTN_BRIGHTNESS_FAST_UP = BTN_SIGNAL + 121;
	public static final int BTN_BRIGHTNESS_FAST_DOWN = BTN_SIGNAL + 122;

	/**
	 * The largest button offset, 254, gives 0x100 + 254 = 510, which stays below DOCK_SIGNAL
	 * (512), so button codes never overlap the connection states.
	 */
	public static final int BTN_REWIND = BTN_SIGNAL + 253;
	public static final int BTN_FAST_FORWARD = BTN_SIGNAL + 254;


	/**
	 * Returns a human-readable string representation of the signal
	 * @param signal The signal to be translated
	 * @return A string representation of the signal
	 */
	public static String string(int signal) {
		// This default is returned for every code without a case below, including button-offset
		// gaps and any value from outside these ranges.
		String ret = "UnknownUserSignal";

		// There is no default branch, so an unmatched code keeps the initial text. Java rejects
		// duplicate case constants, so two signals that share a value cannot both be listed here.
		switch (signal)
		{
	           // dock signal related

	            case DOCK_CONNECTING:
	            	ret = "DOCK_CONNECTING";
	            	break;

	            case DOCK_CONNECTED:
	            	ret = "DOCK_CONNECTED";
	            	break;

	            case DOCK_DISCONNECTED:
	            	ret = "DOCK_DISCONNECTED";
	            	break;

	            case DOCK_JUST_DISCONNECTED:
	            	ret = "DOCK_JUST_DISCONNECTED";
	            	break;

	            case DOCK_JUST_CONNECTED:
	            	ret = "DOCK_JUST_CONNECTED";
	            	break;

	            // Although these are button codes, they are grouped with the connection states
	            // because SonrDock also tracks them as state.
	            case BTN_SMART_SILENCE_ON:
	            	ret = "BTN_SMART_SILENCE_ON";
	            	break;

	            case BTN_SMART_SILENCE_OFF:
	            	ret = "BTN_SMART_SILENCE_OFF";
	            	break;

	            // button signal related

	            case BTN_POWER_ON:
					ret = "BTN_POWER_ON";
					break;

	            case BTN_POWER_OFF:
	            	ret = "BTN_POWER_OFF";
	            	break;

				case BTN_FAVORITE:
					ret = "BTN_FAVORITE";
					break;

				case BTN_THUMB_UP:
					ret = "BTN_THUMB_UP";
					break;

				case BTN_THUMB_DOWN:
					ret = "BTN_THUMB_DOWN";
					break;

				case BTN_DPAD_UP:
					ret = "BTN_DPAD_UP";
					break;

				case BTN_DPAD_DOWN:
					ret = "BTN_DPAD_DOWN";
					break;

				case BTN_DPAD_LEFT:
					ret = "BTN_DPAD_LEFT";
					break;

				case BTN_DPAD_RIGHT:
					ret = "BTN_DPAD_RIGHT";
					break;

				case BTN_DPAD_SELECT:
					ret = "BTN_DPAD_SELECT";
					break;

				case BTN_SNOOZE:
					ret = "BTN_SNOOZE";
					break;

				case BTN_HOME:
					ret = "BTN_HOME";
					break;

				case BTN_SEARCH:
					ret = "BTN_SERACH";
					break;

				case BTN_VOLUME_UP:
					ret = "BTN_VOLUME_UP";
					break;

				case BTN_VOLUME_DOWN:
					ret = "BTN_VOLUME_DOWN";
					break;

	            case BTN_VOLUME_FAST_UP:
	            	ret = "BTN_VOLUME_FAST_UP";
	            	break;

	            case BTN_VOLUME_FAST_DOWN:
	            	ret = "BTN_VOLUME_FAST_DOWN";
	            	break;

				case BTN_BRIGHTNESS_UP:
					ret = "BTN_BRIGHTNESS_UP";
					break;

				case BTN_BRIGHTNESS_DOWN:
					ret = "BTN_BRIGHTNESS_DOWN";
					break;

	            case BTN_BRIGHTNESS_FAST_UP:
	            	ret = "BTN_BRIGHTNESS_FAST_UP";
	            	break;

	            case BTN_BRIGHTNESS_FAST_DOWN:
	            	ret = "BTN_BRIGHTNESS_FAST_DOWN";
	            	break;

				case BTN_MUTE:
					ret = "BTN_MUTE";
					break;

				case BTN_NEXT_TRACK:
					ret = "BTN_NEXT_TRACK";
					break;

				case BTN_NEXT_TRACK_HOLD:
					ret = "BTN_NEXT_TRACK_HOLD";
					break;

	            case BTN_NEXT_TRACK_REPEAT:
	            	ret = "BTN_NEXT_TRACK_REPEAT";
	            	break;

				case BTN_PREVIOUS_TRACK:
					ret = "BTN_PREVIOUS_TRACK";
					break;

				case BTN_PREVIOUS_TRACK_HOLD:
					ret = "BTN_PREVIOUS_TRACK_HOLD";
					break;

	            case BTN_PREVIOUS_TRACK_REPEAT:
	            	ret = "BTN_PREVIOUS_TRACK_REPEAT";
	            	break;

				case BTN_PLAY_PAUSE:
					ret = "BTN_PLAY_PAUSE";
					break;

				case BTN_PLAY_PAUSE_HOLD:
					ret = "BTN_PLAY_PAUSE_HOLD";
					break;

				case BTN_SNOOZE_HOLD:
					ret = "BTN_SNOOZE_HOLD";
					break;

				case BTN_REWIND:
					ret = "BTN_REWIND";
					break;

				case BTN_FAST_FORWARD:
					ret = "BTN_FAST_FORWARD";
					break;

	            case BTN_SHARE:
	            	ret = "BTN_SHARE";
	            	break;

	            // The four debug names drop the USER_ prefix that the constants carry, so log text
	            // and constant names differ for these codes.
	            case USER_DEBUG_ON:
	            	ret = "DEBUG_ON";
	            	break;

	            case USER_DEBUG_OFF:
	            	ret = "DEBUG_OFF";
	            	break;

	            case USER_NET_DEBUG_ON:
	            	ret = "NET_DEBUG_ON";
	            	break;

	            case USER_NET_DEBUG_OFF:
	            	ret = "NET_DEBUG_OFF";
	            	break;
		}

		// Every case only assigns a name and breaks, so a single return covers matched and
		// unmatched codes alike.
		return ret;
	}
}
