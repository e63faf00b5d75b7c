/*
 * Holds GitLab server settings (base URL, OAuth client credentials, proxy, SSH and TLS flags),
 * checked by Bean Validation and tagged with the GitLab SCM type.
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URL;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class GitLabConfiguration implements ScmConfiguration {
    @NotNull(message = "GitLab URL must be provided")
    @ValidURL
    URL url;

    /**
     * Client id and secret for GitLab OAuth; their non-empty rules are declared on the nested
     * class.
     */
    GitLabOauthConfiguration oauth;

    @Nullable
    ProxyConfig proxy;

    boolean valid;

    @Nullable
    SshConfiguration ssh;

    boolean skipSsl;
    boolean skipValidateConnectivity;
    @Nullable
    List<URL> alternateUrls;

    @Override
    public RepositoryScmType getScmType() {
        return RepositoryScmType.GITLAB;
    }

    @Override
    public List<URL> getAlternateUrls() {
        // Unlike the Bitbucket class, adds no SSH URL here; it hands the raw, possibly null,
        // configured list to the inherited determineAlternateUrls.
        return determineAlternateUrls(alternateUrls);
    }
}
