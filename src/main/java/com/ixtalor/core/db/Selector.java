package com.ixtalor.core.db;

import com.ixtalor.core.db.sqlite.WhereBuilder;
import com.ixtalor.core.ex.DbException;

import java.util.List;

/**
 * A query on one table: an optional condition and an optional order.
 */
public final class Selector<T> {

    private final DbManagerImpl db;
    private final Class<T> entityType;
    private WhereBuilder whereBuilder;
    private String orderColumn;
    private boolean desc;

    Selector(DbManagerImpl db, Class<T> entityType) {
        this.db = db;
        this.entityType = entityType;
    }

    public Selector<T> where(WhereBuilder whereBuilder) {
        this.whereBuilder = whereBuilder;
        return this;
    }

    public Selector<T> orderBy(String column, boolean desc) {
        this.orderColumn = column;
        this.desc = desc;
        return this;
    }

    public List<T> findAll() throws DbException {
        String orderBy = orderColumn == null ? null : "\"" + orderColumn + "\"" + (desc ? " DESC" : " ASC");
        return db.query(entityType, whereBuilder, orderBy, null);
    }
}
