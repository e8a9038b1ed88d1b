package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A generator of SQL queries used to get some data from the database.
 * First create an instance of the {@link Query} class, and then add properties to it's building
 * (for example, {@link #whereEqual(String, Object)}) and than execute the query by calling one
 * of the methods who calls the database (for example, {@link #findList()} .
 *
 * @param <T> the model type the query returns
 * @see SmartModel
 */
public class Query<T extends SmartModel> {
    protected enum WHERE_TYPE {
        EQUAL("="),
        NOT_EQUAL("!="),
        GRATER(">"),
        LESS("<"),
        GRATER_OR_EQUAL(">="),
        LESS_OR_EQUAL("<="),
        LIKE("LIKE"),
        IN("IN");

        private String conn;

        WHERE_TYPE(String conn) {
            this.conn = conn;
        }

        public String getConn() {
            return conn;
        }
    }

    private Table table;
    private String[] selectOnly;
    private boolean distinct;
    private List<String> where = new LinkedList<>();
    private List<String> args = new LinkedList<>();
    private List<String> groupby = new LinkedList<>();
    private List<String> orderby = new LinkedList<>();
    private List<String> having = new LinkedList<>();
    private Limit limit;
    private boolean withSharedDependencies;
    private Map<AColumn, Object> dependenciesMap = new HashMap<>();
    private List<String> sharedDependencies = new LinkedList<>();
    private List<Query<?>> joins = new LinkedList<>();
    private boolean rawQuery;

    public Query(Class<T> table) {
        this(table, false, false);
    }

    public Query(Class<T> table, boolean withSharedDependencies) {
        this(table, false, withSharedDependencies);
    }

    public Query(Class<T> table, boolean distinct, boolean withSharedDependencies) {
        // Table metadata is looked up in the shared cache by model class.
        this.table = Table.DATABASE_TABLES_CACHE.get(table);
        this.withSharedDependencies = withSharedDependencies;
        this.distinct = distinct;
    }

    public Query<T> join(Query<?> query) {
        joins.add(query);
        return this;
    }

    public Query<T> selectOnly(String... column) {
        // The given array replaces the default select columns.
        selectOnly = column;
        return this;
    }

    public Query<T> whereEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.EQUAL);
    }

    public Query<T> whereNotEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.NOT_EQUAL);
    }

    public Query<T> whereGrater(String column, Object value) {
        return where(column, value, WHERE_TYPE.GRATER);
    }

    public Query<T> whereLess(String column, Object value) {
        return where(column, value, WHERE_TYPE.LESS);
    }

    public Query<T> whereGraterOrEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.GRATER_OR_EQUAL);
    }

    public Query<T> whereLessOrEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.LESS_OR_EQUAL);
    }

    public Query<T> whereStartsLike(String column, Object value) {
        // Boolean and model values get no wildcard. For example, "Re" becomes "Re%".
        return where(column, (value != null && (value.getClass() != Boolean.class) && !(value instanceof SmartModel)) ? value + "%" : value, WHERE_TYPE.LIKE);
    }

    public Query<T> whereEndsLike(String column, Object value) {
        return where(column, (value != null && (value.getClass() != Boolean.class) && !(value instanceof SmartModel)) ? "%" + value : value, WHERE_TYPE.LIKE);
    }

    public Query<T> whereLike(String column, Object value) {
        return where(column, (value != null && (value.getClass() != Boolean.class) && !(value instanceof SmartModel)) ? "%" + value + "%" : value, WHERE_TYPE.LIKE);
    }

    public Query<T> whereIn(String column, Object value) {
        return where(column, value, WHERE_TYPE.IN);
    }

    /**
     * Adds a WHERE condition comparing the column with the value using the given type.
     * Example for the query: SELECT * FROM dogs WHERE age > 2
     * where column is "age", type is WHERE_TYPE.GRATER and value is 2.
     * A null value adds nothing; a {@link SmartModel} value is compared by its primary keys.
     */
    private Query<T> where(String column, Object value, WHERE_TYPE type) {
        if (value == null)
            return this;

        if (value instanceof SmartModel) {
            AColumn foreignColumn = table.foreignKeysMap.get(column);
            // A model value on a column that is not a foreign key adds no condition at all.
            if (foreignColumn == null)
                return this;
            Table refTable = Table.DATABASE_TABLES_CACHE.get(foreignColumn.field.getType());
            where.add(foreignColumn.getForeignColumnsForWhere(type));
            // The condition and its primary-key values are added in the same step, so args stay
            // aligned with the "?" placeholders of where.
            args.addAll(refTable.getPrimaryValuesForWhere(value));

            // An equal condition pins the column to one model, so this marks it for
            // loadDataFromCursor to hand every row the same reference object when the query was
            // made withSharedDependencies.
            if (type == WHERE_TYPE.EQUAL)
                sharedDependencies.add(column);
        } else {
            // IN gets one placeholder for each comma-separated value, each bound as its own
            // argument. In toString they are written inline, e.g. "1,2" renders as "id IN (1,2)".
            String[] values = type == WHERE_TYPE.IN ? ("" + value).split(",") : new String[]{"" + value};
            String val = type == WHERE_TYPE.IN ? " (" + TextUtils.join(",", Collections.nCopies(values.length, "?")) + ")" : " ?";
            where.add(String.format("%s " + type.getConn() + val, column));

            // booleans are stored as 1 / 0
            if (value.getClass() == Boolean.class || value.getClass() == boolean.class)
                args.add(((boolean) value) ? "1" : "0");
            else
                args.addAll(Arrays.asList(values));
        }

        return this;
    }

    /**
     * Sets a new limit to the query (How many rows to receive and where to start the list).
     * For example, at the query: SELECT * FROM dogs LIMIT 5, 10
     * where offset is the first number that is going to be taken (5) and count is how many to take (10)
     * After the query gets added a limit, this method return s the query with the new limit
     */
    public Query<T> limit(Limit limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Adds a HAVING condition comparing the column with the value using the given type.
     */
    private Query<T> having(String column, Object value, WHERE_TYPE type) {
        if (value == null)
            return this;

        if (value instanceof SmartModel) {
            AColumn foreignColumn = table.foreignKeysMap.get(column);
            if (foreignColumn == null)
                return this;
            Table refTable = Table.DATABASE_TABLES_CACHE.get(foreignColumn.field.getType());
            having.add(String.format(foreignColumn.getForeignColumnsForHaving(type), refTable.getPrimaryValuesForWhere(value)));
        } else {
            // The value is inlined inside single quotes. For example, ("cnt", 3, GRATER) gives
            // "cnt > '3'".
            having.add(String.format("%s " + type.getConn() + " '%s'", column, "" + value));
        }

        return this;
    }

    /**
     * Sets groupBy value for the query.
     * This method receives a list of field names to group the data by.
     * Example for usage: SELECT * FROM element GROUP BY color, name
     */
    public Query<T> groupBy(String... columns) {
        // This replaces any previous GROUP BY columns instead of adding to them.
        groupby = getColumnsGroupOrder(columns);
        return this;
    }

    /**
     * Sets orderBy value for the query.
     * This method receives a list of field names to order the data by.
     * Example for usage: SELECT * FROM element ORDER BY color, name
     */
    public Query<T> orderBy(String... columns) {
        // This replaces any previous ORDER BY columns instead of adding to them.
        orderby = getColumnsGroupOrder(columns);
        return this;
    }

    private List<String> getColumnsGroupOrder(String... columns) {
        List<String> cols = new LinkedList<>();
        for (String column : columns) {
            // A foreign key name expands to its underlying columns. A name that is not in
            // foreignKeysMap is kept as written.
            AColumn c = table.foreignKeysMap.get(column);
            if (c != null)
                cols.addAll(c.getForeignColumns());
            else
                cols.add(column);
        }
        return cols;
    }

    private String getWhere() {
        // Returns null when there are no conditions. buildQuery checks the list size before
        // calling.
        if (where.size() == 0)
            return null;
        return TextUtils.join(" AND ", where);
    }

    private String[] getArgs() {
        if (args.size() == 0)
            return null;
        return args.toArray(new String[0]);
    }

    private String getHaving() {
        if (having.size() == 0)
            return null;
        return TextUtils.join(" AND ", having);
    }

    private String getGroupBy() {
        if (groupby.size() == 0)
            return null;
        return TextUtils.join(", ", groupby);
    }

    private String getOrderBy() {
        if (orderby.size() == 0)
            return null;
        return TextUtils.join(", ", orderby);
    }

    private String getLimit() {
        if (limit == null)
            return null;
        return limit.getOffset() == -1 ? String.format("%d", limit.getLimit()) :
                String.format("%d,%d", limit.getLimit(), limit.getOffset());
    }

    private  String getLimitForSQL() {
        if (limit == null)
            return null;
        // An offset of -1 means no offset. Otherwise the order is "offset,count", so offset 5 and
        // count 10 give "LIMIT 5,10".
        return limit.getOffset() == -1 ? String.format("%d", limit.getLimit()) :
                String.format("%d,%d", limit.getOffset(), limit.getLimit());
    }

    /**
     * This method calls the database, run's the query and returns a {@link SmartCursor}, so
     * you can manualy loop over all the data you get.
     * NOTE: after you are done with the cursor, you should call to {@link SmartCursor#close()} so
     * the database resource won't be leaked by accident.
     */
    public SmartCursor findCursor() {
        List<String> bindArgs = new LinkedList<>();
        String sql = buildQuery(bindArgs);
        // A null argument array is passed when there is nothing to bind.
        return new SmartCursor(table.databaseInstance.rawQuery(sql,
                bindArgs.isEmpty() ? null : bindArgs.toArray(new String[0])), table);
    }

    /**
     * This method calls the database, run's the query and returns a {@link List} of all the
     * data on the table inside {@link T}
     */
    public List<T> findList() {
        List<T> toReturn = new LinkedList<>();
        SmartCursor smartCursor = findCursor();
        T obj;
        if (smartCursor.moveToFirst()) {
            while (!smartCursor.isAfterLast()) {
                obj = loadDataFromCursor(null, smartCursor);
                // Rows from findList are marked non-empty. fetch() leaves that flag unchanged.
                obj.setEmpty(false);
                smartCursor.moveToNext();
                toReturn.add(obj);
            }
        }
        smartCursor.close();
        return toReturn;
    }

    /**
     * Runs {@link #findList()} as a background job through {@link SmartQuery} and hands the
     * result to the given callback.
     * @param callbackFind callback receiving the result
     */
    public void findInBackground(final SmartQuery.CallbackFind<T> callbackFind) {
        SmartQuery.findInBackground(new SmartQuery.FindInBackgroundJob<T>() {
            @Override
            public List<T> backgroundJob () {
                // findList runs inside the SmartQuery background job, and its list is passed to
                // callbackFind.
                return findList();
            }
        }, callbackFind);
    }

    @Override
    public String toString() {
        return buildQuery(null);
    }

    /**
     * Builds the SELECT statement. When bindArgs is not null, the WHERE values stay as "?"
     * placeholders and are appended to bindArgs in order; otherwise they are written inline.
     */
    private String buildQuery(List<String> bindArgs) {
        String mDistinct = distinct ? "DISTINCT " : "";
        String mColumns = TextUtils.join(", ", selectOnly != null ? selectOnly : table.columnsForSelect);
        String mTable = table.tableName;
        String mWhere = "";
        if (where.size() > 0) {
            if (bindArgs != null) {
                mWhere = " WHERE " + getWhere();
                // Main WHERE args go in first and join args after them. This matches the order in
                // which the placeholders appear in the final SQL.
                bindArgs.addAll(args);
            } else {
                // Without bind arguments each "?" becomes "%s" and the args are written inline in
                // order. For example, "age > ?" with args ["2"] renders as "age > 2". String
                // values get no quotes.
                mWhere = String.format(" WHERE " + getWhere().replace("?", "%s"), getArgs());
            }
        }
        String mGroupBy = groupby.size() > 0 ? " GROUP BY " + getGroupBy() : "";
        String mHaving = having.size() > 0 ? " HAVING " + getHaving() : "";
        String mOrderBy = orderby.size() > 0 ? " ORDER BY " + getOrderBy() : "";
        String mLimit = limit != null ? " LIMIT " + getLimitForSQL() : "";

        StringBuilder mJoin = new StringBuilder();
        if (joins.size() > 0) {
            List<String> whereJ = new LinkedList<>();
            List<String> groupJ = new LinkedList<>();
            List<String> havingJ = new LinkedList<>();
            List<String> orderJ = new LinkedList<>();

            // Only WHERE, GROUP BY, HAVING and ORDER BY are taken from a joined query. Its limit,
            // distinct flag and selected columns are ignored.
            for (Query join : joins) {
                if (join.where.size() > 0) {
                    if (bindArgs != null) {
                        whereJ.add("(" + join.getWhere() + ")");
                        // Join args are appended in join order, after the main args, so
                        // placeholders and values stay aligned.
                        bindArgs.addAll(join.args);
                    } else {
                        whereJ.add(String.format("(" + join.getWhere().replace("?", "%s") + ")", join.getArgs()));
                    }
                }
                if (join.groupby.size() > 0)
                    groupJ.add(join.getGroupBy());
                if (join.having.size() > 0)
                    havingJ.add("(" + join.getHaving() + ")");
                if (join.orderby.size() > 0)
                    orderJ.add(join.getOrderBy());
                // Join conditions are placed right after the FROM table name, in the order the
                // joins were added.
                mJoin.append(table.getJoinCondition(join.table));
            }

            if (whereJ.size() > 0) {
                // mWhere is empty when this query has no WHERE of its own, so the join conditions
                // then start the clause.
                if (!TextUtils.isEmpty(mWhere))
                    mWhere = mWhere + " AND " + TextUtils.join(" AND ", whereJ);
                else
                    mWhere = " WHERE " + TextUtils.join(" AND ", whereJ);
            }
            if (groupJ.size() > 0) {
                if (!TextUtils.isEmpty(mGroupBy))
                    mGroupBy = mGroupBy + ", " + TextUtils.join(", ", groupJ);
                else
                    mGroupBy = " GROUP BY " + TextUtils.join(", ", groupJ);
            }
            if (havingJ.size() > 0) {
                if (!TextUtils.isEmpty(mHaving))
                    mHaving = mHaving + " AND " + TextUtils.join(" AND ", havingJ);
                else
                    mHaving = " HAVING " + TextUtils.join(" AND ", havingJ);
            }
            if (orderJ.size() > 0) {
                if (!TextUtils.isEmpty(mOrderBy))
                    mOrderBy = mOrderBy + ", " + TextUtils.join(", ", orderJ);
                else
                    mOrderBy = " ORDER BY " + TextUtils.join(", ", orderJ);
            }
        }

        // Clauses follow SQL order: joins, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT. Each part is
        // empty or starts with its own space.
        return String.format("SELECT %s%s FROM %s%s%s%s%s%s%s", mDistinct, mColumns, mTable, mJoin, mWhere, mGroupBy, mHaving, mOrderBy, mLimit);
    }

    boolean fetch(T obj) {
        SmartCursor smartCursor = findCursor();
        if (smartCursor.moveToFirst()) {
            loadDataFromCursor(obj, smartCursor);
            // Only the first row is loaded into obj, and setEmpty is not touched here, unlike in
            // findList.
            smartCursor.close();
            return true;
        }
        smartCursor.close();
        return false;
    }

    /**
     * Loads the data that's in the {@link SmartCursor} on the object.
     * @param obj An object to load data into, if not null.
     * @param smartCursor The cursor that's currently located on the movement
     * @return {@link T} with the casted SmartCursor data
     */
    private T loadDataFromCursor(T obj, SmartCursor smartCursor) {
        boolean fetch = obj != null;
        if (!fetch) {
            // A new instance of the table's model class is created when there is no object to
            // fill.
            obj = (T) LibUtils.createInstanceOf(table.modelClass);
        }

        try {
            if (!fetch) {
                // Primary keys are only read into a newly created instance. When fetching into an
                // existing object, its key fields are left as they are.
                for (AColumn c : table.primaryKeys) {
                    c.field.setAccessible(true);
                    c.field.set(obj, smartCursor.getObject(c.getName(), c.field.getType()));
                }
            }

            for (AColumn c : table.columns) {
                c.field.setAccessible(true);
                c.field.set(obj, smartCursor.getObject(c.getName(), c.field.getType()));
            }

            for (AColumn c : table.foreignKeys) {
                c.field.setAccessible(true);
                // With withSharedDependencies, foreign columns that were filtered as equal to a
                // model share one reference object across all rows. It is cached in
                // dependenciesMap on this Query, so later finds on the same Query reuse it too.
                if (withSharedDependencies && sharedDependencies.contains(c.getName())) {
                    Object dep = dependenciesMap.get(c);
                    if (dep == null) {
                        dep = smartCursor.getReferenceWithoutData(c);
                        dependenciesMap.put(c, dep);
                    }
                    c.field.set(obj, dep);
                } else
                    c.field.set(obj, smartCursor.getReferenceWithoutData(c));
            }

            obj.setInDatabase(true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Each token is prefixed with pre and a dot. For example, (", ", [a, b], "t") gives "t.a,
     * t.b", and no tokens give "".
     */
    private static String joinWithPre(CharSequence delimiter, Iterable tokens, String pre) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = tokens.iterator();
        if (it.hasNext()) {
            sb.append(pre + "." + it.next());
            while (it.hasNext()) {
                sb.append(delimiter);
                sb.append(pre + "." + it.next());
            }
        }
        return sb.toString();
    }
}
