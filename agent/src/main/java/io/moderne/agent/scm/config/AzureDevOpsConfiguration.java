/*
 * Holds the SCM settings for Azure DevOps, which has a fixed public host. Beyond that host it
 * carries OAuth credentials, an optional proxy, SSH settings, validation flags and extra URLs.
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.scm.RepositoryScmType;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class AzureDevOpsConfiguration implements ScmConfiguration {
    AzureDevOpsOauthConfiguration oauth;

    @Nullable
    ProxyConfig proxy;

    boolean valid;

    @Nullable
    SshConfiguration ssh;

    boolean skipValidateConnectivity;

    @Nullable
    List<URL> alternateUrls;

    @Override
    public URL getUrl() {
        try {
            // Every call returns the same fixed host; the URL is constant, so the catch exists
            // only to satisfy the checked exception.
            return URI.create("https://dev.azure.com").toURL();
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public RepositoryScmType getScmType() {
        return RepositoryScmType.AZURE_DEVOPS;
    }

    @Override
    public List<URL> getAlternateUrls() {
        // The raw list, which may be null, is passed to the interface's determineAlternateUrls to
        // produce the exposed list.
        return determineAlternateUrls(alternateUrls);
    }
}
