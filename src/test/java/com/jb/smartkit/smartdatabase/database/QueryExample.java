/*
 * Opens an in-memory database and creates and fills the Owner and Dog tables by hand, with SQL
 * that follows the naming rules Table reads. It then registers both models and prints three
 * queries with their rows: a filtered, ordered and limited list, a filter on a related model, and
 * a join.
 */
package com.jb.smartkit.smartdatabase.database;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a caller's use of the library, hosted by Robolectric. Its name keeps it out of the
 * tests; run it with mvn -B test -Dtest=QueryExample.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryExample {
    @Test
    public void run() {
        // create(null) opens an in-memory database, which is gone once it is closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Owner (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE Dog (id INTEGER PRIMARY KEY, name TEXT, age INTEGER, vaccinated INTEGER, weight REAL, owner_id INTEGER)");
        db.execSQL("INSERT INTO Owner VALUES (1, 'Ann'), (2, 'Bob')");
        db.execSQL("INSERT INTO Dog VALUES (1, 'Rex', 3, 1, 20.5, 1), (2, 'Luna', 6, 0, 12, 1), (3, 'Bello', 1, 1, 4.2, 2)");
        Table.register(db, Owner.class);
        Table.register(db, Dog.class);

        print(new Query<>(Dog.class).whereGrater("age", 2).orderBy("name").limit(new Limit(10)));
        // Only the owner's key goes into the condition, as the composite-key test's SQL shows, so
        // the name Bob plays no part.
        print(new Query<>(Dog.class).whereEqual("owner", new Owner(2, "Bob")));
        print(new Query<>(Dog.class).join(new Query<>(Owner.class).whereEqual("Owner.name", "Ann")));
        db.close();
    }

    private static void print(Query<?> query) {
        System.out.println(query);
        for (Object row : query.findList())
            System.out.println("    " + row);
    }
}
