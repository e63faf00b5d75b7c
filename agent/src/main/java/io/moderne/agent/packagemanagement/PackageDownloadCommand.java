/*
 * A package download named by package and download id; Jackson deserializes this interface as
 * PackageInstallToZipResult.
 */
package io.moderne.agent.packagemanagement;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

@JsonDeserialize(as = PackageInstallToZipResult.class)
public interface PackageDownloadCommand {
    /**
     * The name of the package
     */
    String packageName();

    UUID downloadId();

    String determineDownloadFilename();
}
