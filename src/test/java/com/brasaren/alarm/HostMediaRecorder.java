/*
 * Makes MediaRecorder.prepare create its output file, as on a device, so tests can find the
 * recording on disk.
 */
package com.brasaren.alarm;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Robolectric's MediaRecorder with the one step of Android's own prepare() that the shadow leaves
 * out: the output file is opened for writing ("rw"), so the recording's file exists, as on a phone.
 */
@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        // With no output path set, only the shadow's own prepare runs.
        if (getOutputPath() != null) {
            try {
                // Mode "rw" creates the file if it is missing and leaves existing content in
                // place.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
