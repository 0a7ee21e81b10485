package com.ixtalor.core.ex;

import java.io.IOException;

/**
 * Checked base of the core layer's exceptions.
 */
public class BaseException extends IOException {

    private static final long serialVersionUID = 1L;

    public BaseException(String detailMessage) {
        super(detailMessage);
    }

    public BaseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BaseException(Throwable throwable) {
        super(throwable);
    }
}
