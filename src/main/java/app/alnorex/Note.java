/*
 * Represents a spelled pitch as a letter, a signed accidental count (sharps positive, flats
 * negative) and an octave, and derives a chromatic index and MIDI number from them; the
 * constructors and setters recompute those derived values. Notes can be built from a name such as
 * E-4, from a spelling plus an octave, from a MIDI number (spelt from fixed tables) or by copying
 * another note. enharmonics lists other spellings of the same MIDI pitch. The voicing methods
 * choose among those spellings for a chord by minimising voicingCost. That cost averages a
 * double-accidental penalty, a size measure of each pair's Pythagorean ratio from intervalRatio,
 * and a bonus for thirds and sixths. The static letter tables are filled once when the class loads
 * and are shared by every instance.
 */
package app.alnorex;

import androidx.core.util.Pair;

import app.math.Ratio;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

public class Note implements Comparable<Note> {

    /**
     * Gson reads and writes these fields under the keys a to f, so renaming a field leaves the
     * JSON unchanged, but changing a key changes the format.
     */
    @SerializedName("a")
    private int octave;

    @SerializedName("b")
    private String letter;

    /**
     * This is the letter's semitone plus the accidental, left unwrapped: C- gives -1 and B# gives
     * 12 when built from a name.
     */
    @SerializedName("c")
    private int chromaticIndex;

    /**
     * Kept equal to chromaticIndex + 12 * (octave + 1), so C4 is 60 and B#3 is also 60.
     */
    @SerializedName("d")
    private int midi;

    @SerializedName("e")
    private int accidental;

    @SerializedName("f")
    private int letterIndex;

    /**
     * For "E-4": the digits give octave 4, the letters give E, and one dash makes the accidental
     * -1, so chromaticIndex is 3 and midi is 63. Every digit is joined into the octave and each
     * dash counts as a flat, so a negative octave cannot be written here.
     */
    public Note(String noteName) {
        octave = Integer.parseInt(noteName.replaceAll("\\D+",""));
        String letterName = noteName.replaceAll("[^A-Za-z]+", "");
        setLetter(letterName);
        int dashes = noteName.length() - noteName.replace("-","").length();
        int hashes = noteName.length() - noteName.replace("#","").length();
        accidental = hashes - dashes;
        chromaticIndex = letterSemitones.get(letter) + accidental;
        midi = chromaticIndex + 12 * (octave + 1);
    }

    private static HashMap<String, Integer> letterIndexes;
    private static HashMap<String, Integer> letterSemitones;
    private static String[] letterNames;
    static {
        initTables();
    }

    /**
     * Follows the same rules as the name constructor, but the octave is passed in, so negative
     * octaves are possible.
     */
    public Note(String spelling, int octave) {
        this.octave = octave;
        String letterName = spelling.replaceAll("[^A-Za-z]+", "");
        setLetter(letterName);
        int dashes = spelling.length() - spelling.replace("-","").length();
        int hashes = spelling.length() - spelling.replace("#","").length();
        accidental = hashes - dashes;
        chromaticIndex = letterSemitones.get(letter) + accidental;
        midi = chromaticIndex + 12 * (octave + 1);
    }

    /**
     * letterName must be an uppercase C to B; any other name has no table entry, and unboxing the
     * missing value throws NullPointerException.
     */
    private void setLetter(String letterName) {
        letter = letterName;
        letterIndex = letterIndexes.get(letterName);
    }

    private static void initTables() {
        letterIndexes = new HashMap<>();
        letterIndexes.put("C", 0);
        letterIndexes.put("D", 1);
        letterIndexes.put("E", 2);
        letterIndexes.put("F", 3);
        letterIndexes.put("G", 4);
        letterIndexes.put("A", 5);
        letterIndexes.put("B", 6);

        letterSemitones = new HashMap<>();
        letterSemitones.put("C", 0);
        letterSemitones.put("D", 2);
        letterSemitones.put("E", 4);
        letterSemitones.put("F", 5);
        letterSemitones.put("G", 7);
        letterSemitones.put("A", 9);
        letterSemitones.put("B", 11);

        letterNames = new String[]{"C", "D", "E", "F", "G", "A", "B"};
    }

