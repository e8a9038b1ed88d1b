/*
 * Base type that Table and AColumn use to tell a foreign-key field from a plain column; its two
 * flags are set only through package-private setters.
 */
package com.jb.smartkit.smartdatabase.database;

/**
 * The base class of the models that a {@link Query} loads. A model's table is registered with
 * {@link Table#register(android.database.sqlite.SQLiteDatabase, Class)}.
 */
public abstract class SmartModel {
    private boolean empty;
    private boolean inDatabase;

    void setEmpty(boolean empty) {
        this.empty = empty;
    }

    void setInDatabase(boolean inDatabase) {
        this.inDatabase = inDatabase;
    }
}
