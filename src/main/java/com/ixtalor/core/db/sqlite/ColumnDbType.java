package com.ixtalor.core.db.sqlite;

/**
 * SQLite storage types of a column; the name is the type written in CREATE TABLE.
 */
public enum ColumnDbType {
    INTEGER, TEXT
}
