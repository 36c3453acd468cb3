/*
 * Checked exception for a failed Kubernetes API call that keeps the original cause.
 */
package com.mirovio.cms.service.api.kube.exception;

public class KubeOperationException extends Exception {

    public KubeOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
