/*
 * Room database implementation for a single fingering table at schema version 1. createOpenHelper
 * wraps a delegate that creates the table and room_master_table and drops the table on destructive
 * migration. On open the delegate checks the live schema against the expected columns. It also
 * forwards create, open and destructive-migration events to every registered callback, such as the
 * logging callback added in DatabaseCore. The DAO is built lazily once and then shared, and the
 * invalidation tracker watches only the fingering table.
 */
package net.zennedor.app.scarlettmusician.referencedatabase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class DatabaseCore_Impl extends DatabaseCore {
    /**
     * Written once under the lock and read without it; volatile makes the built DAO visible to
     * other threads.
     */
    private volatile FingeringDao _fingeringDao;

    public void clearAllTables() {
        // Room rejects the main thread here unless the builder allowed main-thread queries, which
        // DatabaseCore does.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // If the delete throws, setTransactionSuccessful is skipped and endTransaction rolls
            // the delete back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `fingering`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Once the rows are gone, the write-ahead log is checkpointed into the main file, and
            // VACUUM then shrinks the file. VACUUM cannot run inside a transaction, so it is
            // skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    public FingeringDao fingeringDao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
        // null test inside the lock stops two threads from each building one.
        if (_fingeringDao != null) {
            return _fingeringDao;
        } else {
            synchronized(this) {
                if(_fingeringDao == null) {
                    _fingeringDao = new FingeringDaoImpl(this);
                }
                return _fingeringDao;
            }
        }
    }

    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration _configuration) {
        // The 1 is the schema version. The first string after the delegate is the same value this
        // delegate writes into room_master_table, and the open helper compares the stored value
        // with it.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(_configuration, new RoomOpenHelper.Delegate(1) {
            public void createAllTables(final SupportSQLiteDatabase _db) {
                // The column list here must match the expected columns checked in onValidateSchema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `fingering` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `instrument_id` INTEGER NOT NULL, `note_number` INTEGER NOT NULL, `fingering` TEXT, `basic` INTEGER NOT NULL, `sharp` INTEGER NOT NULL, `flat` INTEGER NOT NULL, `colourful` INTEGER NOT NULL, `better_pp` INTEGER NOT NULL, `better_ff` INTEGER NOT NULL, `clearer` INTEGER NOT NULL, `harmonic` INTEGER NOT NULL, `slurs` TEXT, `trills` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7fd4bec6f34e73e943eac87dbd57ef7d')");
            }

            // Runs on destructive migration, which DatabaseCore enables; each callback is then
            // given onDestructiveMigration.
            public void dropAllTables(final SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `fingering`");
                if (DatabaseCore_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = DatabaseCore_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        DatabaseCore_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            protected void onCreate(final SupportSQLiteDatabase _db) {
                if (DatabaseCore_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = DatabaseCore_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        DatabaseCore_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            public void onOpen(final SupportSQLiteDatabase _db) {
                // The database reference and the invalidation tracker are set up before the
                // callbacks are notified.
                DatabaseCore_Impl.this.mDatabase = _db;
                DatabaseCore_Impl.this.internalInitInvalidationTracker(_db);
                if (DatabaseCore_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = DatabaseCore_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        DatabaseCore_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            public void onPostMigrate(final SupportSQLiteDatabase _db) {
            }

            public void onPreMigrate(final SupportSQLiteDatabase _db) {
                // Clears any FTS sync triggers before a migration; this schema declares no FTS
                // tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
                // The first four Column arguments are name, type, not-null and primary key
                // position. For example, id is the only column with primary key position 1, and
                // fingering and slurs are the only columns with not-null false, which matches the
                // TEXT columns created without NOT NULL above.
                final HashMap<String, TableInfo.Column> _columnsFingering = new HashMap<String, TableInfo.Column>(14);
                _columnsFingering.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFingering.put("instrument_id", new TableInfo.Column("instrument_id", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("note_number", new TableInfo.Column("note_number", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("fingering", new TableInfo.Column("fingering", "TEXT", false, 0, null, 1));
                _columnsFingering.put("basic", new TableInfo.Column("basic", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("sharp", new TableInfo.Column("sharp", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("flat", new TableInfo.Column("flat", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("colourful", new TableInfo.Column("colourful", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("better_pp", new TableInfo.Column("better_pp", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("better_ff", new TableInfo.Column("better_ff", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("clearer", new TableInfo.Column("clearer", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("harmonic", new TableInfo.Column("harmonic", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("slurs", new TableInfo.Column("slurs", "TEXT", false, 0, null, 1));
                _columnsFingering.put("trills", new TableInfo.Column("trills", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFingering = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFingering = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFingering = new TableInfo("fingering", _columnsFingering, _foreignKeysFingering, _indicesFingering);
                final TableInfo _existingFingering = TableInfo.read(_db, "fingering");
                // Any difference in columns, foreign keys or indices fails validation, and the
                // message shows the expected and the found table side by side.
                if (! _infoFingering.equals(_existingFingering)) {
                    return new RoomOpenHelper.ValidationResult(false, "fingering(net.zennedor.app.scarlettmusician.referencedatabase.Fingering).\n"
                            + " Expected:\n" + _infoFingering + "\n"
                            + " Found:\n" + _existingFingering);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "7fd4bec6f34e73e943eac87dbd57ef7d", "18c1f882e2b0e76aea47ce605f6286e1");
        // The delegate becomes the callback of the platform open helper, which the configured
        // factory builds under the database name.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(_configuration.context);
        _sqliteConfigBuilder.name(_configuration.name);
        _sqliteConfigBuilder.callback(_openHelper);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        return _configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow or view tables are registered, so only changes to fingering are tracked.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "fingering");
    }
}
