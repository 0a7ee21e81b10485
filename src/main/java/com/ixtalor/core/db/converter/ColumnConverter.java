package com.ixtalor.core.db.converter;

import android.database.Cursor;

import com.ixtalor.core.db.sqlite.ColumnDbType;

/**
 * Turns a field value into a column value and back.
 */
public interface ColumnConverter<T> {

    T getFieldValue(Cursor cursor, int index);

    Object fieldValue2DbValue(T fieldValue);

    ColumnDbType getColumnDbType();
}
