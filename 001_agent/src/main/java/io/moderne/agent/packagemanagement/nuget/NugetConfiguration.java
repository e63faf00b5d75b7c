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
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class NugetConfiguration implements BasicAuthHttpToolConfiguration {
    @NotNull(message = "Nuget URL must be provided")
    @ValidURL
    URL url;

    /**
     * Credentials are transient and left out of toString so they do not appear in logs or Java
     * serialization.
     */
    @SuppressWarnings({"NullableProblems", "NotNullFieldNotInitialized"})
    @ToString.Exclude
    transient @Nullable String username;

    @SuppressWarnings({"NullableProblems", "NotNullFieldNotInitialized"})
    @ToString.Exclude
    transient @Nullable String password;

    @SuppressWarnings({"NullableProblems", "NotNullFieldNotInitialized"})
    @Nullable
    ProxyConfig proxy;

    @SuppressWarnings({"NullableProblems", "NotNullFieldNotInitialized"})
    @Nullable
    String localRepository;

    boolean valid;
    boolean skipSsl;
    boolean skipValidateConnectivity;
    @SuppressWarnings({"NullableProblems", "NotNullFieldNotInitialized"})
    @Nullable
    Duration readTimeout;

    /**
     * Unset means ".moderne-nuget" under the user's home. A configured relative path resolves
     * against the working directory.
     */
    public Path getLocalRepository() {
        return (this.localRepository == null) ?
                Paths.get(System.getProperty("user.home")).resolve(".moderne-nuget") :
                Paths.get(this.localRepository);
    }

    /**
     * A null timeout means 30 seconds, so this never returns null.
     */
    @Override
    public Duration getReadTimeout() {
        return Objects.requireNonNullElse(this.readTimeout, Duration.ofSeconds(30));
    }

    /**
     * A URL that is not a valid URI fails with an unchecked RuntimeException wrapping the
     * URISyntaxException.
     */
    public URI getUri() {
        try {
            return this.url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
