/*
 * Decodes a 16-bit linear PCM WAV from a file path or a "::id.ext" raw resource, for streaming to
 * HdPlayer. The constructor opens the source, parses the header and records the channel count,
 * rate, data size and the byte count before the samples. getPcm then hands out buffers of samples
 * and, on reaching the end of the data chunk, reopens the source, skips the header bytes and keeps
 * filling from the first sample, so the sound loops without end. getStreamInfo and getPcm rely on
 * the constructor having parsed the header.
 */
package com.brasaren.media;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.dock.SonrLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavDecoder {
    private static final String TAG = WavDecoder.class.getSimpleName();

    /**
     * Covers the RIFF header, a 16-byte fmt chunk and the 8-byte header of the next chunk.
     */
    private static final int HEADER_SIZE = 44;
    private static final String CHARSET = "ASCII";
    private static final String RIFF_HEADER = "RIFF";
    private static final String WAVE_HEADER = "WAVE";
    private static final String FMT_HEADER = "fmt ";
    private static final String DATA_HEADER = "data";

    private InputStream stream;
    private String path;
    private WavInfo info;
    /**
     * Bytes of sample data left before the data chunk ends.
     */
    private int readCount;

    private void checkFormat(boolean cond, String statement) throws Exception {
        if (!cond) {
            throw new Exception(statement);
        }
    }

    private class WavInfo {
        int channel;
        int rate;
        int dataSize;
        /**
         * Bytes consumed before the first sample, used to skip back to the data start on reopen.
         */
        int headerBytes;

        public WavInfo(int channel, int rate,
                int dataSize, int headerBytes) {
            this.channel = channel;
            this.rate = rate;
            this.dataSize = dataSize;
            this.headerBytes = headerBytes;
        }
    }

    private WavInfo readHeader(InputStream istream) throws IOException, Exception {
        int entireRead = 0;
        // Allocate 44 bytes for 'RIFF' 'format'
        // 'data' headers and the 8 bytes for each chunk header
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
        // WAV fields are little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        istream.read(buffer.array(), buffer.arrayOffset(),
                buffer.capacity());
        entireRead += buffer.capacity();
        ((Buffer) buffer).rewind();

        ((Buffer) buffer).position(buffer.position() + 20);
        // Offset 20 assumes the fmt chunk sits at byte 12; the RIFF and WAVE tags are not checked.
        int format = (int) buffer.getShort();
        checkFormat(format == 1, "Unsupported encoding: " + format); // 1 means Linear PCM
        int channels = (int) buffer.getShort();
        checkFormat(channels == 1 || channels == 2, "Unsupported channels: " + channels);
        int rate = buffer.getInt();
        checkFormat(rate <= 48000 && rate >= 11025, "Unsupported rate: " + rate);
        ((Buffer) buffer).position(buffer.position() + 6);
        int bits = (int) buffer.getShort();
        checkFormat(bits == 16, "Unsupported bits: " + bits);
        // Any chunk that is not data is skipped: its size is read, its body is skipped in the
        // stream, and the next 8-byte chunk header is read into the buffer start. With one 26-byte
        // chunk before data, entireRead is 44 + 26 + 8 = 78.
        while (buffer.getInt() != 0x61746164) { // "data" marker
            int size = buffer.getInt();
            istream.skip(size);
            entireRead += size;
            ((Buffer) buffer).rewind();
            checkFormat(istream.read(buffer.array(), buffer.arrayOffset(), 8) == 8,
                    "Missing data chunk");
            entireRead += 8;
            ((Buffer) buffer).rewind();
        }
        int dataSize = buffer.getInt();
        checkFormat(dataSize > 512, "wrong datasize: " + dataSize);
        return new WavInfo(channels, rate, dataSize, entireRead);
    }

    public WavDecoder(String path) {
        this.path = path;
        try {
            if (path.startsWith("::")) {
                int resid = Integer.parseInt(
                        path.substring(2, path.indexOf('.')));
                stream = AlarmApplication.ctx.getResources().
                        openRawResource(resid);
            }
            else
                stream = new FileInputStream(path);
            info = readHeader(stream);
            // readCount starts at the full data size.
            readCount = info.dataSize;
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
    }

    public HdPlayer.StreamInfo getStreamInfo() {
        return new HdPlayer.StreamInfo(info.channel, info.rate);
    }

    public void close() {
        try {
            stream.close();
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
    }

    /**
     * Reads never cross the end of the data chunk, so trailing chunks are not played. With size
     * 4096 and readCount 1000, it reads 1000 bytes, reopens, reads up to 3096 more at offset 1000
     * and sets readCount to dataSize minus that count. The return is size unless the first read
     * reports end of stream, which gives -1.
     */
    public int getPcm(byte[] buffer, int size) {
        try {
            int read;
            if (readCount >= size)
                read = stream.read(buffer, 0, size);
            else
                read = stream.read(buffer, 0, readCount);
            if (read < 0) {
                SonrLog.e(TAG, "failed to read input stream");
                return -1;
            }
            readCount -= read;
            if (read < size) {
                // reopen the source and fill the rest of the buffer from the start of the data
                stream.close();
                if (path.startsWith("::")) {
                    int resid = Integer.parseInt(
                            path.substring(2, path.indexOf('.')));
                    stream = AlarmApplication.ctx.getResources().
                            openRawResource(resid);
                }
                else
                    stream = new FileInputStream(path);
                // Skipping headerBytes puts the stream at the first sample.
                stream.skip(info.headerBytes);
                readCount = info.dataSize;
                read = stream.read(buffer, read, size - read);
                readCount -= read;
            }
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return size;
    }
}
