package io.moderne.agent.httptools;

import io.moderne.agent.HttpToolConfiguration;

import jakarta.validation.ConstraintValidatorContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jspecify.annotations.Nullable;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Mono;

/**
 * Configuration interface for HTTP tools that support HTTP Basic Authentication.
 *
 * <p>This interface extends {@link HttpToolConfiguration} and provides functionality
 * for configuring HTTP Basic Authentication credentials and using them for connectivity
 * validation and URL authentication.</p>
 *
 * @see HttpToolConfiguration
 * @see BearerAuthHttpToolConfiguration
 */
public interface BasicAuthHttpToolConfiguration extends HttpToolConfiguration {
    /**
     * Returns the username for HTTP Basic Authentication.
     *
     * @return the username to use for HTTP Basic Authentication
     */
    String getUsername();

    /**
     * Returns the password for HTTP Basic Authentication.
     *
     * @return the password to use for HTTP Basic Authentication
     */
    String getPassword();

    /**
     * Checks if HTTP Basic Authentication credentials have been configured.
     *
     * <p>This method returns {@code true} if both username and password are non-null,
     * indicating that HTTP Basic Authentication can be used for connectivity validation
     * and URL authentication.</p>
     *
     * @return {@code true} if both username and password are configured, {@code false} otherwise
     */
    default boolean hasBasicAuthCredentials() {
        // Only null counts as missing; blank strings still count as configured credentials.
        return getUsername() != null && getPassword() != null;
    }

    /**
     * Creates an HTTP Basic Authentication header value.
     *
     * <p>This method generates the Authorization header value for HTTP Basic Authentication
     * by Base64-encoding the username and password.</p>
     *
     * @return the complete Authorization header value in the format "Basic [encoded-credentials]"
     */
    default String createEncodedBasicAuthHeader() {
        // Username and password are joined with a colon and encoded as UTF-8 before Base64, e.g.
        // user "a" and password "b" give "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((getUsername() + ":" + getPassword()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds HTTP Basic Authentication credentials to a URL.
     *
     * <p>This method constructs a new URL that includes the username and password embedded
     * in the user info portion of the URI. The original URL's path and query parameters
     * are preserved.</p>
     *
     * @param url the original URL string to which credentials should be added
     * @return the modified URL string with embedded credentials
     */
    default String addBasicAuthToURL(String url) {
        // Build URL with basic auth
        UriComponentsBuilder builder = UriComponentsBuilder
                .fromUriString(url);

        builder.userInfo(UriUtils.encode(getUsername(), StandardCharsets.UTF_8) + ":" + UriUtils.encode(getPassword(), StandardCharsets.UTF_8));

        // build() does not encode, so each credential is percent-encoded above and the rest of the URL stays as given.
        return builder.build().toUriString();
    }

    /**
     * Validates connectivity to the configured URL using HTTP Basic Authentication.
     *
     * <p>Passes the encoded Basic Auth header, if credentials are configured, to
     * {@link HttpToolConfiguration#canConnectToUrl}.</p>
     *
     * @param context the constraint validation context for reporting errors with the connectivity check
     * @param webClientBuilder the builder used to create the client for the connectivity check
     * @return a Mono that emits the result of the connectivity check
     */
    @Override
    default Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context,
            WebClient.Builder webClientBuilder) {
        String authHeader = null;
        // Without both credentials, null is passed in place of a header.
        if (hasBasicAuthCredentials()) {
            authHeader = createEncodedBasicAuthHeader();
        }
        return HttpToolConfiguration.canConnectToUrl(getUrl(), authHeader, context, webClientBuilder);
    }

}
