// Stands in for ActiveAndroid (ORM over SQLite): opens the database the app names; tables are
// created from the models' annotations the first time each model is used (see Model).
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteDatabase database;
    static final Set<Class<?>> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        // Each call reopens the database; ActiveAndroid ignores repeated initialize calls.
        if (database != null) {
            database.close();
        }
        database = configuration.context.openOrCreateDatabase(configuration.databaseName, Context.MODE_PRIVATE, null);
        createdTables.clear();
    }

    /** For the stub's own Model and query classes. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return database;
    }
}
