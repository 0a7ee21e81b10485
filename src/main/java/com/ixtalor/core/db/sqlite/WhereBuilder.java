package com.ixtalor.core.db.sqlite;

/**
 * One condition "column op ?"; the value travels as a bind argument.
 */
public final class WhereBuilder {

    private final String column;
    private final String op;
    private final Object value;

    private WhereBuilder(String column, String op, Object value) {
        this.column = column;
        this.op = op;
        this.value = value;
    }

    public static WhereBuilder b(String column, String op, Object value) {
        return new WhereBuilder(column, op, value);
    }

    public String getSql() {
        return "\"" + column + "\" " + op + " ?";
    }

    public Object getValue() {
        return value;
    }
}
