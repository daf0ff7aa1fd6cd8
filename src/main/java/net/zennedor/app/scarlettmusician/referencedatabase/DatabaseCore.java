package net.zennedor.app.scarlettmusician.referencedatabase;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Single shared database instance, built on the first getInstance call and stored in the file
 * "musician-database".
 */
abstract class DatabaseCore extends RoomDatabase {

    /**
     * The instance of the database core
     */
    private static DatabaseCore instance;

    private static RoomDatabase.Callback callback;

    /**
     * Gets the fingering data access object
     *
     * @return  DAO
     */
    public abstract FingeringDao fingeringDao();

    private static RoomDatabase.Callback createCallback() {
        return new RoomDatabase.Callback() {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                Log.i("Database", "Scarlett Musician database created");
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                Log.i("Database", "Scarlett Musician database opened");
            }
        };
    }

    /**
     * Destroys the instance of the database
     */
    public static void destroyInstance() {
        // Closes the instance and drops the reference. The next getInstance builds a new instance
        // with a fresh callback.
        if (instance != null)
            instance.close();
        instance = null;
    }

    /**
     * Gets an instance of the database
     *
     * @param context   The context running the database
     * @return          The instance of the database
     */
    public static synchronized DatabaseCore getInstance(Context context) {
        if (instance == null) {
            callback = createCallback();
            RoomDatabase.Builder<DatabaseCore> builder = Room.databaseBuilder(
                    context,
                    DatabaseCore.class,
                    "musician-database"
            );
            builder.addCallback(callback);
            builder.allowMainThreadQueries();
            builder.fallbackToDestructiveMigration();
            instance = builder.build();
        }
        return instance;
    }
}
