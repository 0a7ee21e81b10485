package com.ixtalor.core.db;

import android.database.sqlite.SQLiteDatabase;

import com.ixtalor.core.db.sqlite.WhereBuilder;
import com.ixtalor.core.ex.DbException;
import com.ixtalor.core.util.KeyValue;

import java.util.List;

/**
 * One SQLite database whose tables are the classes marked with Table and Column.
 */
public interface DbManager {

    /**
     * Statements run directly on this database do not create the mapped tables first.
     */
    SQLiteDatabase getDatabase();

    /**
     * Drops every table; each is created again on its next use.
     */
    void dropDb() throws DbException;

    <T> List<T> findAll(Class<T> entityType) throws DbException;

    <T> T findFirst(Class<T> entityType) throws DbException;

    /**
     * Deletes every row of the table.
     */
    void delete(Class<?> entityType) throws DbException;

    /**
     * whereBuilder supplies the clause and its single bind value. Returns the number of rows
     * deleted.
     */
    int delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException;

    /**
     * Inserts the row, or replaces the one with the same id. A generated id is written back into
     * the entity.
     */
    void saveOrUpdate(Object entity) throws DbException;

    /**
     * Each key is a column name and its value is bound in order. Returns the number of rows
     * changed.
     */
    int update(Class<?> entityType, WhereBuilder whereBuilder, KeyValue... keyValues) throws DbException;

    <T> Selector<T> selector(Class<T> entityType) throws DbException;

    /**
     * Name, version and listeners of one database file.
     */
    class DaoConfig {
        /**
         * File name under the app's database directory. It is also the key by which one open
         * database is shared.
         */
        private String dbName;
        /**
         * A new file reports version 0, so onUpgrade is never called for it.
         */
        private int dbVersion = 1;
        private DbOpenListener dbOpenListener;
        private DbUpgradeListener dbUpgradeListener;

        /**
         * Setters return this so a config can be built in one chain.
         */
        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DaoConfig setDbOpenListener(DbOpenListener dbOpenListener) {
            this.dbOpenListener = dbOpenListener;
            return this;
        }

        public DaoConfig setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
            return this;
        }

        public String getDbName() {
            return dbName;
        }

        public int getDbVersion() {
            return dbVersion;
        }

        public DbOpenListener getDbOpenListener() {
            return dbOpenListener;
        }

        public DbUpgradeListener getDbUpgradeListener() {
            return dbUpgradeListener;
        }
    }

    interface DbOpenListener {
        /**
         * Called on every open, before the version is checked, so it still sees the file's old
         * version.
         */
        void onDbOpened(DbManager db);
    }

    /**
     * Called when the file was written by an older version of the config.
     */
    interface DbUpgradeListener {
        /**
         * After onUpgrade returns, the file's version is set to newVersion, whatever the listener
         * did. A lower config version also calls it, e.g. oldVersion 3, newVersion 2.
         */
        void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }
}
