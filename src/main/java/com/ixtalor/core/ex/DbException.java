package com.ixtalor.core.ex;

/**
 * Thrown by the database layer when a statement or a mapping fails.
 */
public class DbException extends BaseException {

    private static final long serialVersionUID = 1L;

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DbException(Throwable throwable) {
        super(throwable);
    }
}
