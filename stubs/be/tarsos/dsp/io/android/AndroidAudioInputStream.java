// Stand-in for TarsosDSP's Android part (be.tarsos.dsp.io.android, missing from the served core jar): an AudioRecord read as a TarsosDSP stream.
package be.tarsos.dsp.io.android;

import android.media.AudioRecord;

import java.io.IOException;

import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.TarsosDSPAudioInputStream;

public class AndroidAudioInputStream implements TarsosDSPAudioInputStream {
    private final AudioRecord record;
    private final TarsosDSPAudioFormat format;

    public AndroidAudioInputStream(AudioRecord record, TarsosDSPAudioFormat format) {
        this.record = record;
        this.format = format;
    }

    @Override
    public long skip(long bytesToSkip) throws IOException {
        byte[] scratch = new byte[(int) Math.min(bytesToSkip, 4096)];
        long skipped = 0;
        while (skipped < bytesToSkip) {
            int read = read(scratch, 0, (int) Math.min(scratch.length, bytesToSkip - skipped));
            if (read <= 0) break;
            skipped += read;
        }
        return skipped;
    }

    /** Blocks until len bytes of 16-bit little-endian mono samples are read; -1 once the record fails. */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = record.read(b, off, len);
        return read < 0 ? -1 : read;
    }

    @Override
    public void close() throws IOException {
        if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
        }
        record.release();
    }

    @Override
    public TarsosDSPAudioFormat getFormat() {
        return format;
    }

    @Override
    public long getFrameLength() {
        return -1;
    }
}
