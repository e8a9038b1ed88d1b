/*
 * Tests the query API against an in-memory database rebuilt before each test, holding four dogs:
 * Fido has a NULL weight and Max no owner. The tests cover the composed SQL text, the values
 * loaded into models, and cursor conversions. They also cover filtering and joining through
 * foreign keys, composite keys, and delivery of background results on the main thread, whose
 * looper the last test drives by hand.
 */
package com.jb.smartkit.smartdatabase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {
    private SQLiteDatabase db;

    /** A model keyed by two fields, and one that points at it. */
    static class Kennel extends SmartModel {
        @PrimaryKey
        String city;
        @PrimaryKey
        int number;
    }

    /**
     * Puppy's field kennel expands to kennel_city and kennel_number, in Kennel's declared key
     * order; no kennel column exists.
     */
    static class Puppy extends SmartModel {
        @PrimaryKey
        long id;
        Kennel kennel;
    }

    @Before
    public void setUp() {
        // Each test gets a fresh database, and registering again replaces the cached tables, so
        // queries run on this database rather than the previous test's.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Owner (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE Dog (id INTEGER PRIMARY KEY, name TEXT, age INTEGER, vaccinated INTEGER, weight REAL, owner_id INTEGER)");
        db.execSQL("INSERT INTO Owner VALUES (1, 'Ann'), (2, 'Bob')");
        db.execSQL("INSERT INTO Dog VALUES (1, 'Rex', 3, 1, 20.5, 1), (2, 'Fido', 5, 0, NULL, 1), "
                + "(3, 'Rexy', 2, 1, 8, 2), (4, 'Max', 7, 0, 30, NULL)");
        // A model may be registered before the model that it points at.
        Table.register(db, Dog.class);
        Table.register(db, Owner.class);
    }

    /**
     * Ids are kept in list order, so the assertions also check row order.
     */
    private static List<Long> ids(List<Dog> dogs) {
        List<Long> ids = new LinkedList<>();
        for (Dog dog : dogs)
            ids.add(dog.id);
        return ids;
    }

    @Test
    public void toStringComposesTheQuery() {
        // The expected text shows a plain select listing every column and conditions joined with
        // AND in call order. whereLike adds % on both sides and whereEndsLike only in front.
        // groupBy on the field owner becomes owner_id, and Limit(5, 10) is written offset first.
        assertEquals("SELECT Dog.id, Dog.name, Dog.age, Dog.vaccinated, Dog.weight, Dog.owner_id FROM Dog"
                        + " WHERE age > 2 AND name LIKE %ex% AND id IN (1,3) AND name LIKE %x"
                        + " GROUP BY owner_id ORDER BY age, name LIMIT 5,10",
                new Query<>(Dog.class).whereGrater("age", 2).whereLike("name", "ex").whereIn("id", "1,3")
                        .whereEndsLike("name", "x").groupBy("owner").orderBy("age", "name")
                        .limit(new Limit(5, 10)).toString());
        // The query built with (true, false) and selectOnly gives SELECT DISTINCT of Dog.name
        // alone. The joined query's conditions follow in parentheses and its orderBy is carried
        // over. The boolean true compares as 1.
        assertEquals("SELECT DISTINCT Dog.name FROM Dog INNER JOIN Owner ON Dog.owner_id = Owner.id"
                        + " WHERE vaccinated = 1 AND (Owner.name LIKE A%) ORDER BY Owner.name LIMIT 3",
                new Query<>(Dog.class, true, false).selectOnly("Dog.name").whereEqual("vaccinated", true)
                        .join(new Query<>(Owner.class).whereStartsLike("Owner.name", "A").orderBy("Owner.name"))
                        .limit(new Limit(3)).toString());
    }

    @Test
    public void findListLoadsOrderedAndLimitedRows() {
        // Ordered by age the dogs are Rexy 2, Rex 3, Fido 5, Max 7; Limit(1, 2) skips one and
        // takes two, leaving ids 1 and 2.
        List<Dog> dogs = new Query<>(Dog.class).orderBy("age").limit(new Limit(1, 2)).findList();
        assertEquals(Arrays.asList(1L, 2L), ids(dogs));
        Dog rex = dogs.get(0);
        assertEquals("Rex", rex.name);
        assertEquals(3, rex.age);
        assertTrue(rex.vaccinated);
        assertEquals(20.5, rex.weight, 0);
        // The owner is a key-only reference built from owner_id, so its name stays null.
        assertEquals(1, rex.owner.id);
        assertNull(rex.owner.name);
        // Fido's NULL weight stays null in the boxed Double.
        assertNull(dogs.get(1).weight);
        // Max has a NULL owner_id, so the whole reference is null.
        assertNull(new Query<>(Dog.class).whereEqual("id", 4).findList().get(0).owner);
    }

    @Test
    public void findListAppliesConditions() {
        // whereIn takes either a comma-separated string or a single value.
        assertEquals(Arrays.asList(1L, 3L), ids(new Query<>(Dog.class).whereIn("id", "1,3").findList()));
        assertEquals(Arrays.asList(2L), ids(new Query<>(Dog.class).whereIn("id", 2).findList()));
        // Only Rex and Rexy have vaccinated = 1.
        assertEquals(Arrays.asList(1L, 3L), ids(new Query<>(Dog.class).whereEqual("vaccinated", true).findList()));
        // Starting with Re leaves Rex and Rexy, ending with y leaves Rexy, and Rexy is aged 2.
        assertEquals(Arrays.asList(3L), ids(new Query<>(Dog.class).whereStartsLike("name", "Re")
                .whereEndsLike("name", "y").whereLessOrEqual("age", 2).findList()));
        // Every condition here has a null value and all four dogs still come back, so none of them
        // restricts the rows.
        assertEquals(4, new Query<>(Dog.class).whereEqual("name", null).whereLike("name", null)
                .whereStartsLike("name", null).whereEndsLike("name", null).findList().size());
    }

    @Test
    public void findListReadsOnlyTheSelectedColumns() {
        // One row comes back for each vaccinated value, 0 then 1.
        List<Dog> dogs = new Query<>(Dog.class, true, false).selectOnly("Dog.vaccinated").orderBy("vaccinated").findList();
        assertEquals(2, dogs.size());
        assertFalse(dogs.get(0).vaccinated);
        assertTrue(dogs.get(1).vaccinated);
        // Columns absent from the row leave the defaults that getObject and
        // getReferenceWithoutData return: 0, null and a null owner.
        assertEquals(0, dogs.get(1).id);
        assertEquals(0, dogs.get(1).age);
        assertNull(dogs.get(1).name);
        assertNull(dogs.get(1).owner);
    }

    @Test
    public void findCursorReadsColumnsAsFieldTypes() {
        // Ids under 3 are Rex and Fido; the cursor starts before the first row, so moveToFirst
        // comes before any read.
        SmartCursor cursor = new Query<>(Dog.class).whereLess("id", 3).orderBy("id").findCursor();
        assertTrue(cursor.moveToFirst());
        assertEquals(1L, cursor.getObject("id", long.class));
        assertEquals(3, cursor.getObject("age", Integer.class));
        // The REAL value 20.5 read as float gives 20.5f.
        assertEquals(20.5f, cursor.getObject("weight", float.class));
        assertEquals(true, cursor.getObject("vaccinated", boolean.class));
        cursor.moveToNext();
        assertEquals("Fido", cursor.getObject("name", String.class));
        // Fido's NULL weight gives null as Double but 0.0 as double, and nickname, which has no
        // column, gives int 0.
        assertNull(cursor.getObject("weight", Double.class));
        assertEquals(0.0, cursor.getObject("weight", double.class));
        assertEquals(0, cursor.getObject("nickname", int.class));
        cursor.moveToNext();
        // Only two rows matched, so a third move passes the end.
        assertTrue(cursor.isAfterLast());
        cursor.close();
    }

    @Test
    public void filtersOnARelatedModel() {
        Owner ann = new Owner(1, "Ann");
        // With the flag false, each row gets its own Owner instance even for the same owner_id.
        List<Dog> dogs = new Query<>(Dog.class, false).whereEqual("owner", ann).findList();
        assertEquals(Arrays.asList(1L, 2L), ids(dogs));
        assertEquals(1, dogs.get(1).owner.id);
        assertNotSame(dogs.get(0).owner, dogs.get(1).owner);

        // With the flag true, both of Ann's dogs share one Owner object, which still holds only
        // its key.
        dogs = new Query<>(Dog.class, true).whereEqual("owner", ann).findList();
        assertEquals(Arrays.asList(1L, 2L), ids(dogs));
        assertNull(dogs.get(0).owner.name);
        assertSame(dogs.get(0).owner, dogs.get(1).owner);
        // Ann's dogs are excluded, and so is Max, because SQL's != is not true when owner_id is
        // NULL.
        assertEquals(Arrays.asList(3L), ids(new Query<>(Dog.class).whereNotEqual("owner", ann).findList()));
        assertEquals(Arrays.asList(1L, 2L), ids(new Query<>(Dog.class).whereIn("owner", ann).findList()));
        // No dog belongs to owner 3, so the three dogs with an owner match, and the third row's
        // owner is key 2.
        dogs = new Query<>(Dog.class, true).whereNotEqual("owner", new Owner(3, "Cy")).findList();
        assertEquals(2, dogs.get(2).owner.id);
    }

    @Test
    public void joinsWhicheverModelHoldsTheForeignKey() {
        // Dog holds the foreign key, so the join is on Dog.owner_id = Owner.id, and Ann owns dogs
        // 1 and 2.
        assertEquals(Arrays.asList(1L, 2L), ids(new Query<>(Dog.class)
                .join(new Query<>(Owner.class).whereEqual("Owner.name", "Ann")).findList()));
        // Owner holds no foreign key, so the join falls back to the one Dog holds. Fido and Max
        // are older than 4, and Max has no owner, which leaves Ann once.
        List<Owner> owners = new Query<>(Owner.class, true, false)
                .join(new Query<>(Dog.class).whereGrater("age", 4)).findList();
        assertEquals(1, owners.size());
        assertEquals("Ann", owners.get(0).name);
    }

    @Test
    public void compositeKeysPairForeignColumnsWithKeysInOrder() {
        // The SQL declares no keys for Kennel; the @PrimaryKey fields only drive column names and
        // conditions.
        db.execSQL("CREATE TABLE Kennel (city TEXT, number INTEGER)");
        db.execSQL("CREATE TABLE Puppy (id INTEGER, kennel_city TEXT, kennel_number INTEGER)");
        db.execSQL("INSERT INTO Kennel VALUES ('Oslo', 1), ('Oslo', 2)");
        // Puppy 1 points at Oslo 2 and Puppy 2 at Oslo 1, so pairing the columns with the wrong
        // keys would select the wrong puppy.
        db.execSQL("INSERT INTO Puppy VALUES (1, 'Oslo', 2), (2, 'Oslo', 1)");
        // Registered on this test's database, with Puppy again ahead of the model it points at.
        Table.register(db, Puppy.class);
        Table.register(db, Kennel.class);
        Kennel kennel = new Kennel();
        kennel.city = "Oslo";
        kennel.number = 2;

        Query<Puppy> query = new Query<>(Puppy.class).whereEqual("kennel", kennel);
        // Each foreign column is compared with the key value at the same index.
        assertEquals("SELECT Puppy.id, Puppy.kennel_city, Puppy.kennel_number FROM Puppy"
                + " WHERE kennel_city = Oslo AND kennel_number = 2", query.toString());
        List<Puppy> puppies = query.findList();
        assertEquals(1, puppies.size());
        assertEquals("Oslo", puppies.get(0).kennel.city);
        assertEquals(2, puppies.get(0).kennel.number);
        // Kennel.number = 1 matches only Puppy 2, through the two-part join condition.
        assertEquals(2, new Query<>(Puppy.class).join(new Query<>(Kennel.class).whereEqual("Kennel.number", 1))
                .findList().get(0).id);
    }

    @Test
    public void fetchLoadsTheFirstRowIntoAnObject() {
        Dog dog = new Dog();
        // fetch fills the given object from the first row and returns true; with no row it returns
        // false.
        assertTrue(new Query<>(Dog.class).whereEqual("id", 3).fetch(dog));
        assertEquals("Rexy", dog.name);
        // Rexy's owner is a key-only reference holding 2.
        assertEquals(2, dog.owner.id);
        assertFalse(new Query<>(Dog.class).whereEqual("id", 9).fetch(new Dog()));
    }

    @Test
    public void findInBackgroundHandsTheRowsToTheMainThread() throws InterruptedException {
        final List<List<Dog>> found = new LinkedList<>();
        // Dogs older than 4 are Fido (5) and Max (7).
        new Query<>(Dog.class).whereGrater("age", 4).findInBackground(new SmartQuery.CallbackFind<Dog>() {
            @Override
            public void onFind(List<Dog> list) {
                // SmartQuery posts the callback to the main looper, so it must run there.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                found.add(list);
            }
        });
        // The main looper is idled every 10 ms, for up to 500 tries, until the worker has posted
        // the result and the callback has run.
        for (int i = 0; i < 500 && found.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(2L, 4L), ids(found.get(0)));
    }
}
