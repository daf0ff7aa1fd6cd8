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
		driver.start();
		this.playing = true;
		lock.unlock();
	}
	
	public void stop() {
		if(!playing) {
			return;
		}
		
		lock.lock();
		driver.stop();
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
		noteOn[0] = (byte) (0x90 | channel);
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
		noteOff[0] = (byte) (0x80 | channel);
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
		change[0] = (byte) (0xC0 | channel);
		change[1] = (byte) program;
		driver.write(change);
	}
	
	public void setSustain(boolean state) {
		setSustain(state, 0);
	}
	
	public void setSustain(boolean state, int channel) {
		byte sustain[] = new byte[3];
		sustain[0] = (byte) (0xB0 | channel);
		// Controller 64 is the sustain pedal: 127 presses it, 0 releases it.
		sustain[1] = (byte) (0x40);
		sustain[2] = (byte) ((state)?127:0);
		driver.write(sustain);
	}

	public void setVolume(int volume) {
		volume = Math.min(100, Math.max(0, volume));
		driver.setVolume(volume);
	}

	/**
	 * Starts the synth if needed and ends every note still sounding on channel 0 (controller 123,
	 * All Notes Off), so a screen begins from silence.
	 */
	public void silence() {
		start();
		allNotesOff();
	}
	
	/**
	 * Same as silence(): all notes off, with the synth left running for the next notes.
	 */
	public void stopAll() {
		silence();
	}
	
	/**
	 * Ends every sounding note, then stops the synth.
	 */
	public void releaseAll() {
		allNotesOff();
		stop();
	}
	
	/**
	 * Stops the synth, freeing the audio output until the next start().
	 */
	public void release() {
		stop();
	}
	
	/**
	 * Readies the synth for the reference screens: started, at the given volume (0-100).
	 */
	public void playReference(int volume) {
		start();
		setVolume(volume);
	}
	
	/**
	 * Loudness of the notes that follow, 0-100, applied as the synth's master volume.
	 */
	public void setVelocity(int velocity) {
		setVolume(velocity);
	}
	
	public void setEnabled(boolean enabled) {
		if(enabled) {
			start();
		}
		else {
			stop();
		}
	}
	
	private void allNotesOff() {
		byte allOff[] = new byte[3];
		allOff[0] = (byte) 0xB0;
		allOff[1] = (byte) 123;
		allOff[2] = (byte) 0;
		driver.write(allOff);
	}
	
}
