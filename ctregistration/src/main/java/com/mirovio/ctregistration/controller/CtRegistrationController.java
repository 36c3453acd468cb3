/*
 * Exposes POST /register: Spring validates the JSON body as a RegCtInfo and hands it to the
 * registration service, and I/O and Kubernetes errors propagate out of the handler.
 */
package com.mirovio.ctregistration.controller;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.ctregistration.model.dto.RegCtInfo;
import com.mirovio.ctregistration.service.ICtRegistrationService;

import java.io.IOException;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CtRegistrationController {

    private final ICtRegistrationService ctRegistrationService;

    public CtRegistrationController(ICtRegistrationService ctRegistrationService) {
        this.ctRegistrationService = ctRegistrationService;
    }

    @PostMapping("/register")
    public void register(@Valid @RequestBody RegCtInfo regCtInfo) throws IOException, KubeOperationException {
        ctRegistrationService.registerCluster(regCtInfo);
    }
}
