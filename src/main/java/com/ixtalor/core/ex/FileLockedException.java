/*
 * Exception type that carries only a detail message, handed unchanged to BaseException.
 */
package com.ixtalor.core.ex;

public class FileLockedException extends BaseException {

    private static final long serialVersionUID = 1L;

    public FileLockedException(String detailMessage) {
        super(detailMessage);
    }

}
