/*
 * Registers an external CT by writing its kubeconfig and each certificate to files in
 * BackupHandler's external-CT folder, then rewriting cms-ct-info.json with the CT's entry. Every
 * file name starts with the cluster name. The JSON list keeps the other entries and drops any
 * earlier entry with the same name before appending the new one.
 */
package com.mirovio.ctregistration.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.service.api.backup.BackupHandler;
import com.mirovio.cms.service.api.kube.helper.ClusterType;
import com.mirovio.ctregistration.model.dto.RegCtInfo;
import com.mirovio.ctregistration.model.po.CtInfo;
import com.mirovio.ctregistration.model.po.CtInfoItem;
import com.mirovio.ctregistration.service.ICtRegistrationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CtRegistrationServiceImpl implements ICtRegistrationService {

    private static final Logger logger = LoggerFactory.getLogger(CtRegistrationServiceImpl.class);

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Lays down the CT's kubeconfig and certs where BackupHandler finds them, then adds the CT to cms-ct-info.json,
     * replacing an entry of the same name.
     */
    @Override
    public synchronized void registerCluster(RegCtInfo regCtInfo) throws IOException {
        String clusterName = regCtInfo.getCtBaseInfo().getClusterName();
        Path sslPath = Paths.get(BackupHandler.EXTERNAL_CT_SSL_PATH);
        Files.createDirectories(sslPath);
        Files.writeString(sslPath.resolve(clusterName + BackupHandler.EXTERNAL_KUBECONFIG_FILENAME_SUFFIX), regCtInfo.getCtKubeInfo().getCmsCommonKubeconfig());
        // Converts the certificate DTO into its JSON property map, so each property becomes one
        // file. For example, key client.pem for cluster ct-east gives ct-east.client.pem.
        Map<String, String> certs = mapper.convertValue(regCtInfo.getCtCertInfo(), new TypeReference<Map<String, String>>() { });
        for (Map.Entry<String, String> cert : certs.entrySet())
            Files.writeString(sslPath.resolve(clusterName + "." + cert.getKey()), cert.getValue());

        // The method is synchronized so that two registrations in this service cannot interleave
        // this read-modify-write of the file.
        File ctInfoFile = new File(BackupHandler.CMS_CT_INFO_PATH);
        CtInfo ctInfo = ctInfoFile.exists() ? mapper.readValue(ctInfoFile, CtInfo.class) : new CtInfo();
        // Removing first makes a second registration replace the entry rather than duplicate it,
        // and the new entry goes at the end of the list.
        ctInfo.getCtInfoItemList().removeIf(item -> clusterName.equals(item.getName()));
        ctInfo.getCtInfoItemList().add(new CtInfoItem(ClusterType.EXTERNAL.getVal(), regCtInfo.getCtBaseInfo(), regCtInfo.getCtRedisInfo()));
        // Creates the parent folder, which may be missing when the file did not exist yet.
        Files.createDirectories(ctInfoFile.toPath().getParent());
        mapper.writeValue(ctInfoFile, ctInfo);
        logger.info("Registered CT [{}]", clusterName);
    }
}
