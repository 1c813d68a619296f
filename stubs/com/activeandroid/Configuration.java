// Stands in for ActiveAndroid's Configuration: carries the context and the database file name.
package com.activeandroid;

import android.content.Context;

/**
 * Holds only context and name; ActiveAndroid's builder also sets database version and models.
 */
public final class Configuration {
    final Context context;
    final String databaseName;

    private Configuration(Context context, String databaseName) {
        this.context = context;
        this.databaseName = databaseName;
    }

    public static class Builder {
        private final Context context;
        private String databaseName;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Configuration create() {
            return new Configuration(context, databaseName);
        }
    }
}
