package io.moderne.agent.recipe;

import java.util.List;
import java.util.function.Supplier;

import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.PackageSource;
import org.openrewrite.remote.RemotingRecipeManager;
import org.openrewrite.remote.RemotingServerEngine;

public final class RemoteRecipeResolver {

    /**
     * Utility method to dynamically resolve a remote recipe.
     *
     * @param packageId                      The package ID to install
     * @param packageVersion                 The package version to install
     * @param artifactRepositories           The list of repositories to look up the recipe package in
     * @param isEnableDefaultRemoteRepositories Whether default remote repositories should be used to resolve the package
     *                                       in case it doesn't exist in any of the provided repositories
     * @param remotingServerEngineSupplier   The reusable supplier for the remoting server engine for the runtime, e.g.,
     *                                       {@link org.openrewrite.csharp.remote.DotNetRemotingServerEngine}
     * @return The resolved recipe
     * @throws Exception If an unexpected exception occurs
     */
    public static InstallableRemotingRecipe resolve(
            String packageId,
            String packageVersion,
            List<PackageSource> artifactRepositories,
            boolean isEnableDefaultRemoteRepositories,
            Supplier<? extends RemotingServerEngine> remotingServerEngineSupplier) throws Exception {
        // Each call takes a new engine from the supplier, starts it, and closes it when install
        // returns or throws. The same supplier is also passed to the manager.
        try (RemotingServerEngine serverHelper = remotingServerEngineSupplier.get()) {
            serverHelper.start();
            // A fresh context per call, so no state is shared between resolutions.
            ExecutionContext ctx = new InMemoryExecutionContext();
            RemotingRecipeManager manager = new RemotingRecipeManager(serverHelper, remotingServerEngineSupplier);
            return manager.install(packageId, packageVersion, artifactRepositories, isEnableDefaultRemoteRepositories, ctx);
        }
    }
}
