/*
 * Records a package's version and index URL together with a download id, from which the download
 * file name is derived.
 */
package io.moderne.agent.packagemanagement;

import java.util.UUID;

public record PackageInstallToZipResult(
        /**
         * The name of the package
         */
        String packageName,
        String version,
        String indexUrl,
        UUID downloadId) implements PackageDownloadCommand {
    @Override
    public String determineDownloadFilename() {
        return determineDownloadFilename(downloadId);
    }

    /**
     * The name is the id plus .zip, so it can be derived from the id alone.
     */
    public static String determineDownloadFilename(UUID downloadId) {
        return downloadId.toString() + ".zip";
    }
}
