package net.zennedor.app.scarlettmusician.referencedatabase;

import android.content.Context;
import android.util.Log;

import androidx.room.i_2;
import androidx.room.j;

/**
 * Single shared database instance, built on the first getInstance call and stored in the file
 * "musician-database".
 */
abstract class DatabaseCore extends j {

    /**
     * The instance of the database core
     */
    private static DatabaseCore instance;

    private static j.b_2 callback;

    /**
     * Gets the fingering data access object
     *
     * @return  DAO
     */
    public abstract FingeringDao fingeringDao();

    private static j.b_2 createCallback() {
        return new j.b_2() {
            @Override
            public void a(c.n.a.b_2 db) {
                Log.i("Database", "Scarlett Musician database created");
            }

            @Override
            public void c(c.n.a.b_2 db) {
                Log.i("Database", "Scarlett Musician database opened");
            }
        };
    }

    /**
     * Destroys the instance of the database
     */
    public static void destroyInstance() {
        // Only drops the reference. The next getInstance builds a new instance with a fresh
        // callback.
        instance = null;
    }

    /**
     * Gets an instance of the database
     *
     * @param context   The context running the database
     * @return          The instance of the database
     */
    public static DatabaseCore getInstance(Context context) {
        if (instance == null) {
            callback = createCallback();
            j.a builder = i_2.a(
                    context,
                    DatabaseCore.class,
                    "musician-database"
            );
            builder.a(callback);
            builder.a();
            builder.c();
            instance = (DatabaseCore) builder.b();
        }
        return instance;
    }
}
