package io.moderne.agent.packagemanagement;

import org.jspecify.annotations.Nullable;

public record PackageInstallCommand(
        /**
         * The PIP package name
         */
        String packageName,
        /**
         * The PIP package version, or null to not pin a specific version.
         */
        @Nullable String version
) {
    /**
     * Pip requirement spec: "requests" with version 2.31.0 gives requests==2.31.0; with no
     * version, just requests.
     */
    public String determinePipPackage() {
        if (version == null) {
            return packageName;
        }
        return "%s==%s".formatted(packageName, version);
    }
}
