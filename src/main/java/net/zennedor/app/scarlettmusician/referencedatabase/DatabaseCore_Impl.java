package net.zennedor.app.scarlettmusician.referencedatabase;

import androidx.room.g_2;
import androidx.room.l;
import androidx.room.s.f_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class DatabaseCore_Impl extends DatabaseCore {
    private volatile FingeringDao _fingeringDao;

    /**
     * Must not run on the main thread. Rows are deleted inside a transaction, and the checkpoint
     * and VACUUM run after it ends, since SQLite refuses VACUUM inside a transaction.
     */
    public void clearAllTables() {
        super.assertNotMainThread();
        final c.n.a.b_2 _db = super.getOpenHelper().a();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `fingering`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.b("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked creation. The volatile field lets threads see the DAO only after it is fully
     * built, and the lock ensures only one DAO is made.
     */
    public FingeringDao fingeringDao() {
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

    protected c.n.a.c_2 a(androidx.room.a _configuration) {
        final l _openHelper = new l(_configuration, new l.a(1) {
            public void a(final c.n.a.b_2 _db) {
                // The column list here must match the expected columns checked in g.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `fingering` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `instrument_id` INTEGER NOT NULL, `note_number` INTEGER NOT NULL, `fingering` TEXT, `basic` INTEGER NOT NULL, `sharp` INTEGER NOT NULL, `flat` INTEGER NOT NULL, `colourful` INTEGER NOT NULL, `better_pp` INTEGER NOT NULL, `better_ff` INTEGER NOT NULL, `clearer` INTEGER NOT NULL, `harmonic` INTEGER NOT NULL, `slurs` TEXT, `trills` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the first identity string passed to the helper below. A
                // schema change has to update both.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7fd4bec6f34e73e943eac87dbd57ef7d')");
            }

            public void b(final c.n.a.b_2 _db) {
                // Drops the only table, then notifies each registered callback.
                _db.execSQL("DROP TABLE IF EXISTS `fingering`");
                if (DatabaseCore_Impl.this.h != null) {
                    for (int _i = 0, _size = DatabaseCore_Impl.this.h.size(); _i < _size; _i++) {
                        DatabaseCore_Impl.this.h.get(_i).b(_db);
                    }
                }
            }

            protected void c(final c.n.a.b_2 _db) {
                if (DatabaseCore_Impl.this.h != null) {
                    for (int _i = 0, _size = DatabaseCore_Impl.this.h.size(); _i < _size; _i++) {
                        DatabaseCore_Impl.this.h.get(_i).a(_db);
                    }
                }
            }

            public void d(final c.n.a.b_2 _db) {
                // Assigned before the callbacks run, so they see the open database.
                DatabaseCore_Impl.this.a_4 = _db;
                DatabaseCore_Impl.this.a(_db);
                if (DatabaseCore_Impl.this.h != null) {
                    for (int _i = 0, _size = DatabaseCore_Impl.this.h.size(); _i < _size; _i++) {
                        DatabaseCore_Impl.this.h.get(_i).c(_db);
                    }
                }
            }

            public void e(final c.n.a.b_2 _db) {
            }

            public void f(final c.n.a.b_2 _db) {
                androidx.room.s.c_2.a(_db);
            }

            protected l.b_2 g(final c.n.a.b_2 _db) {
                // The 14 entries match the 14 columns of the CREATE TABLE statement. Any
                // difference in name, type, nullability or primary-key position fails the equality
                // check.
                final HashMap<String, f_2.a> _columnsFingering = new HashMap<String, f_2.a>(14);
                _columnsFingering.put("id", new f_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsFingering.put("instrument_id", new f_2.a("instrument_id", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("note_number", new f_2.a("note_number", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("fingering", new f_2.a("fingering", "TEXT", false, 0, null, 1));
                _columnsFingering.put("basic", new f_2.a("basic", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("sharp", new f_2.a("sharp", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("flat", new f_2.a("flat", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("colourful", new f_2.a("colourful", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("better_pp", new f_2.a("better_pp", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("better_ff", new f_2.a("better_ff", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("clearer", new f_2.a("clearer", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("harmonic", new f_2.a("harmonic", "INTEGER", true, 0, null, 1));
                _columnsFingering.put("slurs", new f_2.a("slurs", "TEXT", false, 0, null, 1));
                _columnsFingering.put("trills", new f_2.a("trills", "INTEGER", true, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysFingering = new HashSet<f_2.b_2>(0);
                final HashSet<f_2.d_2> _indicesFingering = new HashSet<f_2.d_2>(0);
                final f_2 _infoFingering = new f_2("fingering", _columnsFingering, _foreignKeysFingering, _indicesFingering);
                final f_2 _existingFingering = f_2.a(_db, "fingering");
                // On a mismatch, the false result carries both the expected and the found
                // descriptions of the table.
                if (! _infoFingering.equals(_existingFingering)) {
                    return new l.b_2(false, "fingering(net.zennedor.app.scarlettmusician.referencedatabase.Fingering).\n"
                            + " Expected:\n" + _infoFingering + "\n"
                            + " Found:\n" + _existingFingering);
                }
                return new l.b_2(true, null);
            }
        }, "7fd4bec6f34e73e943eac87dbd57ef7d", "18c1f882e2b0e76aea47ce605f6286e1");
        final c.n.a.c_2.b_2.a _sqliteConfigBuilder = c.n.a.c_2.b_2.a(_configuration.b);
        _sqliteConfigBuilder.a(_configuration.c);
        _sqliteConfigBuilder.a(_openHelper);
        final c.n.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
        return _configuration.a.a(_sqliteConfig);
    }

    protected g_2 a() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new g_2(this, _shadowTablesMap, _viewTables, "fingering");
    }
}
