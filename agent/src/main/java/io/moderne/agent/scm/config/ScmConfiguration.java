package io.moderne.agent.scm.config;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.scm.RepositoryScmType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.ListUtils;

public interface ScmConfiguration extends HttpToolConfiguration {

    /**
     * The type of the SCM provider. (github, gitlab, etc)
     *
     * @return The type of the SCM provider.
     */
    RepositoryScmType getScmType();

    /**
     * The SSH configuration for the SCM provider.
     *
     * @return The SSH configuration for the SCM provider. Null if SSH is not configured.
     */
    @Nullable
    SshConfiguration getSsh();

    default boolean useSsh() {
        return getSsh() != null;
    }

    /**
     * Given a (possibly null) list of alternate URLs, returns a list that includes the SSH URL if SSH is configured.
     *
     * @param alternateUrls The list of alternate URLs. May be null.
     * @return The list of alternate URLs. If SSH is configured, the SSH URL will be included in the list.
     */
    default List<URL> determineAlternateUrls(@Nullable List<URL> alternateUrls) {
        try {
            //noinspection resource
            if (getSsh() != null) {
                // The SSH URL reuses the HTTP host with the SSH port and an empty path; distinct
                // drops it if the caller already listed it.
                return ListUtils.concat(alternateUrls, new URL("ssh", getUrl().getHost(), getSsh().getPort(), ""))
                        .stream()
                        .distinct()
                        .collect(Collectors.toList());
            }
            //noinspection CatchMayIgnoreException
        } catch (MalformedURLException e) {
        }
        // A null list becomes an empty one; a non-null list is returned as given.
        return alternateUrls == null ? Collections.emptyList() : alternateUrls;
    }
}
