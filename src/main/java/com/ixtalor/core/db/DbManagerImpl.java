/*
 * Maps annotated classes onto tables of one SQLite file per database name, turning each call into
 * SQL built from reflection. getInstance opens the file once per name and keeps the instance in a
 * static map. Before any read or write, table() looks up the class's TableInfo and issues CREATE
 * TABLE IF NOT EXISTS on the first use of that table in this instance. Rows go in and out through
 * execute with bind arguments, and query fills new entities field by field from a cursor. Booleans
 * are converted by the shared BooleanColumnConverter both when written and when bound in a where
 * clause.
 */
package com.ixtalor.core.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ixtalor.core.db.annotation.Column;
import com.ixtalor.core.db.annotation.Table;
import com.ixtalor.core.db.converter.BooleanColumnConverter;
import com.ixtalor.core.db.sqlite.ColumnDbType;
import com.ixtalor.core.db.sqlite.WhereBuilder;
import com.ixtalor.core.ex.DbException;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.KeyValue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SQLite database of one DaoConfig, opened once per database name. A table is created from its
 * annotated class on first use, and again after dropDb().
 */
public final class DbManagerImpl implements DbManager {

    /**
     * Keyed by database name only; a later config with the same name gets the first instance, and
     * its version and listeners are ignored.
     */
    private static final Map<String, DbManagerImpl> INSTANCES = new HashMap<>();
    /**
     * Shared by all databases, since a class maps to the same table wherever it is stored; only
     * creation is tracked per database.
     */
    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<>();
    private static final BooleanColumnConverter BOOLEAN_CONVERTER = new BooleanColumnConverter();

    private final SQLiteDatabase database;
    /**
     * Names of tables already created in this database; dropDb clears it so the next table() call
     * creates them again.
     */
    private final Set<String> createdTables = new HashSet<>();

    private DbManagerImpl(DaoConfig config) throws DbException {
        try {
            // getDatabasePath gives the app's database file for the name, and missing parent
            // directories are made before SQLite opens it.
            File dbFile = ApplicationProvider.context().getDatabasePath(config.getDbName());
            File dir = dbFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLiteException e) {
            throw new DbException("打开数据库失败: " + config.getDbName(), e);
        }
        // The open listener runs before the version check, so it sees the file with its old
        // version still stored.
        if (config.getDbOpenListener() != null) {
            config.getDbOpenListener().onDbOpened(this);
        }
        int oldVersion = database.getVersion();
        int newVersion = config.getDbVersion();
        if (oldVersion != newVersion) {
            // SQLite reports version 0 for a newly created file, so a new file only gets its
            // version set, with no upgrade call. For example, a file at version 1 opened with a
            // config at version 2 calls onUpgrade(this, 1, 2) and then stores 2.
            if (oldVersion != 0 && config.getDbUpgradeListener() != null) {
                config.getDbUpgradeListener().onUpgrade(this, oldVersion, newVersion);
            }
            database.setVersion(newVersion);
        }
    }

    /**
     * Synchronized on the class, so two threads asking for the same name get one instance and one
     * open of the file.
     */
    public static synchronized DbManager getInstance(DaoConfig config) throws DbException {
        DbManagerImpl instance = INSTANCES.get(config.getDbName());
        if (instance == null) {
            instance = new DbManagerImpl(config);
            INSTANCES.put(config.getDbName(), instance);
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public synchronized void dropDb() throws DbException {
        // Lists the app's tables first and then drops each of them by name.
        List<String> names = new ArrayList<>();
        // SQLite's own tables and Android's locale table stay.
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata'", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
            for (String name : names) {
                database.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
            }
        } catch (SQLiteException e) {
            throw new DbException(e);
        }
        createdTables.clear();
    }

    @Override
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(entityType, null, null, null);
    }

