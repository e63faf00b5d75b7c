/*
 * Holds the settings for connecting to a Bitbucket server, checked by Bean Validation and tagged
 * with the Bitbucket SCM type. Alternate URLs are the configured list plus one SSH URL built from
 * the main URL's host and the configured or default SSH port, with duplicates removed.
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.ListUtils;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class BitbucketConfiguration implements ScmConfiguration {
    @NotNull(message = "Bitbucket URL must be provided")
    @ValidURL
    URL url;
    @Nullable
    List<URL> alternateUrls;

    @Nullable
    ProxyConfig proxy;

    /**
     * Left out of equals, hashCode and toString, so configs differing only in key compare equal
     * and the key is never printed; transient also drops it from Java serialization.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @NotEmpty(message = "Bitbucket privateKey must be provided")
    transient String privateKey;

    @Nullable
    SshConfiguration ssh;

    boolean skipSsl;
    boolean valid;
    boolean skipValidateConnectivity;

    @Override
    public RepositoryScmType getScmType() {
        return RepositoryScmType.BITBUCKET;
    }

    @Override
    public List<URL> getAlternateUrls() {
        try {
            if (ssh != null) {
                return ListUtils.concat(this.alternateUrls, new URL("ssh", this.url.getHost(), ssh.getPort(), ""))
                        .stream()
                        .distinct()
                        .collect(Collectors.toList());
            } else {
                // without an SSH configuration, Bitbucket's default SSH port is assumed
                return ListUtils.concat(this.alternateUrls, new URL("ssh", this.url.getHost(), 7999, ""))
                        .stream()
                        .distinct()
                        .collect(Collectors.toList());
            }
        } catch (MalformedURLException e) {
            // If building the SSH URL throws, only the configured list is returned, with an empty
            // list in place of null.
            return this.alternateUrls == null ? Collections.emptyList() : this.alternateUrls;
        }
    }
}