    /**
     * Only midi is recomputed; the letter, accidental and chromaticIndex stay as they are.
     */
    public void setOctave(int i) {
        octave = i;
        midi = chromaticIndex + 12 * (octave + 1);
    }

    /**
     * Counts letter steps with C0 as 1, so B-1 is 0, C1 is 8 and C4 is 29; fromDiatonicIndex
     * inverts this.
     */
    public int diatonicIndex() {
        return getLetterIndex() + 1 + getOctave() * 7;
    }

    public String spelling() {
        StringBuilder sb = new StringBuilder(getLetter());
        String c = (accidental < 0) ? "-" : "#";
        for (int i = 0; i < Math.abs(accidental); i++)
            sb.append(c);

        return sb.toString();
    }

    public int getOctave() {
        return octave;
    }

    /**
     * Compares spellings only, so C4 equals C5, while B#3 and C4 are not equal.
     */
    @Override
    public boolean equals(Object rhs) {
        if (!(rhs instanceof Note)) {
            return false;
        }

        return ((Note) rhs).spelling().equals(spelling());
    }

    public int getChromaticIndex() {
        return chromaticIndex;
    }

    /**
     * Uses the Unicode flat and sharp signs in place of - and #, and appends the octave.
     */
    public String unicodeName() {
        StringBuilder sb = new StringBuilder(getLetter());
        String c = (accidental < 0) ? "\u266D" : "\u266F";
        for (int i = 0; i < Math.abs(accidental); i++)
            sb.append(c);
        sb.append(getOctave());
        return sb.toString();

    }

    public int getMidi() {
        return midi;
    }

    public String getLetter() {
        return letter;
    }

    public int getLetterIndex() {
        return letterIndex;
    }


    @Override
    public String toString() {
        // For non-negative octaves this form, such as E-4, can be parsed back by the String
        // constructor.
        return spelling() + getOctave();
    }

    /**
     * Lists of size 0 or 1 go to exhaustiveVoicing, which returns the input list itself; any
     * longer list is voiced greedily.
     */
    public static ArrayList<Note> bestVoicing(ArrayList<Note> notes) {
        if (notes.size() < 2) {
            return exhaustiveVoicing(notes);
        }

        return greedyVoicing(notes);
    }

    /**
     * Keeps the first note fixed and adds each later note in the spelling, given or enharmonic,
     * that gives the lowest cost for the prefix built so far. The strict < keeps the earliest
     * option on a tie, so the given spelling wins ties, and it is also kept when every cost is
     * Float.MAX_VALUE. An empty list makes notes.get(0) throw.
     */
    public static ArrayList<Note> greedyVoicing(ArrayList<Note> notes) {
        ArrayList<Note> candidate = new ArrayList<>();
        candidate.add(notes.get(0));

        for (int i = 1; i < notes.size(); i++) {
            ArrayList<Note> others = new ArrayList<Note>();
            others.add(notes.get(i));
            others.addAll(notes.get(i).enharmonics());

            float best = Float.MAX_VALUE;
            int bestIndex = 0;
            for (int k = 0; k < others.size(); k++) {
                ArrayList<Note> temp = new ArrayList<Note>(candidate);
                temp.add(others.get(k));
                float cost = voicingCost(temp);
                if (cost < best) {
                    best = cost;
                    bestIndex = k;
                }
            }

            candidate.add(others.get(bestIndex));
        }

        return candidate;

    }

    /**
     * The letter and octave stay fixed, so changing the accidental changes the pitch: C4 set to 1
     * becomes C#4 at MIDI 61.
     */
    public void setAccidental(int acc) {
        accidental = acc;
        chromaticIndex = letterSemitones.get(letter) + accidental;
        midi = chromaticIndex + 12 * (octave + 1);
    }

    /**
     * These two tables are indexed by pitch class 0 to 11 and give one spelling each: C, C#, D,
     * E-, E, F, F#, G, G#, A, B-, B.
     */
    private static final String[] naturalLetters = {
            "C",
            "C",
            "D",
            "E",
            "E",
            "F",
            "F",
            "G",
            "G",
            "A",
            "B",
            "B"
    };

    private static final int[] naturalAccidentals = {
            0,
            1,
            0,
            -1,
            0,
            0,
            1,
            0,
            1,
            0,
            -1,
            0
    };

