/*
 * Reads a model class once by reflection into lists of key, plain and foreign-key columns, and
 * keeps the result in a static map keyed by class, which other classes look up. The constructor
 * also fixes the qualified select list. In it, fields appear in declaration order and each foreign
 * key is expanded into its columns. getPrimaryValuesForWhere turns a model into key values.
 * getJoinCondition turns a pair of registered tables into INNER JOIN text.
 */
package com.jb.smartkit.smartdatabase.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The metadata of one model's table, read from the model's declared fields (static and transient
 * ones aside). The table is named as the model class's simple name and each column as its field;
 * fields marked with {@link PrimaryKey} are the primary keys, and a field whose type is a
 * {@link SmartModel} is a foreign key (see {@link AColumn}). The library creates no schema: callers
 * create their tables with their own SQL, following these rules.
 */
public class Table {
    /**
     * Registering the same class again replaces its earlier Table, together with the database it
     * holds.
     */
    static final Map<Class<?>, Table> DATABASE_TABLES_CACHE = new HashMap<>();

    final String tableName;
    final Class<? extends SmartModel> modelClass;
    final SQLiteDatabase databaseInstance;
    final List<AColumn> primaryKeys = new LinkedList<>();
    final List<AColumn> columns = new LinkedList<>();
    final List<AColumn> foreignKeys = new LinkedList<>();
    /**
     * Foreign keys keyed by field name, e.g. "owner" for Dog, which is the name the tests pass
     * when filtering on a related model.
     */
    final Map<String, AColumn> foreignKeysMap = new HashMap<>();
    final String[] columnsForSelect;

    /**
     * Registers a model class with an open database, so that a {@link Query} can be made on it.
     * The order in which models are registered does not matter.
     */
    public static void register(SQLiteDatabase database, Class<? extends SmartModel> modelClass) {
        DATABASE_TABLES_CACHE.put(modelClass, new Table(database, modelClass));
    }

    private Table(SQLiteDatabase database, Class<? extends SmartModel> modelClass) {
        this.tableName = modelClass.getSimpleName();
        this.modelClass = modelClass;
        this.databaseInstance = database;
        List<String> select = new LinkedList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
                continue;
            AColumn column = new AColumn(field);
            // The key annotation is checked first, so an annotated field of a model type lands
            // only in primaryKeys and selects its own name rather than foreign columns.
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                primaryKeys.add(column);
                select.add(column.getName());
            } else if (SmartModel.class.isAssignableFrom(field.getType())) {
                foreignKeys.add(column);
                foreignKeysMap.put(column.getName(), column);
                // A foreign key selects its expanded columns, not its field name: Dog selects
                // owner_id and never owner.
                select.addAll(column.getForeignColumns());
            } else {
                columns.add(column);
                select.add(column.getName());
            }
        }
        // Each column is written table.column, so that a joined query stays unambiguous.
        columnsForSelect = new String[select.size()];
        // For Dog this yields Dog.id, Dog.name, Dog.age, Dog.vaccinated, Dog.weight, Dog.owner_id,
        // the list the toString test expects.
        for (int i = 0; i < columnsForSelect.length; i++)
            columnsForSelect[i] = tableName + "." + select.get(i);
    }

    /**
     * Works from the class alone, with no registered Table, which is what lets AColumn name
     * foreign columns before the referenced model is registered. Unlike the constructor it does
     * not skip static or transient fields.
     */
    static List<Field> getPrimaryKeyFields(Class<?> modelClass) {
        List<Field> keys = new LinkedList<>();
        for (Field field : modelClass.getDeclaredFields())
            if (field.isAnnotationPresent(PrimaryKey.class))
                keys.add(field);
        return keys;
    }

    /**
     * The model's primary-key values as strings, in key order.
     */
    List<String> getPrimaryValuesForWhere(Object model) {
        List<String> values = new LinkedList<>();
        try {
            for (AColumn c : primaryKeys) {
                c.field.setAccessible(true);
                // Values are made into text by string concatenation, so 2 gives "2" and a null key
                // gives "null". On an access failure the stack trace is printed and the values
                // gathered so far are returned.
                values.add("" + c.field.get(model));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Joins the other table by the foreign key that one of the two tables holds to the other,
     * e.g. " INNER JOIN Owner ON Dog.owner_id = Owner.id".
     */
    String getJoinCondition(Table other) {
        // This table is tried as the holder first, then the other. In the tests, Dog joining Owner
        // and Owner joining Dog both get the condition Dog.owner_id = Owner.id.
        String on = getForeignKeyCondition(this, other);
        if (on == null)
            on = getForeignKeyCondition(other, this);
        return " INNER JOIN " + other.tableName + " ON " + on;
    }

    private static String getForeignKeyCondition(Table holder, Table referenced) {
        for (AColumn c : holder.foreignKeys) {
            // Only the first foreign key whose type is exactly the other model class is used; a
            // field typed as a subclass does not match.
            if (c.field.getType() != referenced.modelClass)
                continue;
            List<String> on = new LinkedList<>();
            // Foreign column i is matched with key i: Puppy with Kennel gives Puppy.kennel_city =
            // Kennel.city AND Puppy.kennel_number = Kennel.number.
            for (int i = 0; i < referenced.primaryKeys.size(); i++)
                on.add(holder.tableName + "." + c.getForeignColumns().get(i) + " = "
                        + referenced.tableName + "." + referenced.primaryKeys.get(i).getName());
            return TextUtils.join(" AND ", on);
        }
        return null;
    }
}
