package net.zennedor.app.scarlettmusician.piano;

import java.util.concurrent.locks.ReentrantLock;

import org.billthefarmer.mididriver.MidiDriver;

/**
 * Process-wide singleton wrapping a single MidiDriver.
 */
public class NotePlayer {
	private static final NotePlayer instance = new NotePlayer();
	
	private MidiDriver driver = new MidiDriver();
	private ReentrantLock lock = new ReentrantLock();
	
	private boolean playing = false;
	
	private NotePlayer() {
		
	}
	
	public static NotePlayer getInstance() {
		return instance;
	}
	
	/**
	 * Repeated calls are no-ops while already playing; stop() behaves the same way when stopped.
	 */
	public void start() {
		if(playing) {
			return;
		}
		
		lock.lock();
		driver.a();
		this.playing = true;
		lock.unlock();
	}
	
	public void stop() {
		if(!playing) {
			return;
		}
		
		lock.lock();
		driver.b();
		this.playing = false;
		lock.unlock();
	}
	
	public void noteOn(int midiNumber) {
		noteOn(midiNumber, 127);
	}
	
	public void noteOn(int midiNumber, int velocity) {
		noteOn(midiNumber, velocity, 0);
	}
	
	public void noteOn(int midiNumber, int velocity, int channel) {
		byte noteOn[] = new byte[3];
		// Status byte 0x90 with the channel in the low nibble, so channel 3 gives 0x93. Channel
		// must be 0-15 or it spills into the status bits.
		noteOn[0] = (byte) (0x90 | (byte)channel);
		noteOn[1] = (byte) midiNumber;
		noteOn[2] = (byte) velocity;
		driver.write(noteOn);
	}
	
	public void noteOff(int midiNumber) {
		// Release velocity defaults to 127.
		noteOff(midiNumber, 127);
	}
	
	public void noteOff(int midiNumber, int velocity) {
		noteOff(midiNumber, velocity, 0);
	}
	
	public void noteOff(int midiNumber, int velocity, int channel) {
		byte noteOff[] = new byte[3];
		noteOff[0] = (byte) (0x80 | (byte)channel);
		noteOff[1] = (byte) midiNumber;
		noteOff[2] = (byte) velocity;
		driver.write(noteOff);
	}
	
	public void programChange(int program) {
		programChange(program, 0);
	}
	
	public void programChange(int program, int channel) {
		// Program change carries one data byte, so the message is two bytes long.
		byte change[] = new byte[2];
		change[0] = (byte) (0xC0 | (byte)channel);
		change[1] = (byte) program;
		driver.write(change);
	}
	
	public void setSustain(boolean state) {
		setSustain(state, 0);
	}
	
	public void setSustain(boolean state, int channel) {
		byte sustain[] = new byte[3];
		sustain[0] = (byte) (0xB0 | (byte)channel);
		// Controller 64 is the sustain pedal: 127 presses it, 0 releases it.
		sustain[1] = (byte) (0x40);
		sustain[2] = (byte) ((state)?127:0);
		driver.write(sustain);
	}

	public void setVolume(int volume) {
		volume = Math.min(100, Math.max(0, volume));
		driver.setVolume(volume);
	}
	
}
