/*
 * Maps a nullable Boolean field to an INTEGER column and back, storing true as 1 and false as 0,
 * and passing SQL NULL and null through unchanged in both directions.
 */
package com.ixtalor.core.db.converter;

import android.database.Cursor;

import com.ixtalor.core.db.sqlite.ColumnDbType;

public class BooleanColumnConverter implements ColumnConverter<Boolean> {

    @Override
    public Boolean getFieldValue(final Cursor cursor, int index) {
        // NULL is checked before reading, so an empty column gives null rather than false; any
        // stored number other than 1, such as 2, reads as false.
        return cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }

    @Override
    public Object fieldValue2DbValue(Boolean fieldValue) {
        if (fieldValue == null) return null;
        return fieldValue ? 1 : 0;
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }

}
