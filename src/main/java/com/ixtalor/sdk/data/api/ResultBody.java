/*
 * An immutable envelope for one server answer. Each model's format method reads code, msg and time
 * itself and passes its parsed data to create. The format method here keeps data as raw text
 * instead. The opt* reads mean that a missing code or time becomes 0 and a missing msg becomes an
 * empty string.
 */
package com.ixtalor.sdk.data.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer of the server: its code (1 is success), message, time and parsed data.
 */
public final class ResultBody<T> {
    private final T data;
    private final int code;
    private final String msg;
    private final long time;

    private ResultBody(T data, int code, String msg, long time) {
        this.data = data;
        this.code = code;
        this.msg = msg;
        this.time = time;
    }

    /**
     * Without a time the answer carries 0.
     */
    public static <T> ResultBody<T> create(T data, int code, String msg) {
        return new ResultBody<>(data, code, msg, 0);
    }

    public static <T> ResultBody<T> create(T data, int code, String msg, long time) {
        return new ResultBody<>(data, code, msg, time);
    }

    /**
     * Data is null, as the model parsers return when no data object came back.
     */
    public static <T> ResultBody<T> create(int code, String msg) {
        return new ResultBody<>(null, code, msg, 0);
    }

    public static <T> ResultBody<T> create(int code, String msg, long time) {
        return new ResultBody<>(null, code, msg, time);
    }

    /**
     * Reads the envelope only; data is the text of "data", or null when there is none.
     */
    public static ResultBody<String> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        // A missing or non-numeric code reads as 0, which is never the success value 1.
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        // An object or array gives its JSON text, for example {"a":1}. The isNull check turns a
        // JSON null into a Java null instead of text.
        String data = content.has("data") && !content.isNull("data") ? content.optString("data") : null;
        return create(data, code, msg, time);
    }

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "ResultBody{code=" + code + ", msg='" + msg + "', time=" + time + ", data=" + data + '}';
    }
}
