/*
 * Result pair that cannot change: both values are set only by the constructor and read through the
 * two getters.
 */
package com.melnoza.melnoza.models;

/**
 * The outcome of a GET or DELETE: on success the response body, otherwise the error body or the
 * exception text.
 */
public class RemoteResponseString {
    private boolean success;
    private String message;

    public RemoteResponseString(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
