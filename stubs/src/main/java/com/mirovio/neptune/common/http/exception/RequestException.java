package com.mirovio.neptune.common.http.exception;

/** Stand-in for the platform HTTP library's request failure. */
public class RequestException extends RuntimeException {

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