    /**
     * For C4 this returns D--4 (from accidental -2) and B#3 (from +1), in order of accidental from
     * -2 to 2. C4 itself is dropped, and -1 and +2 match no letter.
     */
    public ArrayList<Note> enharmonics() {

        ArrayList<Note> others = new ArrayList<>();

        for (int acc = -2; acc <= 2; acc++) {
            // Built from this note's MIDI number so each candidate keeps the pitch; only letter,
            // accidental and octave are overwritten below.
            Note n = new Note(getMidi());
            n.respell();
            for (String name : letterNames) {
                // Java's % keeps the sign, so C with -2 gives -2, and the next step lifts it to
                // 10.
                int alpha = (letterSemitones.get(name) + acc) % 12;

                if (alpha < 0) {
                    alpha += 12;
                }
                // The chromatic index is wrapped too, since C- keeps -1 and B# keeps 12.
                if (alpha != Math.floorMod(getChromaticIndex(), 12)) {
                    continue;
                }

                n.setLetter(name);
                n.accidental = acc;
                // The octave goes with the letter: MIDI 60 spelt B# is B#3, MIDI 59 spelt C- is C-4.
                n.octave = (getMidi() - letterSemitones.get(name) - acc) / 12 - 1;

                if (!n.equals(this)) {
                    others.add(n);
                }

                // At most one letter can match for each accidental because the seven letter
                // semitones differ mod 12; if none matches, n is discarded.
                break;
            }
        }

        return others;
    }

    /**
     * Walks an odometer of indexes, last position fastest. Sizes [2, 3] yield six tuples in the
     * order (0,0), (0,1), (0,2), (1,0) and so on. An empty category list gives an empty result.
     */
    private static <T> ArrayList<ArrayList<T>> cartesianProduct(ArrayList<ArrayList<T>> categories) {
        ArrayList<ArrayList<T>> tuples = new ArrayList<>();

        if (categories.size() < 1) {
            return tuples;
        }

        int[] indexes = new int[categories.size()];

        while (indexes[0] < categories.get(0).size()) {
            ArrayList<T> tuple = new ArrayList<>();

            for (int i = 0; i < indexes.length; i++) {
                tuple.add(categories.get(i).get(indexes[i]));
            }

            tuples.add(tuple);

            // The right-to-left pass lets one carry ripple through several positions in turn. The
            // loop ends once the carry pushes the first index past its category.
            indexes[categories.size()-1]++;

            for (int i = indexes.length-1; i > 0; i--) {
                if (indexes[i] >= categories.get(i).size()) {
                    indexes[i] = 0;
                    indexes[i-1]++;
                }
            }

        }

        return tuples;
    }

    // Respells D#, A#, G- and D- as E-, B-, F# and C#.
    public void respell() {
        switch (spelling()) {
            case "D#":
                setLetter("E");
                accidental = -1;
                break;
            case "A#":
                setLetter("B");
                accidental = -1;
                break;
            case "G-":
                setLetter("F");
                accidental = 1;
                break;
            case "D-":
                setLetter("C");
                accidental = 1;
                break;
            default:
                break;
        }
    }

    public int getAccidental() {
        return accidental;
    }

    /**
     * Tries every combination of spellings, the given one first and then its enharmonics, for the
     * notes after the first, which stays fixed. With nothing to combine, the input list itself is
     * returned.
     */
    public static ArrayList<Note> exhaustiveVoicing(ArrayList<Note> notes) {
        ArrayList<ArrayList<Note>> options = new ArrayList<>();
        for (int i = 1; i < notes.size(); i++) {
            options.add(notes.get(i).enharmonics());
            options.get(i - 1).add(0, notes.get(i));
        }

        ArrayList<ArrayList<Note>> configurations = cartesianProduct(options);
        if (configurations.size() < 1) {
            return notes;
        }

        float min = Float.MAX_VALUE;
        int minIx = 0;

        // Tuple 0 holds every given spelling, and the strict < keeps the earliest minimum, so the
        // given spellings win ties.
        for (int i = 0; i < configurations.size(); i++) {
            ArrayList<Note> configuration = new ArrayList<>();
            configuration.add(notes.get(0));
            configuration.addAll(configurations.get(i));

            float cost = voicingCost(configuration);
            if (cost < min) {
                min = cost;
                minIx = i;
            }
        }

        ArrayList<Note> result = new ArrayList<>();
        result.add(notes.get(0));
        result.addAll(configurations.get(minIx));

        return result;
    }

