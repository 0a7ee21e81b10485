package com.ixtalor.core.callback;

/**
 * The callback types of the request, task and widget layers. Only the nested types are used.
 */
public interface Callback {

    /**
     * The result of a request or task. onSuccess and onError run on the main thread; callers that
     * only need the result override onSuccess alone.
     */
    interface CommonCallback<ResultType> extends Callback {
        void onSuccess(ResultType result);

        /**
         * isOnCallback is true when the failure was thrown by onSuccess itself.
         */
        default void onError(Throwable ex, boolean isOnCallback) {}

        /**
         * Does nothing unless overridden.
         */
        default void onCancelled(CancelledException cex) {}

        default void onFinished() {}
    }

    /**
     * Turns the raw answer into the result off the main thread before onSuccess; an exception from
     * prepare reaches onError.
     */
    interface PrepareCallback<PrepareType, ResultType> extends CommonCallback<ResultType> {
        ResultType prepare(PrepareType rawData) throws Throwable;
    }

    /**
     * Hands one value on; nothing is returned.
     */
    interface Callable<ResultType> {
        void call(ResultType result);
    }

    /**
     * Unchecked, so it can pass through callers that declare no exceptions.
     */
    class CancelledException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public CancelledException(String detailMessage) {
            super(detailMessage);
        }
    }
}