    @Override
    public <T> T findFirst(Class<T> entityType) throws DbException {
        // The limit "1" returns at most one row; with no order given, which row comes first is up
        // to SQLite.
        List<T> list = query(entityType, null, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void delete(Class<?> entityType) throws DbException {
        TableInfo table = table(entityType);
        // With no where clause every row goes, and an empty argument array is bound.
        execute("DELETE FROM \"" + table.name + "\"", new Object[0], false);
    }

    @Override
    public int delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        TableInfo table = table(entityType);
        // The where clause carries one placeholder value, bound as the only argument; the result
        // is the number of rows deleted.
        return (int) execute("DELETE FROM \"" + table.name + "\" WHERE " + whereBuilder.getSql(),
                new Object[]{whereBuilder.getValue()}, false);
    }

    @Override
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        ColumnInfo id = table.id;
        // A generated id that is still unset is left to SQLite and read back afterwards.
        boolean newRow = id != null && id.autoGen && isUnset(id.getDbValue(entity));
        List<String> names = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        // Columns follow the order in TableInfo, and the placeholders below match their count. For
        // example, with columns id (generated, still 0) and name, the statement is INSERT OR
        // REPLACE INTO "t" ("name") VALUES (?).
        for (ColumnInfo column : table.columns) {
            if (newRow && column == id) {
                continue;
            }
            names.add("\"" + column.name + "\"");
            args.add(column.getDbValue(entity));
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        String sql = "INSERT OR REPLACE INTO \"" + table.name + "\" (" + TextUtils.join(", ", names)
                + ") VALUES (" + marks + ")";
        long rowId = execute(sql, args.toArray(), true);
        // For a new row the id SQLite gave it is written back, so a later saveOrUpdate of the same
        // object replaces that row instead of adding another.
        if (newRow) {
            id.setRowId(entity, rowId);
        }
    }

    @Override
    public int update(Class<?> entityType, WhereBuilder whereBuilder, KeyValue... keyValues) throws DbException {
        TableInfo table = table(entityType);
        StringBuilder sql = new StringBuilder("UPDATE \"").append(table.name).append("\" SET ");
        // One slot per key value plus one for the where value, which always goes last. With two
        // key values a and b the SQL reads UPDATE "t" SET "a" = ?, "b" = ? WHERE … and args holds
        // three values.
        Object[] args = new Object[keyValues.length + 1];
        for (int i = 0; i < keyValues.length; i++) {
            sql.append(i == 0 ? "" : ", ").append('"').append(keyValues[i].key).append("\" = ?");
            args[i] = toDbValue(keyValues[i].value);
        }
        sql.append(" WHERE ").append(whereBuilder.getSql());
        args[keyValues.length] = whereBuilder.getValue();
        return (int) execute(sql.toString(), args, false);
    }

    @Override
    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        // Called only so the table exists before the Selector runs its queries.
        table(entityType);
        return new Selector<>(this, entityType);
    }

