package com.mivaria.operate.support;

/**
 * Outcome of an operation: a code, whether it succeeded, a message and the data it produced.
 */
public class AlResult<T> {

    /**
     * Shared raw instances with no data. AlResult(OK, data) keeps their code, flag and message and
     * adds a payload.
     */
    @SuppressWarnings("rawtypes")
    public static final AlResult OK = new AlResult<>(0, true, "success");
    @SuppressWarnings("rawtypes")
    public static final AlResult BAD = new AlResult<>(1, false, "failed");

    public final int code;
    public final boolean success;
    public final String message;
    public final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * The message is read from the string resource msgRes.
     */
    public AlResult(int code, boolean success, int msgRes) {
        // The message is resolved once, here, not each time message() is read.
        this(code, success, Res.getString(msgRes), null);
    }

    /**
     * Copies code, success and message from src and carries data.
     */
    public AlResult(AlResult<?> src, T data) {
        this(src.code, src.success, src.message, data);
    }

    /**
     * Copies code, success and message from src, without data.
     */
    public AlResult(AlResult<?> src) {
        this(src.code, src.success, src.message, null);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    /**
     * True for the network layer's own failure codes, 181 to 187 (see Response.ErrorMessages).
     */
    public boolean isNetworkError() {
        // Both ends count: 181 and 187 are network errors, 180 and 188 are not.
        return code >= 181 && code <= 187;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}
