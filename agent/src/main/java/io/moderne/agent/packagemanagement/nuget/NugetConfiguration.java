/*
 * Settings for a NuGet feed: URL, optional basic-auth credentials, proxy, local cache directory,
 * SSL and connectivity-check switches, and read timeout. Two getters supply defaults when their
 * fields are null: the local repository and the read timeout.
 */
package io.moderne.agent.packagemanagement.nuget;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NugetConfiguration implements BasicAuthHttpToolConfiguration {
    @ValidURL
    @Setter
    @NotNull(message = "Nuget URL must be provided")
    URL url;

    /**
     * The credentials are left out of toString and marked transient.
     */
    @Nullable
    @ToString.Exclude
    @Setter
    transient String username;

    @Nullable
    @ToString.Exclude
    @Setter
    transient String password;

    @Nullable
    @Setter
    ProxyConfig proxy;

    @Nullable
    @Setter
    String localRepository;

    @Setter
    boolean valid;

    @Setter
    boolean skipSsl;

    @Setter
    boolean skipValidateConnectivity;

    @Setter
    @Nullable Duration readTimeout;

    public Path getLocalRepository() {
        // A null setting resolves to .moderne-nuget under the user.home system property; otherwise
        // the stored string is used as the path.
        return localRepository == null ? Path.of(System.getProperty("user.home")).resolve(".moderne-nuget") : Path.of(localRepository);
    }

    @Override
    public Duration getReadTimeout() {
        // A null readTimeout yields 30 seconds.
        return Objects.requireNonNullElse(readTimeout, Duration.ofSeconds(30));
    }

    public URI getUri() {
        try {
            // A URL whose text is not valid URI syntax fails here with an unchecked
            // RuntimeException.
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
