/*
 * Reads and deletes rows of the fingering table through a Room database handle. Each query binds
 * its integer arguments into a pooled Room statement and runs it. It then copies every result row,
 * column by column, into a new Fingering through its setters and collects them into a list. The
 * delete reuses one shared prepared statement, which it acquires, binds, runs inside a transaction
 * and releases on every call. Every method first asserts that it is not inside a suspending
 * transaction, and each frees its cursor or statement in a finally block so that a failed call
 * still returns them.
 */
package net.zennedor.app.scarlettmusician.referencedatabase;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FingeringDaoImpl implements FingeringDao {
  // Database that every statement is compiled against and run on; the shared delete statement
  // below is tied to it as well.
  private final RoomDatabase __db;

  // One reusable DELETE statement, handed out by acquire and handed back by release, so repeated
  // deletes do not recompile the SQL.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public FingeringDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // createQuery supplies the SQL when the shared statement needs compiling; its single
    // placeholder takes the instrument id.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM 'fingering' WHERE instrument_id=?";
        return _query;
      }
    };
  }


  @Override
  public void deleteById(int instrumentId) {
    // Room fails here if a suspending transaction is open on this thread, so in that case nothing
    // is acquired or bound.
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // Placeholders are numbered from 1; for deleteById(7) the statement becomes DELETE FROM
    // 'fingering' WHERE instrument_id=7 and removes every row of that instrument, however many
    // there are, including none.
    _stmt.bindLong(_argIndex, instrumentId);
    // The delete runs in its own transaction; setTransactionSuccessful is reached only if
    // executeUpdateDelete returns, so a thrown error ends the transaction without committing. The
    // affected-row count is discarded.
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // Release follows endTransaction and happens even on failure, so the shared statement is
      // handed back for the next call.
      this.__preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<Fingering> findByInstrumentAndNote(int instrumentId, int noteNum) {
    // Rows are matched on instrument and note, and the trills column is compared with a literal
    // written into the SQL rather than with a bound argument.
    final String _sql = "SELECT * FROM 'fingering' WHERE instrument_id=? AND note_number=? AND trills=\"\"";
    // Pooled query with two argument slots; it must be released after use, which the finally block
    // does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, instrumentId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, noteNum);
    this.__db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and with no cancellation signal; the cursor stays
    // open until the finally block.
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop, and each lookup throws if the result
      // lacks that column, so a schema mismatch fails before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInstrumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "instrument_id");
      final int _cursorIndexOfNoteNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "note_number");
      final int _cursorIndexOfFingering = CursorUtil.getColumnIndexOrThrow(_cursor, "fingering");
      final int _cursorIndexOfBasic = CursorUtil.getColumnIndexOrThrow(_cursor, "basic");
      final int _cursorIndexOfSharp = CursorUtil.getColumnIndexOrThrow(_cursor, "sharp");
      final int _cursorIndexOfFlat = CursorUtil.getColumnIndexOrThrow(_cursor, "flat");
      final int _cursorIndexOfColourful = CursorUtil.getColumnIndexOrThrow(_cursor, "colourful");
      final int _cursorIndexOfBetterPp = CursorUtil.getColumnIndexOrThrow(_cursor, "better_pp");
      final int _cursorIndexOfBetterFf = CursorUtil.getColumnIndexOrThrow(_cursor, "better_ff");
      final int _cursorIndexOfClearer = CursorUtil.getColumnIndexOrThrow(_cursor, "clearer");
      final int _cursorIndexOfHarmonic = CursorUtil.getColumnIndexOrThrow(_cursor, "harmonic");
      final int _cursorIndexOfSlurs = CursorUtil.getColumnIndexOrThrow(_cursor, "slurs");
      final int _cursorIndexOfTrills = CursorUtil.getColumnIndexOrThrow(_cursor, "trills");
      // Sized to the row count up front; with no matching rows the loop never runs and an empty
      // list, not null, is returned.
      final List<Fingering> _result = new ArrayList<Fingering>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Fingering _item;
        // Each row yields a fresh Fingering; fingering and slurs are read with getString and every
        // other column with getInt.
        _item = new Fingering();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpInstrumentId;
        _tmpInstrumentId = _cursor.getInt(_cursorIndexOfInstrumentId);
        _item.setInstrumentId(_tmpInstrumentId);
        final int _tmpNoteNumber;
        _tmpNoteNumber = _cursor.getInt(_cursorIndexOfNoteNumber);
        _item.setNoteNumber(_tmpNoteNumber);
        final String _tmpFingering;
        _tmpFingering = _cursor.getString(_cursorIndexOfFingering);
        _item.setFingering(_tmpFingering);
        final int _tmpBasic;
        _tmpBasic = _cursor.getInt(_cursorIndexOfBasic);
        _item.setBasic(_tmpBasic);
        final int _tmpSharp;
        _tmpSharp = _cursor.getInt(_cursorIndexOfSharp);
        _item.setSharp(_tmpSharp);
        final int _tmpFlat;
        _tmpFlat = _cursor.getInt(_cursorIndexOfFlat);
        _item.setFlat(_tmpFlat);
        final int _tmpColourful;
        _tmpColourful = _cursor.getInt(_cursorIndexOfColourful);
        _item.setColourful(_tmpColourful);
        final int _tmpBetterPp;
        _tmpBetterPp = _cursor.getInt(_cursorIndexOfBetterPp);
        _item.setBetterPp(_tmpBetterPp);
        final int _tmpBetterFf;
        _tmpBetterFf = _cursor.getInt(_cursorIndexOfBetterFf);
        _item.setBetterFf(_tmpBetterFf);
        final int _tmpClearer;
        _tmpClearer = _cursor.getInt(_cursorIndexOfClearer);
        _item.setClearer(_tmpClearer);
        final int _tmpHarmonic;
        _tmpHarmonic = _cursor.getInt(_cursorIndexOfHarmonic);
        _item.setHarmonic(_tmpHarmonic);
        final String _tmpSlurs;
        _tmpSlurs = _cursor.getString(_cursorIndexOfSlurs);
        _item.setSlurs(_tmpSlurs);
        final int _tmpTrills;
        _tmpTrills = _cursor.getInt(_cursorIndexOfTrills);
        _item.setTrills(_tmpTrills);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, on success and on exception
      // alike.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Fingering> findByInstrumentNoteAndType(int instrumentId, int noteNum,
      String trillSlur) {
    // Same as findByInstrumentAndNote, except that the trills value comes from the caller as a
    // third bound argument.
    final String _sql = "SELECT * FROM 'fingering' WHERE instrument_id=? AND note_number=? AND trills=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, instrumentId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, noteNum);
    _argIndex = 3;
    // A null argument binds SQL NULL, and because trills=NULL never compares true in SQL, such a
    // call returns an empty list.
    if (trillSlur == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trillSlur);
    }
    this.__db.assertNotSuspendingTransaction();
    // From here on the row mapping matches findByInstrumentAndNote, so a change to the Fingering
    // columns must be made in both methods.
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInstrumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "instrument_id");
      final int _cursorIndexOfNoteNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "note_number");
      final int _cursorIndexOfFingering = CursorUtil.getColumnIndexOrThrow(_cursor, "fingering");
      final int _cursorIndexOfBasic = CursorUtil.getColumnIndexOrThrow(_cursor, "basic");
      final int _cursorIndexOfSharp = CursorUtil.getColumnIndexOrThrow(_cursor, "sharp");
      final int _cursorIndexOfFlat = CursorUtil.getColumnIndexOrThrow(_cursor, "flat");
      final int _cursorIndexOfColourful = CursorUtil.getColumnIndexOrThrow(_cursor, "colourful");
      final int _cursorIndexOfBetterPp = CursorUtil.getColumnIndexOrThrow(_cursor, "better_pp");
      final int _cursorIndexOfBetterFf = CursorUtil.getColumnIndexOrThrow(_cursor, "better_ff");
      final int _cursorIndexOfClearer = CursorUtil.getColumnIndexOrThrow(_cursor, "clearer");
      final int _cursorIndexOfHarmonic = CursorUtil.getColumnIndexOrThrow(_cursor, "harmonic");
      final int _cursorIndexOfSlurs = CursorUtil.getColumnIndexOrThrow(_cursor, "slurs");
      final int _cursorIndexOfTrills = CursorUtil.getColumnIndexOrThrow(_cursor, "trills");
      final List<Fingering> _result = new ArrayList<Fingering>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Fingering _item;
        _item = new Fingering();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpInstrumentId;
        _tmpInstrumentId = _cursor.getInt(_cursorIndexOfInstrumentId);
        _item.setInstrumentId(_tmpInstrumentId);
        final int _tmpNoteNumber;
        _tmpNoteNumber = _cursor.getInt(_cursorIndexOfNoteNumber);
        _item.setNoteNumber(_tmpNoteNumber);
        final String _tmpFingering;
        _tmpFingering = _cursor.getString(_cursorIndexOfFingering);
        _item.setFingering(_tmpFingering);
        final int _tmpBasic;
        _tmpBasic = _cursor.getInt(_cursorIndexOfBasic);
        _item.setBasic(_tmpBasic);
        final int _tmpSharp;
        _tmpSharp = _cursor.getInt(_cursorIndexOfSharp);
        _item.setSharp(_tmpSharp);
        final int _tmpFlat;
        _tmpFlat = _cursor.getInt(_cursorIndexOfFlat);
        _item.setFlat(_tmpFlat);
        final int _tmpColourful;
        _tmpColourful = _cursor.getInt(_cursorIndexOfColourful);
        _item.setColourful(_tmpColourful);
        final int _tmpBetterPp;
        _tmpBetterPp = _cursor.getInt(_cursorIndexOfBetterPp);
        _item.setBetterPp(_tmpBetterPp);
        final int _tmpBetterFf;
        _tmpBetterFf = _cursor.getInt(_cursorIndexOfBetterFf);
        _item.setBetterFf(_tmpBetterFf);
        final int _tmpClearer;
        _tmpClearer = _cursor.getInt(_cursorIndexOfClearer);
        _item.setClearer(_tmpClearer);
        final int _tmpHarmonic;
        _tmpHarmonic = _cursor.getInt(_cursorIndexOfHarmonic);
        _item.setHarmonic(_tmpHarmonic);
        final String _tmpSlurs;
        _tmpSlurs = _cursor.getString(_cursorIndexOfSlurs);
        _item.setSlurs(_tmpSlurs);
        final int _tmpTrills;
        _tmpTrills = _cursor.getInt(_cursorIndexOfTrills);
        _item.setTrills(_tmpTrills);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