    /**
     * An empty voicing costs 0. Each part is divided by the note count, and the sum is averaged
     * over the three parts. For [C4, D--4], the accidental part is 2 / 2 = 1.
     */
    public static float voicingCost(ArrayList<Note> voicing) {
        float accidentalCost = 0;
        float intervalCost = 0;
        float voiceCrossCost = 0;
        int n = voicing.size();

        if (n < 1) {
            return 0;
        }

        for (Note note : voicing) {
            int a = Math.abs(note.getAccidental());
            if (a > 1) {
                accidentalCost += a;
            }
        }

        accidentalCost /= voicing.size();

        for (int i = 0; i < voicing.size(); i++) {
            for (int k = i+1; k < voicing.size(); k++) {
                try {
                    // Any exception from intervalRatio, such as a spelling not reached within its
                    // fifths, makes the whole voicing cost Float.MAX_VALUE.
                    intervalCost += logMagnitude(intervalRatio(voicing.get(i), voicing.get(k)).height().pow(2))
                        / 26.366695f;
                } catch (Exception e) {
                    return Float.MAX_VALUE;
                }
            }
        }

        intervalCost /= voicing.size();

        for (int i = 0; i < voicing.size(); i++) {
            for (int k = i+1; k < voicing.size(); k++) {
                // The formula folds compound interval numbers onto 1 to 7: 10 becomes (9 % 7) + 1
                // = 3, and 8 becomes 1.
                int degreeDiff = (Math.abs(Intervals.intervalNumberBetween(voicing.get(i), voicing.get(k))) - 1) % 7 + 1;
                int pitchDiff = (Intervals.pitchDifference(voicing.get(i), voicing.get(k))) % 12;
                // Pairs with interval number 3 and 3 or 4 semitones, or 6 and 8 or 9, lower the
                // cost; compound intervals count as their simple ones, so a tenth counts as a third.
                if ((degreeDiff == 3) && ((pitchDiff == 3) || (pitchDiff == 4))) {
                    voiceCrossCost--;
                } else if ((degreeDiff == 6) && ((pitchDiff == 8) || (pitchDiff == 9))) {
                    voiceCrossCost--;
                }
            }
        }

        voiceCrossCost /= voicing.size();

        return (accidentalCost + intervalCost + voiceCrossCost)/3;
    }

    /**
     * Inverts diatonicIndex. 29 gives C4, 0 gives B-1, -1 gives A-1, and -7 gives B-2. truncate
     * rounds toward zero, so the negative branch adds 7 to the letter index and subtracts 1 from
     * the octave to compensate.
     */
    public static Pair<String, Integer> fromDiatonicIndex(int index) {
        String[] ls = new String[]{
                "C",
                "D",
                "E",
                "F",
                "G",
                "A",
                "B"
        };

        if (index == 0) {
            return new Pair<>("B", -1);
        }

        if (index > 0) {
            int octave = truncate((index-1)/7f);
            return new Pair<>(ls[(index-1)-octave*7], octave);
        }

        int octave = truncate(index/7f);
        return new Pair<>(ls[(index-1)-octave*7+7], octave-1);
    }

    /**
     * Rounds toward zero: 1.5 gives 1 and -1.5 gives -1.
     */
    static int truncate(float value) {
        return (int) ((value < 0) ? Math.ceil(value) : Math.floor(value));
    }

    /**
     * MIDI 61 becomes C#4, and MIDI -1 wraps to pitch class 11 and becomes B-2. Only the natural
     * tables' spellings come out: one sharp for C, F and G, and one flat for E and B.
     */
    public Note(int midi) {
        this.midi = midi;

        octave = (int) Math.floor((float) midi / 12) - 1;
        if (midi < 0) {
            chromaticIndex = (12 - Math.abs((midi % 12))) % 12;
        } else {
            chromaticIndex = midi % 12;
        }
        setLetter(naturalLetters[chromaticIndex]);
        accidental = naturalAccidentals[chromaticIndex];
    }

