package com.mirovio.neptune.common.http.util;

/** Stand-in for the platform HTTP library's request methods. */
public enum HttpMethod {
    GET, POST, PUT
}
