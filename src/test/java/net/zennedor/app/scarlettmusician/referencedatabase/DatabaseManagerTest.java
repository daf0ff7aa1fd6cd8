/*
 * Checks FingeringDao lookups on rows written as raw SQL through DatabaseManager.executeSql. Plain
 * lookups by instrument and note skip rows with a trill, trill lookups match the trill note as
 * text, and deleting by instrument leaves other instruments' rows in place.
 */
package net.zennedor.app.scarlettmusician.referencedatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * trills is inserted as given, so callers pass '' in quotes for none or a bare number.
     */
    private static String row(int instrument, int note, String fingering, String trills) {
        return "INSERT INTO fingering (instrument_id, note_number, fingering, basic, sharp, flat, colourful,"
                + " better_pp, better_ff, clearer, harmonic, slurs, trills) VALUES (" + instrument + ", "
                + note + ", '" + fingering + "', 1, 0, 0, 0, 0, 0, 0, 0, '', " + trills + ");";
    }

    @Test
    public void downloadedRowsAreFoundByInstrumentAndNoteAndDeletedByInstrument() {
        DatabaseManager database = DatabaseManager.getInstance();
        database.init(RuntimeEnvironment.getApplication());
        FingeringDao dao = database.getFingeringDao();

        // As ReferenceListFragment loads a product: drop its instrument's rows, then one statement per call
        String data = row(901, 60, "T123", "''") + row(901, 60, "T12", "''") + row(901, 60, "T1 tr", "62")
                + row(901, 62, "T1", "''") + row(902, 60, "open", "''");
        // Both instruments are cleared first, so the counts below see only these rows.
        dao.deleteById(901);
        dao.deleteById(902);
        for (String query : data.split("(?<=;)")) {
            database.executeSql(query);
        }

        // Of the three note-60 rows for 901, only the two without a trill come back, in insertion
        // order.
        List<Fingering> plain = dao.findByInstrumentAndNote(901, 60);
        assertEquals(2, plain.size());
        assertEquals("T123", plain.get(0).getFingering());
        assertEquals(901, plain.get(1).getInstrumentId());
        assertEquals(60, plain.get(1).getNoteNumber());

        // The trill type is matched as text, hence Integer.toString.
        List<Fingering> trill = dao.findByInstrumentNoteAndType(901, 60, Integer.toString(62));
        assertEquals(1, trill.size());
        assertEquals("T1 tr", trill.get(0).getFingering());

        dao.deleteById(901);
        assertTrue(dao.findByInstrumentAndNote(901, 60).isEmpty());
        assertTrue(dao.findByInstrumentAndNote(901, 62).isEmpty());
        assertEquals("open", dao.findByInstrumentAndNote(902, 60).get(0).getFingering());
    }
}
