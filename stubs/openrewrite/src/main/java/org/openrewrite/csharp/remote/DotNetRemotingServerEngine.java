/*
 * Stand-in for the .NET remoting server engine of an outside library. The .NET server it would run
 * is a host program that is not rebuilt here: start and close do nothing.
 */
package org.openrewrite.csharp.remote;

import org.openrewrite.remote.RemotingServerEngine;

import java.nio.file.Path;

public class DotNetRemotingServerEngine implements RemotingServerEngine {
    public static DotNetRemotingServerEngine create(Config config) {
        return new DotNetRemotingServerEngine();
    }

    @Override
    public void start() {
    }

    @Override
    public void close() {
    }

    public record Config(Path extractedDotnetBinaryDir, int port, String nugetPackagesFolder) {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private Path extractedDotnetBinaryDir;
            private int port;
            private String nugetPackagesFolder;

            public Builder extractedDotnetBinaryDir(Path extractedDotnetBinaryDir) {
                this.extractedDotnetBinaryDir = extractedDotnetBinaryDir;
                return this;
            }

            public Builder port(int port) {
                this.port = port;
                return this;
            }

            public Builder nugetPackagesFolder(String nugetPackagesFolder) {
                this.nugetPackagesFolder = nugetPackagesFolder;
                return this;
            }

            public Config build() {
                return new Config(extractedDotnetBinaryDir, port, nugetPackagesFolder);
            }
        }
    }
}