    <T> List<T> query(Class<T> entityType, WhereBuilder whereBuilder, String orderBy, String limit) throws DbException {
        TableInfo table = table(entityType);
        String selection = whereBuilder == null ? null : whereBuilder.getSql();
        // The where value is converted like a column value and passed as a string, since query
        // takes only string arguments.
        String[] selectionArgs = whereBuilder == null ? null : new String[]{String.valueOf(toDbValue(whereBuilder.getValue()))};
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database.query("\"" + table.name + "\"", null, selection, selectionArgs,
                null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                T entity = entityType.cast(table.newEntity());
                // A column missing from the cursor, as in a table created before the field was
                // added, leaves that field at the constructor's value.
                for (ColumnInfo column : table.columns) {
                    int index = cursor.getColumnIndex(column.name);
                    if (index >= 0) {
                        column.setFromCursor(entity, cursor, index);
                    }
                }
                result.add(entity);
            }
        } catch (SQLiteException e) {
            throw new DbException(e);
        }
        return result;
    }

    /**
     * Runs one statement with bind arguments; returns the new row id for an insert, else the
     * number of rows changed.
     */
    private long execute(String sql, Object[] args, boolean insert) throws DbException {
        // Bind positions start at 1. The statement is closed when the method returns, and any
        // SQLite failure becomes a DbException.
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
            }
            return insert ? statement.executeInsert() : statement.executeUpdateDelete();
        } catch (SQLiteException e) {
            throw new DbException(e);
        }
    }

    /**
     * The mapping of the class, with its table created in this database if it is not yet.
     */
    private synchronized TableInfo table(Class<?> entityType) throws DbException {
        // Synchronized on the instance, so one database never issues CREATE TABLE twice for the
        // same name at once.
        TableInfo table = TABLES.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            TABLES.put(entityType, table);
        }
        if (!createdTables.contains(table.name)) {
            // Each column gets its ColumnDbType name as its SQL type. The id column becomes the
            // primary key, with AUTOINCREMENT when it is generated.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name).append("\" (");
            for (int i = 0; i < table.columns.size(); i++) {
                ColumnInfo column = table.columns.get(i);
                sql.append(i == 0 ? "" : ", ").append('"').append(column.name).append("\" ").append(column.dbType.name());
                if (column == table.id) {
                    sql.append(column.autoGen ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
            }
            sql.append(')');
            try {
                database.execSQL(sql.toString());
            } catch (SQLiteException e) {
                throw new DbException(e);
            }
            // Recorded only after the statement succeeds, so a failed create is tried again on the
            // next call.
            createdTables.add(table.name);
        }
        return table;
    }

    /**
     * Only Boolean values are converted; everything else is passed to SQLite as it is.
     */
    private static Object toDbValue(Object value) {
        return value instanceof Boolean ? BOOLEAN_CONVERTER.fieldValue2DbValue((Boolean) value) : value;
    }

    /**
     * Null or any numeric zero counts as unset, so a primitive int or long id at its default of 0
     * gets a generated id.
     */
    private static boolean isUnset(Object idValue) {
        return idValue == null || (idValue instanceof Number && ((Number) idValue).longValue() == 0);
    }

    /**
     * Built once per class from reflection. The columns come only from the class's own declared
     * fields, in the order reflection returns them.
     */
    private static final class TableInfo {
        final String name;
        final List<ColumnInfo> columns = new ArrayList<>();
        final Constructor<?> constructor;
        ColumnInfo id;

        TableInfo(Class<?> entityType) throws DbException {
            Table table = entityType.getAnnotation(Table.class);
            if (table == null) {
                throw new DbException(entityType.getName() + " 缺少 @Table");
            }
            name = table.name();
            for (Field field : entityType.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    ColumnInfo info = new ColumnInfo(field, column);
                    columns.add(info);
                    // If several fields are marked as id, the last one found wins.
                    if (column.isId()) {
                        id = info;
                    }
                }
            }
            try {
                // A no-argument constructor is required and made accessible, so private
                // constructors work; newEntity uses it for every row read.
                constructor = entityType.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new DbException(entityType.getName() + " 缺少无参构造方法", e);
            }
        }

        Object newEntity() throws DbException {
            try {
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new DbException(e);
            }
        }
    }

    private static final class ColumnInfo {
        final Field field;
        final String name;
        final boolean autoGen;
        final ColumnDbType dbType;

        /**
         * Only boolean, int, long and String fields are accepted; boxed types and any other type
         * fail when the table is first mapped.
         */
        ColumnInfo(Field field, Column column) throws DbException {
            this.field = field;
            this.name = column.name();
            this.autoGen = column.autoGen();
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type == boolean.class) {
                dbType = BOOLEAN_CONVERTER.getColumnDbType();
            } else if (type == int.class || type == long.class) {
                dbType = ColumnDbType.INTEGER;
            } else if (type == String.class) {
                dbType = ColumnDbType.TEXT;
            } else {
                throw new DbException("不支持的字段类型: " + field);
            }
        }

        Object getDbValue(Object entity) throws DbException {
            try {
                return toDbValue(field.get(entity));
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        /**
         * The row id is set only on long or int fields, narrowed with a cast for int; id fields of
         * other types are left as they were.
         */
        void setRowId(Object entity, long rowId) throws DbException {
            Class<?> type = field.getType();
            try {
                if (type == long.class) {
                    field.set(entity, rowId);
                } else if (type == int.class) {
                    field.set(entity, (int) rowId);
                }
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void setFromCursor(Object entity, Cursor cursor, int index) throws DbException {
            Class<?> type = field.getType();
            // A NULL column leaves a primitive field at its default value.
            if (cursor.isNull(index) && type.isPrimitive()) {
                return;
            }
            Object value;
            if (type == boolean.class) {
                // Boolean fields are read back through the same converter that wrote them.
                value = BOOLEAN_CONVERTER.getFieldValue(cursor, index);
            } else if (cursor.isNull(index)) {
                value = null;
            } else if (type == int.class) {
                value = cursor.getInt(index);
            } else if (type == long.class) {
                value = cursor.getLong(index);
            } else {
                value = cursor.getString(index);
            }
            try {
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }
    }
}
