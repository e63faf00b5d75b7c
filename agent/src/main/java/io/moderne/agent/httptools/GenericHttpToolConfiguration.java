/*
 * Holds the settings for one generic HTTP tool: target URL, optional basic or bearer credentials,
 * proxy, SSL and timeout flags. It implements both auth interfaces and overrides checkConnectivity
 * so that it picks one Authorization header before calling HttpToolConfiguration.canConnectToUrl.
 * Bean Validation requires a URL. Through hasAtMostOneAuthConfiguration it also rejects a
 * configuration that sets both a full basic pair and a bearer token.
 */
package io.moderne.agent.httptools;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class GenericHttpToolConfiguration implements BearerAuthHttpToolConfiguration, BasicAuthHttpToolConfiguration {

    @NotNull(message = "URL must be provided")
    @ValidURL
    URL url;

    /**
     * The credential fields are transient, so Java serialization skips them, and they are left out
     * of the generated toString.
     */
    @Nullable
    @ToString.Exclude
    transient String username;

    @Nullable
    @ToString.Exclude
    transient String password;

    @Nullable
    @ToString.Exclude
    transient String bearerToken;

    @Nullable
    ProxyConfig proxy;

    @Setter
    boolean valid;

    boolean skipSsl;

    boolean skipValidateConnectivity;

    @Nullable
    Duration readTimeout;

    public URI getUri() {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            // URISyntaxException is wrapped unchecked so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    @AssertTrue(message = "Only 1 authentication scheme is allowed. Configure either basic or bearer authentication.")
    public boolean hasAtMostOneAuthConfiguration() {
        // Basic auth counts only when both parts are non-blank; a username with a blank password
        // plus a bearer token still passes.
        boolean hasNoBasicAuth = StringUtils.isBlank(username) || StringUtils.isBlank(password);
        boolean hasNoBearerAuth = StringUtils.isBlank(bearerToken);

        return hasNoBasicAuth || hasNoBearerAuth;
    }

    @Override
    public Duration getReadTimeout() {
        // Falls back to 30 seconds plus one millisecond when no read timeout is set.
        return Objects.requireNonNullElse(readTimeout, Duration.ofSeconds(30).plusMillis(1));
    }

    @Override
    public Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context,
            WebClient.Builder webClientBuilder) {
        // A non-blank bearer token takes precedence over basic credentials
        String authHeader = null;
        if (!StringUtils.isBlank(bearerToken)) {
            authHeader = createBearerAuthHeader();
        } else if (hasBasicAuthCredentials()) {
            authHeader = createEncodedBasicAuthHeader();
        }
        return HttpToolConfiguration.canConnectToUrl(getUrl(), authHeader, context, webClientBuilder);
    }
}
