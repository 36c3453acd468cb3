/*
 * Runnable walkthrough that sets a backup cron schedule, suspends that cron job and changes one
 * backup setting through BackupHandler. It then saves a file through ContentServerClient, reads it
 * back, asks for the node list and calls the image web service, printing each result.
 */
package com.mirovio.cms.service.api;

import com.mirovio.cms.service.api.backup.BackupHandler;
import com.mirovio.cms.service.api.content.ContentServerClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** The library's example, run against the stand-ins as the README says. */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        BackupHandler.updateCronjobsSchedule("cms-content-backup", "30 3 * * *");
        System.out.println("cms-content-backup: schedule set to 30 3 * * * on every cluster");
        // The enable flag is passed as text, and BackupHandlerTest expects "false" to set suspend
        // to true on each cluster.
        BackupHandler.changeCronjobsEnableStatus("cms-content-backup", "false");
        System.out.println("cms-content-backup: disabled (suspend true) on every cluster");
        BackupHandler.updateConfigMapDataWithKey("incremental_backup_interval", "30");
        System.out.println("backup_setting.yaml: incremental_backup_interval set to 30 on every cluster");

        ContentServerClient client = new ContentServerClient();
        // saveBase64ImageContent takes Base64 text, so the plain bytes are encoded first, and
        // getFileContent then returns them as text.
        client.saveBase64ImageContent("example/hello.txt", Base64.getEncoder().encodeToString("Hello CMS".getBytes(StandardCharsets.UTF_8)));
        System.out.println("example/hello.txt saved, read back: " + client.getFileContent("example/hello.txt"));
        System.out.println("nodes: " + client.getNodesInfo());
        System.out.println("ImageMagick answered: " + client.invokeImageMagick("example-1", Map.of("operation", "resize")));
    }
}
