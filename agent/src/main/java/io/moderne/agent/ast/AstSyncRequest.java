/*
 * Holds a repository URI and an optional modification-time window, with extra getters that return
 * the window's lower bound and the repository.
 */
package io.moderne.agent.ast;

import java.net.URI;
import java.time.ZonedDateTime;

import org.jspecify.annotations.Nullable;

public record AstSyncRequest(
        URI repository,
        @Nullable ZonedDateTime modifiedSince,
        @Nullable ZonedDateTime modifiedBefore
) {
    /**
     * Returns modifiedSince unchanged, so it is null when no lower bound was given.
     */
    public @Nullable ZonedDateTime getNewestArtifact() {
        return modifiedSince;
    }

    public URI getRepository() {
        return repository;
    }
}
