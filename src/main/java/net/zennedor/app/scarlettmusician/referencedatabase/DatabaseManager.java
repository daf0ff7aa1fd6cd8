/*
 * Lazily created single manager that hands out the fingering DAO and runs raw SQL on the writable
 * database of DatabaseCore. init must run before either of those, or they throw
 * IllegalStateException. Later init calls are ignored, so the first context passed is the one
 * used.
 */
package net.zennedor.app.scarlettmusician.referencedatabase;

import android.content.Context;

public class DatabaseManager {

    private boolean initialised = false;

    private DatabaseCore database;

    private static DatabaseManager instance;

    private DatabaseManager() {

    }

    public static DatabaseManager getInstance() {
        if (instance == null)
            instance = new DatabaseManager();
        return instance;
    }

    private void checkInitialised() {
        if (!initialised)
            throw new IllegalStateException("Database not initialised");
    }

    public void init(Context context) {
        if (initialised)
            return;
        database = DatabaseCore.getInstance(context);
        initialised = true;
    }

    public FingeringDao getFingeringDao() {
        checkInitialised();
        return database.fingeringDao();
    }

    public void executeSql(String query) {
        checkInitialised();
        database.getOpenHelper().getWritableDatabase().execSQL(query);
    }

}
