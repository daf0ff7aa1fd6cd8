/*
 * Turns a MIDI note number into styled label text: a natural note as letter plus octave, and a
 * black key as both spellings, such as C♯/D♭4. Spans shrink the accidentals and the octave digit,
 * raising the accidentals and lowering the digit. getInstance creates the single instance on first
 * call.
 */
package net.zennedor.app.scarlettmusician.piano;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import app.alnorex.Note;

public class NoteNameFormatter {
	
	/**
	 * "o" marks the black-key slots, which are named from their neighbours at index-1 and index+1;
	 * these always exist because slots 0 and 11 are naturals.
	 */
	private static final String NOTE_NAMES[] = {"C", "o", "D", "o", "E", "F", "o", "G", "o", "A", "o", "B"};
	
	private static NoteNameFormatter instance;
	
	private NoteNameFormatter() {
		
	}
	
	public static NoteNameFormatter getInstance() {
		if(instance == null) {
			instance = new NoteNameFormatter();
		}
		return instance;
	}
	
	public Spannable formatNoteName(int midiNumber) {
		Note note = new Note(midiNumber);
		String noteName;
		int index = note.getChromaticIndex();
		int octave = note.getOctave();
		
		if(!NOTE_NAMES[index].equals("o")) {
			noteName = NOTE_NAMES[index] + Integer.toString(octave);
		}
		else {
			noteName = NOTE_NAMES[index-1]+"\u266F"+"/"+NOTE_NAMES[index+1] + "\u266D" + Integer.toString(octave);
		}
		Spannable spannable = new SpannableStringBuilder(noteName);
		// The spans assume a one-digit octave. A natural then has length 2 and a black key length
		// 6 (C♯/D♭4 puts ♯ at 1, ♭ at 4 and the digit at 5). Other lengths get no styling.
		if(noteName.length() == 2) {
			spannable.setSpan(new RelativeSizeSpan(0.618f), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new SubscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if(noteName.length() == 6) {
			spannable.setSpan(new RelativeSizeSpan(0.618f), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new SuperscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new RelativeSizeSpan(0.618f), 4, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new SuperscriptSpan(), 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new SubscriptSpan(), 5, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
