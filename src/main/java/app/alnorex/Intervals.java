package app.alnorex;

public class Intervals {
    
    /**
     * Returns the difference between the diatonic indices of two notes.
     * @param fst The first note
     * @param snd The second note
     * @return The diatonic index of snd minus that of fst
     */
    public static int degreeDifference(Note fst, Note snd) {
        return snd.diatonicIndex() - fst.diatonicIndex();
    }

    /**
     * Returns the pitch difference between two notes, or the difference in value between their MIDI indices.
     * @param fst The first note
     * @param snd The second note
     * @return A difference of MIDI indices; if fst and snd are the same note, this will be 0.
     */
    public static int pitchDifference(Note fst, Note snd) {
        return snd.getMidi() - fst.getMidi();
    }
    
    /**
     * Returns the interval number between two notes reduced to within an octave;
     * descending intervals are inverted.
     */
    public static int simpleIntervalBetween(Note fst, Note snd) {
        return simplifyInterval(intervalNumberBetween(fst, snd));
    }

    public static int intervalNumberBetween(Note fst, Note snd) {
        return toIntervalNumber(degreeDifference(fst, snd));
    }

    private static int simplifyInterval(int interval) {
        boolean inversion = false;
        if(interval == 0)
            return 0;
        if(interval != Math.abs(interval))
            inversion = true;
        interval = Math.abs(interval);
        
        int octaves = (int)Math.floor((double)interval/7);
        // The fractional part times 7 gives the remainder mod 7, e.g. 10 gives 3; multiples of 7
        // give 0, which is mapped to 7 below.
        int simple = Math.round(((float)interval/7 - octaves)*7 + 0.001f);
        if(simple == 0) {
            octaves--;
            simple = 7;
        }
        
        // a unison above the first octave counts as an octave when inverting
        int withOctave = simple;
        if(simple == 1 && octaves >= 1)
            withOctave = 8;  //octave
        if(inversion == true && simple != 1)
            simple = -simple;
        else if(inversion == true)
            simple = 1;
        // Inverts within the octave: -3 gives 6, and -8 gets withOctave 8, so it gives 1.
        if(inversion == true)
            return 9 - withOctave;
        return simple;
    }

    public static int toIntervalNumber(int degreeDiff) {
        if (degreeDiff != 0) {
            // Interval numbers skip zero: a degree difference of 2 is a third, and -2 gives -3.
            if (degreeDiff > 0)
                return degreeDiff + 1;
            return degreeDiff - 1;
        }
        return 1;   //a degree difference of 0 corresponds to an interval of 1 (unison)
    }
    
}
