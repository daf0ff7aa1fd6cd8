// Stand-in for org.billthefarmer.mididriver.MidiDriver (the native Sonivox EAS MIDI synth, not served here): it keeps what it is sent.
package org.billthefarmer.mididriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MidiDriver {
    /** Every MIDI message written to a driver, oldest first, so a run can read what would have sounded. */
    public static final List<byte[]> messages = Collections.synchronizedList(new ArrayList<>());
    /** Master volume last set, -1 before any call. */
    public static volatile int volume = -1;
    /** True between start() and stop(). */
    public static volatile boolean running = false;

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean write(byte[] message) {
        messages.add(message.clone());
        return running;
    }

    public boolean setVolume(int volume) {
        MidiDriver.volume = volume;
        return running;
    }
}
