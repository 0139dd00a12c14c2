/*
 * Replaces Robolectric's audio shadow so that raising or lowering volume moves only the requested
 * stream, by one step.
 */
package com.brasaren.alarm;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * AudioManager as a phone has it for adjustStreamVolume: one step on the stream asked for.
 * Robolectric's own shadow sets every stream to the stepped value.
 */
@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {

    @Implementation
    @Override
    protected void adjustStreamVolume(int streamType, int direction, int flags) {
        // Other directions, such as same or mute, go to Robolectric's own handling.
        if (direction != AudioManager.ADJUST_RAISE && direction != AudioManager.ADJUST_LOWER) {
            super.adjustStreamVolume(streamType, direction, flags);
            return;
        }
        // ADJUST_RAISE is 1 and ADJUST_LOWER is -1, so adding the direction moves the volume one
        // step; for example, 7 raised becomes 8.
        int volume = getStreamVolume(streamType) + direction;
        // A step past the minimum or maximum is dropped, not clamped, so the volume stays where it
        // was.
        if (volume >= getStreamMinVolume(streamType) && volume <= getStreamMaxVolume(streamType))
            setStreamVolume(streamType, volume, flags);
    }
}
