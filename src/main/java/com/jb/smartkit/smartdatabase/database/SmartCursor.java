/*
 * Wraps a database cursor and converts column values into Java values chosen by the declared field
 * type. getReferenceWithoutData builds on getObject to fill the key fields of a referenced model,
 * finding that model's table in the map that Table.register fills. Both look columns up by name on
 * the current row, so the cursor must already be positioned on a row.
 */
package com.jb.smartkit.smartdatabase.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The rows that a {@link Query} found, read as the types of its model's fields.
 * NOTE: after you are done with the cursor, call {@link #close()}.
 */
public class SmartCursor extends CursorWrapper {
    public SmartCursor(Cursor cursor, Table table) {
        super(cursor);
    }

    /**
     * Returns the column's value as the given field type. A column that the row lacks or that is
     * NULL gives null, or the primitive type's default value. Booleans are stored as 1 / 0.
     */
    public Object getObject(String columnName, Class<?> fieldType) {
        int index = getColumnIndex(columnName);
        // A primitive default is read out of a new one-element array of that type, so int gives 0,
        // double 0.0 and boolean false; the tests read a NULL weight as double and get 0.0.
        if (index == -1 || isNull(index))
            return fieldType.isPrimitive() ? Array.get(Array.newInstance(fieldType, 1), 0) : null;
        if (fieldType == int.class || fieldType == Integer.class)
            return getInt(index);
        if (fieldType == long.class || fieldType == Long.class)
            return getLong(index);
        if (fieldType == double.class || fieldType == Double.class)
            return getDouble(index);
        if (fieldType == float.class || fieldType == Float.class)
            return getFloat(index);
        if (fieldType == boolean.class || fieldType == Boolean.class)
            return getInt(index) != 0;
        if (fieldType == byte[].class)
            return getBlob(index);
        // Every type not matched above, String included, is read with getString.
        return getString(index);
    }

    /**
     * Returns a new instance of the model that the foreign key points at, holding only its primary
     * keys, read from the row's foreign columns; null when the row holds no key.
     */
    public Object getReferenceWithoutData(AColumn foreignKeyColumn) {
        // The referenced model must be registered by the time rows are read; registration order
        // does not matter, because the lookup happens here, not at registration.
        Table referenced = Table.DATABASE_TABLES_CACHE.get(foreignKeyColumn.field.getType());
        List<String> foreignColumns = foreignKeyColumn.getForeignColumns();
        Object reference = LibUtils.createInstanceOf(referenced.modelClass);
        try {
            // Foreign column i is paired with the referenced table's primary key i. Both lists
            // come from walking the referenced class's declared fields, so kennel_city fills city
            // and kennel_number fills number.
            for (int i = 0; i < foreignColumns.size(); i++) {
                Field key = referenced.primaryKeys.get(i).field;
                int index = getColumnIndex(foreignColumns.get(i));
                // One missing or NULL key column makes the whole reference null, even when earlier
                // keys were already set; the dog with no owner_id gets a null owner.
                if (index == -1 || isNull(index))
                    return null;
                key.setAccessible(true);
                key.set(reference, getObject(foreignColumns.get(i), key.getType()));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return reference;
    }
}
