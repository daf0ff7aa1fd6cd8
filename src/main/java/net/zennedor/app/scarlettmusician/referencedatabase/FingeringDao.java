/*
 * Declares the queries on Fingering rows: lookups by instrument and note, optionally narrowed by
 * note type, and deletion by id.
 */
package net.zennedor.app.scarlettmusician.referencedatabase;

import java.util.List;

public interface FingeringDao {

    List<Fingering> findByInstrumentAndNote(int instrumentId, int noteNumber);

    List<Fingering> findByInstrumentNoteAndType(int instrumentId, int noteNumber, String noteType);

    void deleteById(int id);

}
