/*
 * Declares a single operation that registers a cluster from a RegCtInfo request and may fail with
 * IOException or KubeOperationException.
 */
package com.mirovio.ctregistration.service;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.ctregistration.model.dto.RegCtInfo;

import java.io.IOException;

public interface ICtRegistrationService {

    void registerCluster(RegCtInfo regCtInfo) throws IOException, KubeOperationException;
}
