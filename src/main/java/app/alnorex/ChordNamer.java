package app.alnorex;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import java.util.ArrayList;

/**	Names chords from sets of pitches.  */
public class ChordNamer {
    private ArrayList<Note> notes;
    private Note root;
    private ChordIdentifier lookup;

    public ChordNamer(ArrayList<Integer> pitches) {
        lookup = new ChordIdentifier();
        notes = new ArrayList<Note>();
        for (int p : pitches)
            notes.add(new Note(p));
        // The root is computed from the voiced notes, so voicing must happen before computeRoot.
        notes = Note.bestVoicing(notes);
        root = computeRoot();
    }

    /**
     * Get a textual description of an interval or chord
     * @param defaultName String to return if no name is found for the given pitch collection
     * @return a name for the interval or chord, or the specified default if no name is known for the present collection
     */
    public String describe(String defaultName) {
        if(notes.size() < 1)
            return defaultName;

        if(notes.size() == 2) {
            // The remainder folds compound intervals, e.g. 16 semitones gives 4, a major third.
            switch (Intervals.pitchDifference(notes.get(0), notes.get(1)) % 12) {
                // Octaves and unisons leave the switch and go on to the chord lookup.
                case 0:
                    // unison
                    break;
                case 1:
                    return "semitone";
                case 2:
                    return "whole-tone";
                case 3:
                    return "minor third (augmented second)";
                case 4:
                    return "major third (diminished fourth)";
                case 5:
                    return "perfect fourth (augmented third)";
                case 6:
                    return "tritone (diminished fifth, augmented fourth)";
                case 7:
                    return "perfect fifth (diminished sixth)";
                case 8:
                    return "minor sixth (augmented fifth)";
                case 9:
                    return "major sixth (diminished seventh)";
                case 10:
                    return "minor seventh (augmented sixth)";
                case 11:
                    return "major seventh (diminished octave)";
            }
        }
        
        byte[] quality = lookup.identifyChord(notes);

        if(quality == null)
            return defaultName;

        String[] nameSet = lookup.nameChord(quality);

        // Only the first name in the set is returned.
        return nameSet == null ? defaultName : nameSet[0];
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public Note getRoot() {
        return root;
    }

    public Spanned getFormattedName() {
        String name = root.unicodeName();
        return	formatSpans(name);
    }

    /**
     * The spans used when displaying a note's name (or a chord's root).
     * If the name is two characters long, the second character is rendered as a subscript.
     * If the name is three characters long, the second character is rendered as a superscript
     * and the third as a subscript. These characters are smaller than the first one.
     * @param name The note name to apply spans to
     */
    private Spannable formatSpans(String name) {
        Spannable res =	new SpannableStringBuilder(name);

        if (name.length() == 2) {
            res.setSpan(new RelativeSizeSpan(0.618f), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            res.setSpan(new SubscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (name.length() == 3) {

            res.setSpan(new RelativeSizeSpan(0.618f), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            res.setSpan(new SuperscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            res.setSpan(new RelativeSizeSpan(0.618f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            res.setSpan(new SubscriptSpan(), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return	res;
    }

    /**
     * Each present interval counts 1/(6+i) by its position in tertianIntervals, so a third (1/6)
     * outweighs a sixth (1/11); a third plus a fifth scores 1/6 + 1/7 ≈ 0.31.
     */
    private float weight(ArrayList<Boolean> bl) {
        float res = 0.0f;
        for (int i = 0; i < bl.size(); i++) {
            if (bl.get(i))
                res += 1.0f / (6 + i);
        }
        return res;
    }

    public Note computeRoot() {
        // No notes, no root.
        if(notes.size() < 1)
            return null;
        if(notes.size() == 1)
            return notes.get(0);
        // For an interval, the first voiced note is taken as the root.
        if(notes.size() == 2) {
            return notes.get(0);
        }

        ArrayList<String> presentNames = new ArrayList<String>();
        ArrayList<Note> uniquePitchClasses = new ArrayList<Note>();
        // Keeps the first note for each getLetter() value, in voicing order.
        for(Note n : notes) {
            if(!presentNames.contains(n.getLetter())) {
                presentNames.add(n.getLetter());
                uniquePitchClasses.add(n);
            }
        }
        
        Note lowest = lowestNote(uniquePitchClasses);

        int sz = uniquePitchClasses.size();
        ArrayList<Float> scores = new ArrayList<>();
        ArrayList<Integer> rootPosCandidates = new ArrayList<Integer>();
        // third, fifth, seventh, second, fourth, sixth
        int[] tertianIntervals = { 3, 5, 7, 2, 4, 6 };
        for(int i = 0; i < sz; i++) {
            // consider `i` as the root note
            ArrayList<Boolean> intervalPresence = new ArrayList<Boolean>();
            for(int interval : tertianIntervals) {
                Note inc = findNoteAtInterval(interval, uniquePitchClasses.get(i), uniquePitchClasses);
                if(inc == null) {
                    intervalPresence.add(false);
                } else {
                    intervalPresence.add(true);
                }
            }
            // A root-position candidate needs all six intervals present above it.
            if(!intervalPresence.contains(false)) {
                rootPosCandidates.add(i);
            }
            scores.add(weight(intervalPresence));
        }
        if(rootPosCandidates.size() == 1) {
            return uniquePitchClasses.get(rootPosCandidates.get(0));
        }
        // When every pitch class qualifies, none stands out and the lowest note is used.
        if(rootPosCandidates.size() == uniquePitchClasses.size()) {
            // No clear root note
            return lowest;
        }
        // Otherwise the best partial match wins; Math.max turns the -1 from indexOfMax into index
        // 0.
        return uniquePitchClasses.get(Math.max(0, indexOfMax(scores)));
    }

    private int indexOfMax(ArrayList<Float> lf) {
        // Float.MIN_VALUE is the smallest positive float, so if every score is 0 nothing exceeds
        // it and indexOf returns -1; on ties the first index wins.
        float max = Float.MIN_VALUE;
        for (float d : lf)
            if (d > max)
                max = d;
        return lf.indexOf(max);
    }

    // Finds the note with the lowest MIDI value; on ties the first one wins
    private static Note lowestNote(ArrayList<Note> uniqueNotes) {
        int low = Integer.MAX_VALUE;
        int lowIdx = 0;
        for(int i = 0; i < uniqueNotes.size(); i++) {
            if(uniqueNotes.get(i).getMidi() < low) {
                low = uniqueNotes.get(i).getMidi();
                lowIdx = i;
            }
        }
        return uniqueNotes.get(lowIdx);
    }

    private Note findNoteAtInterval(int intervalNumber, Note root, ArrayList<Note> notes) {
        for(Note n : notes) {
            // Notes below the root are measured by inversion, so a third below matches 6; the root
            // itself gives 1 and never matches.
            if(Intervals.simpleIntervalBetween(root, n) == intervalNumber)
                return n;
        }
        return null;
    }
}
