/*
 * Holds the SCM settings for Bitbucket Cloud against its fixed public host: OAuth credentials, an
 * optional proxy, validation flags and extra URLs, with SSH disabled.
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
public class BitbucketCloudConfiguration implements ScmConfiguration {
    BitbucketOauthConfiguration oauth;

    @Nullable
    ProxyConfig proxy;

    boolean valid;

    boolean skipValidateConnectivity;

    @Nullable
    List<URL> alternateUrls;

    @Override
    public URL getUrl() {
        try {
            // The host is constant, so the MalformedURLException branch is only there to satisfy
            // the checked exception.
            return URI.create("https://bitbucket.org").toURL();
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<URL> getAlternateUrls() {
        // The raw, possibly null, list is resolved through the interface's determineAlternateUrls.
        return determineAlternateUrls(alternateUrls);
    }

    @Override
    public RepositoryScmType getScmType() {
        return RepositoryScmType.BITBUCKET_CLOUD;
    }

    @Nullable
    @Override
    public SshConfiguration getSsh() {
        // This type has no SSH field, so its SSH configuration is reported as null on every call.
        return null;
    }
}
