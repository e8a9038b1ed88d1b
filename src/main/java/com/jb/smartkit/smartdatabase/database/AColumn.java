/*
 * Turns one model field into column names and SQL comparison text. A field of a model type yields
 * one "field_key" name per primary key of the class it points at, walked in that class's declared
 * field order. The two compare methods join one comparison per foreign column with AND in that
 * same order, so callers must bind or format the referenced model's key values in key order. A
 * field that is not a model keeps an empty list, and the compare methods then return an empty
 * string.
 */
package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * One column of a {@link Table}, read from one field of its model. A field whose type is a
 * {@link SmartModel} is a foreign key, held in one column for each primary key of the model it
 * points at, named "field_key" (field owner, pointing at a model keyed by id: column owner_id).
 */
public class AColumn {
    final Field field;
    private List<String> foreignColumns = new LinkedList<>();

    AColumn(Field field) {
        this.field = field;
        if (SmartModel.class.isAssignableFrom(field.getType())) {
            // The referenced model's keys are read from its class, so its table may be registered
            // later.
            for (Field key : Table.getPrimaryKeyFields(field.getType()))
                foreignColumns.add(field.getName() + "_" + key.getName());
        }
    }

    public String getName() {
        return field.getName();
    }

    public List<String> getForeignColumns() {
        return foreignColumns;
    }

    public String getForeignColumnsForWhere(Query.WHERE_TYPE type) {
        return getForeignColumnsCompared(type, "?");
    }

    /**
     * The same as {@link #getForeignColumnsForWhere(Query.WHERE_TYPE)}, with '%s' in place of
     * each "?", to be filled in with String.format.
     */
    public String getForeignColumnsForHaving(Query.WHERE_TYPE type) {
        return getForeignColumnsCompared(type, "'%s'");
    }

    private String getForeignColumnsCompared(Query.WHERE_TYPE type, String value) {
        List<String> conditions = new LinkedList<>();
        // For IN the placeholder is wrapped in parentheses, e.g. owner_id IN (?); any other type
        // gives column, connector and bare placeholder. For a two-key reference such as kennel
        // this gives two such comparisons joined by AND.
        for (String column : foreignColumns)
            conditions.add(column + " " + type.getConn() + " " + (type == Query.WHERE_TYPE.IN ? "(" + value + ")" : value));
        return TextUtils.join(" AND ", conditions);
    }
}
