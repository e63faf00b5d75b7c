/*
 * Holds GitHub connection settings, checked by Bean Validation and tagged with the GitHub SCM
 * type. It adds an optional list of allowed organizations, whose getter turns a missing setting
 * into an empty list. Alternate URLs are left to the inherited determineAlternateUrls.
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class GithubConfiguration implements ScmConfiguration {
    @NotNull(message = "GitHub URL must be provided")
    @ValidURL
    URL url;

    GithubOauthConfiguration oauth;

    @Nullable
    ProxyConfig proxy;

    boolean valid;
    boolean skipSsl;

    @Nullable
    List<String> allowableOrganizations;

    @Nullable
    SshConfiguration ssh;

    @Nullable
    List<URL> alternateUrls;

    boolean skipValidateConnectivity;

    @Override
    public RepositoryScmType getScmType() {
        return RepositoryScmType.GITHUB;
    }

    @Override
    public List<URL> getAlternateUrls() {
        // Passes the raw, possibly null, configured list to the inherited determineAlternateUrls,
        // as the GitLab class does.
        return determineAlternateUrls(alternateUrls);
    }

    /**
     * Replaces the Lombok getter so an absent setting reads as an empty list, never null; a
     * present list is returned as is, so changes made through it reach this object.
     */
    public List<String> getAllowableOrganizations() {
        return allowableOrganizations == null ? Collections.emptyList() : allowableOrganizations;
    }
}
