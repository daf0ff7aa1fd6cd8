package net.zennedor.app.scarlettmusician.piano;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

public class TuningTable {
	public enum TuningSystem {
		EQUAL_TEMPERAMENT, MEANTONE_TEMPERAMENT
	}
	/**
	 * Tables are memoised per reference frequency, and float keys must match exactly.
	 */
	private static HashMap<Float, TuningTable> cache = new HashMap<>();
	private ArrayList<Float> frequencies = new ArrayList<>();
	
	private static void fillTable(final float k, ArrayList<Float> table) {
		// The 132 entries cover MIDI numbers 0-131, always in equal temperament.
		for(int i = 0; i < 132; i++) {
			table.add(computeFrequency(k, i, TuningSystem.EQUAL_TEMPERAMENT));
		}
	}
	
	private TuningTable(float k) {
		fillTable(k, frequencies);
	}
	
	public static TuningTable forReference(float k) {
		if(!cache.containsKey(k)) {
			cache.put(k, new TuningTable(k));
		}
		return cache.get(k);
	}
	
	private static float computeFrequency(float k, int midiValue, TuningSystem system) {
		switch(system) {
			case EQUAL_TEMPERAMENT:
				// MIDI 69 maps to k, and each semitone multiplies by 2^(1/12): k=440 with MIDI 81
				// gives 880.
				return k*(float) Math.pow(Math.pow(2.0, 1.0/12.0), midiValue-69);
			case MEANTONE_TEMPERAMENT:
				return 0.0f;
			default:
				return 0.0f;
		}
	}
	
	/**
	 * Binary search that falls back to the closer neighbour when there is no exact match. Values
	 * beyond the ends clamp to the first or last index.
	 */
	private static int findNearestIndex(float k, ArrayList<Float> table) {
		//assume that table is sorted in ascending fashion
		int min = 0;
		int max = table.size() - 1;
		if(k < table.get(min)) {
			return min;
		}
		else if(k > table.get(max)) {
			return max;
		}
		else {
			while(min<=max) {
				int median = (max+min)/2;
				
				if(k<table.get(median)) {
					max = median-1;
				}
				else if(k > table.get(median)) {
					min = median+1;
				}
				else {
					return median;
				}
			}
			//if we got here, that means we didn't find an exact match,
			//so just put the nearest integer.
			if(table.get(min) - k < k - table.get(max)) {
				return min;
			}
			else {
				return max;
			}
		}
	}
	
	public float getFrequency(int midiValue) {
		// An out-of-range index returns -1 rather than throwing.
		if(midiValue < 0 || midiValue>= frequencies.size()) {
			return -1.0f;
		}
		else {
			return frequencies.get(midiValue);
		}
	}
	
	/**
	 *
	 * @param k Frequency to determine the closest note to
	 * @return Pair (midiValue of note closest to frequency, cents error)
	 */
	public Pair<Integer, Float> getNearestNote(float k) {
		final int nearestIndex = findNearestIndex(k, this.frequencies);
		final float nearestFrequency = getFrequency(nearestIndex);
		final float absoluteError = k - nearestFrequency;
		// An exact match measures against the note above, so it gives 0 cents rather than 0/0.
		final int signOfError = absoluteError < 0 ? -1 : 1;
		int neighbourIndex = nearestIndex + signOfError;
		// Beyond either end of the table, the gap to the note on the inner side stands in.
		if(neighbourIndex < 0 || neighbourIndex >= frequencies.size()) {
			neighbourIndex = nearestIndex - signOfError;
		}
		final float frequencyNextToNearest = getFrequency(neighbourIndex);
		// Error as a fraction of the gap to the adjacent note, scaled by 100 into cents: halfway
		// to the next note gives 50.
		final float semitoneError = (absoluteError)/Math.abs(frequencyNextToNearest-nearestFrequency);
		return new Pair<Integer, Float>(nearestIndex,semitoneError*100.0f);
	}
}
