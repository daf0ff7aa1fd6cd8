package app.alnorex;

import java.util.ArrayList;

/**
 * Identifies triads and seventh chords. A chord's quality is the size in semitones of its third,
 * fifth and seventh above the root (0 for no seventh); names are the chord type without the root,
 * as keys of R.array.piano_chord_names.
 */
public class ChordIdentifier {

    private TripleKeyMap<String[]> names;

    public ChordIdentifier() {
        names = new TripleKeyMap<String[]>();
        names.put(4, 7, 0, new String[]{"maj"});
        names.put(3, 7, 0, new String[]{"m"});
        names.put(3, 6, 0, new String[]{"dim"});
        names.put(4, 8, 0, new String[]{"aug"});
        names.put(4, 7, 10, new String[]{"7"});
        names.put(4, 7, 11, new String[]{"maj7"});
        names.put(3, 7, 10, new String[]{"m7"});
        names.put(3, 7, 11, new String[]{"mmaj7"});
        names.put(3, 6, 10, new String[]{"m7b5"});
        names.put(3, 6, 9, new String[]{"dim7"});
        names.put(4, 8, 10, new String[]{"aug7"});
        names.put(4, 8, 11, new String[]{"augmaj7"});
    }

    /**
     * Tries each note as the root, in the order given (callers pass them lowest first), and returns the first known quality
     * {third, fifth, seventh}, or null if no note makes the others a known chord.
     */
    public byte[] identifyChord(ArrayList<Note> voicedNotes) {
        for (Note root : voicedNotes) {
            // index 0: third, 1: fifth, 2: seventh, in semitones above the root
            int[] sizes = new int[3];
            boolean fits = true;
            for (Note n : voicedNotes) {
                int semis = Math.floorMod(n.getMidi() - root.getMidi(), 12);
                int slot;
                if (semis == 0)
                    continue;
                else if (semis == 3 || semis == 4)
                    slot = 0;
                else if (semis >= 6 && semis <= 8)
                    slot = 1;
                else if (semis >= 9)
                    slot = 2;
                else
                    slot = -1;
                // A second, a fourth or two notes for one chord tone make no triad or seventh
                if (slot < 0 || (sizes[slot] != 0 && sizes[slot] != semis)) {
                    fits = false;
                    break;
                }
                sizes[slot] = semis;
            }
            if (fits && names.get(sizes[0], sizes[1], sizes[2]) != null)
                return new byte[]{(byte) sizes[0], (byte) sizes[1], (byte) sizes[2]};
        }
        return null;
    }

    /**
     * @return the names of the chord type with the given quality, or null if it has none
     */
    public String[] nameChord(byte[] quality) {
        return names.get(quality[0], quality[1], quality[2]);
    }
}
