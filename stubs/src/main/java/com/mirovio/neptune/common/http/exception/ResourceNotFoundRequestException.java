package com.mirovio.neptune.common.http.exception;

/** Stand-in for the platform HTTP library's failure for a path that does not exist. */
public class ResourceNotFoundRequestException extends RequestException {

    public ResourceNotFoundRequestException(String path) {
        super("Resource not found: " + path);
    }
}
