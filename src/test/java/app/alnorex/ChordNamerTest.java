package app.alnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.SuperscriptSpan;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChordNamerTest {

    /** Held keys arrive sorted by MIDI number, as PianoFragment's lookup task passes them. */
    private static ChordNamer held(Integer... midi) {
        return new ChordNamer(new ArrayList<>(Arrays.asList(midi)));
    }

    @Test
    public void namesTriadInInversionByItsRootAndExpandsTheName() {
        ChordNamer namer = held(64, 67, 72); // E4 G4 C5
        assertEquals("maj", namer.describe("?"));
        assertEquals("C5", namer.getRoot().toString());
        assertEquals("major", ThemeUtils.getStringArrayAsMap(R.array.piano_chord_names,
                RuntimeEnvironment.getApplication()).get("maj"));
    }

    @Test
    public void namesSeventhChordWithFormattedRoot() {
        ChordNamer namer = held(61, 65, 68, 71); // C#4 E#4 G#4 B4
        assertEquals("7", namer.describe("?"));
        assertEquals("[C#4, E#4, G#4, B4]", namer.getNotes().toString());
        Spanned name = namer.getFormattedName();
        assertEquals("C\u266F4", name.toString());
        SuperscriptSpan[] raised = name.getSpans(0, name.length(), SuperscriptSpan.class);
        assertEquals(1, name.getSpanStart(raised[0]));
    }

    @Test
    public void namesTwoNotesAsInterval() {
        assertEquals("major third (diminished fourth)", held(60, 64).describe("?"));
    }

    @Test
    public void unknownClusterOrNoNotesGivesDefault() {
        assertEquals("?", held(60, 61, 62).describe("?"));
        assertEquals("?", held().describe("?"));
    }

    @Test
    public void enharmonicAcrossOctaveKeepsPitchAndSpellsTriadConsistently() {
        // MIDI 60 spelt with B belongs to octave 3 (B#3), not B#4
        assertTrue(new Note(60).enharmonics().toString(), new Note(60).enharmonics().toString().contains("B#3"));
        // Spelt B# or C-, a note keeps its chromatic index past the octave (12, -1) and still has respellings
        assertEquals("[D--4, C4]", new Note("B#3").enharmonics().toString());
        assertEquals("[B3, A##3]", new Note("C-4").enharmonics().toString());
        ChordNamer namer = held(56, 60, 63); // G#3 B#3 D#4, an A-flat major triad spelt from G#
        assertEquals("[G#3, B#3, D#4]", namer.getNotes().toString());
        assertEquals("G#3", namer.getRoot().toString());
        assertEquals("maj", namer.describe("?"));
    }
}