    /**
     * Gives the natural log of values beyond double range. A 2000-bit n is shifted right by 978
     * bits to 1022 bits, logged, and then 978 times ln 2 is added back.
     */
    public static float logMagnitude(BigInteger n) {

        int floor = n.bitLength() - 1022;
        double upper;
        if(floor > 0) {
            n = n.shiftRight(floor);
            upper = n.doubleValue();
            upper = Math.log(upper);
            upper += (float) Math.log(2) * floor;
        } else {
            upper = n.doubleValue();
            upper = Math.log(upper);
        }

        return (float) upper;
    }

    /**
     * Copies the fields as they are, including any chromaticIndex that lies outside 0 to 11.
     */
    public Note(Note other) {
        octave = other.getOctave();
        setLetter(other.getLetter());
        chromaticIndex = other.getChromaticIndex();
        accidental = other.getAccidental();
        midi = other.getMidi();
    }

    // Stacks fifths up and down from C1 until the interval's spelling is reached.
    public static Ratio intervalRatio(Note bottom, Note top) {
        // The reference is the letter the degree distance reaches above C1. Only its accidental is
        // then changed, so its spelling matches the interval's top note.
        Note baseC = new Note("C1");
        int diatonicDistance = Intervals.degreeDifference(bottom, top);
        Pair<String,Integer> name = fromDiatonicIndex(baseC.diatonicIndex()+diatonicDistance);
        Note reference = new Note(name.first + name.second);
        int acc = Intervals.pitchDifference(bottom, top) - Intervals.pitchDifference(baseC, reference);
        reference.accidental = acc;

        Note pivotA = baseC;
        Note pivotB = baseC;

        int numerator = 0;
        int denominator = 0;

        // pivotA climbs by fifths and pivotB falls by fifths. A match at step i gives 3^i/2^i
        // upward or 2^i/3^i downward. Step 0 compares C itself, which yields 1/1.
        for (int i = 0; i < 37; i++) {
            if (pivotA.spelling().equals(reference.spelling())) {
                numerator = (int) Math.pow(3d, i);
                denominator = (int) Math.pow(2d, i);
                pivotB = pivotA;
                pivotA = null;
                break;
            }
            if (pivotB.spelling().equals(reference.spelling())) {
                numerator = (int) Math.pow(2d, i);
                denominator = (int) Math.pow(3d, i);
                pivotA = null;
                break;
            }

            pivotA = stepNote(pivotA, 4, 7);
            pivotB = stepNote(pivotB, -4, -7);
        }

        // Neither pivot reached the reference within 37 steps.
        if (pivotA != null || pivotB == null) {
            throw new IllegalArgumentException();
        }

        // With reference D1 (MIDI 26), pivotA reaches D2 (MIDI 38) at step 2, giving 9/4. The
        // delta round(-12 / 12) = -1 then halves it to 9/8.
        int octaveDelta = Math.round((float)(reference.getMidi()-pivotB.getMidi())/12);

        Ratio ratio = new Ratio(numerator,denominator);
        if (octaveDelta > 0) {
            ratio = ratio.multiply(new Ratio((int) Math.pow(2,octaveDelta),1L));
        } else if (octaveDelta < 0) {
            ratio = ratio.multiply(new Ratio(1L,(int) Math.pow(2,-octaveDelta)));
        } else {
            ratio = ratio.multiply(new Ratio(1L,1L));
        }

        return ratio;
    }

    /**
     * Lands on the natural letter steps degrees away, then sets the accidental so that
     * Intervals.pitchDifference from origin equals semis. Its chromaticIndex and midi move with
     * the accidental. Stepping a fifth up from B reaches F, which is made F# if that difference
     * counts 6.
     */
    private static Note stepNote(Note origin, int steps, int semis) {
        Pair<String, Integer> name = fromDiatonicIndex(origin.diatonicIndex()+steps);
        Note reference = new Note(name.first, name.second);
        int acc = (semis - Intervals.pitchDifference(origin, reference));
        reference.accidental = acc;
        reference.chromaticIndex += acc;
        reference.midi += acc;
        return reference;
    }

    @Override
    public int compareTo(Note o) {
        // Orders by MIDI number alone, so B#3 and C4 compare as 0 even though equals tells them
        // apart.
        return getMidi() - o.getMidi();
    }
}
