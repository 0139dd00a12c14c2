package com.brasaren.alarm;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Robolectric's MediaRecorder with the steps of Android's own that the shadow leaves out: prepare()
 * opens the output file for writing ("rw"), so the recording's file exists, as on a phone; start()
 * fails while another recorder records from the microphone; stop() fails unless recording.
 */
@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {

    /** The recorder that holds the microphone, if any. */
    private static HostMediaRecorder recording;
    /** The recorder prepared last. */
    public static HostMediaRecorder last;

    @Implementation
    @Override
    protected void start() {
        if (recording != null)
            throw new IllegalStateException("start failed: the microphone is in use");
        super.start();
        recording = this;
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING)
            throw new IllegalStateException("stop called in state " + getState());
        super.stop();
        recording = null;
    }

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        last = this;
        if (getOutputPath() != null) {
            try {
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
