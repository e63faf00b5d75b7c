/*
 * Stand-in for the recipe manager of an outside library. The remote server that installs recipes
 * is not rebuilt: install finds the package's <id>.<version>.nupkg, named case-insensitively as
 * NuGet names it, under the local folders of the given package sources.
 */
package org.openrewrite.remote;

import org.openrewrite.ExecutionContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class RemotingRecipeManager {
    /**
     * The engines are those of the remote server, which this stand-in does not run.
     */
    public RemotingRecipeManager(RemotingServerEngine engine, Supplier<? extends RemotingServerEngine> engineSupplier) {
    }

    /**
     * Default remote repositories can't be reached by this stand-in, so only local sources count.
     */
    public InstallableRemotingRecipe install(String packageId, String packageVersion, List<PackageSource> packageSources,
                                             boolean enableDefaultRemoteRepositories, ExecutionContext ctx) throws Exception {
        String fileName = packageId + "." + packageVersion + ".nupkg";
        for (PackageSource packageSource : packageSources) {
            if (!"file".equals(packageSource.source().getProtocol())) {
                continue;
            }
            Path folder = Path.of(packageSource.source().toURI());
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(folder)) {
                Optional<Path> found = files
                        .filter(file -> file.getFileName().toString().equalsIgnoreCase(fileName))
                        .findFirst();
                if (found.isPresent()) {
                    return new InstallableRemotingRecipe(packageId, packageVersion, found.get());
                }
            }
        }
        throw new IllegalStateException("Package " + packageId + " " + packageVersion + " was not found in " + packageSources);
    }
}
