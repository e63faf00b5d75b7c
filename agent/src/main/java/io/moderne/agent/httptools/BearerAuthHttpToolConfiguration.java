package io.moderne.agent.httptools;

import io.moderne.agent.HttpToolConfiguration;

import jakarta.validation.ConstraintValidatorContext;

import org.jspecify.annotations.Nullable;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Configuration interface for HTTP tools that support HTTP Bearer Authentication.
 *
 * <p>This interface extends {@link HttpToolConfiguration} and provides functionality
 * for configuring HTTP Bearer Authentication (as defined in RFC 6750) and using it
 * for connectivity validation.</p>
 *
 * @see HttpToolConfiguration
 * @see BasicAuthHttpToolConfiguration
 */
public interface BearerAuthHttpToolConfiguration extends HttpToolConfiguration {
    /**
     * Returns the Bearer token for HTTP Bearer Authentication.
     *
     * <p>The bearer token is a string representing an access token that is sent in the
     * Authorization header using the "Bearer" scheme as defined in RFC 6750.</p>
     *
     * @return the Bearer token to use for HTTP Bearer Authentication
     */
    String getBearerToken();

    /**
     * Checks if a Bearer token has been configured.
     *
     * <p>This method returns {@code true} if a bearer token is available, indicating
     * that HTTP Bearer Authentication can be used for connectivity validation.</p>
     *
     * @return {@code true} if a Bearer token is configured, {@code false} otherwise
     */
    default boolean hasBearerAuthToken() {
        // Only null counts as absent; an empty token still produces a header.
        return getBearerToken() != null;
    }

    /**
     * Creates an HTTP Bearer Authentication header value.
     *
     * <p>This method generates the Authorization header value for HTTP Bearer Authentication
     * using the "Bearer" scheme as defined in RFC 6750.</p>
     *
     * @return the complete Authorization header value in the format "Bearer [token]"
     */
    default String createBearerAuthHeader() {
        // E.g. token "abc" gives "Bearer abc"; a null token would give "Bearer null", so callers
        // here check hasBearerAuthToken first.
        return "Bearer %s".formatted(getBearerToken());
    }

    /**
     * Validates connectivity to the configured URL using HTTP Bearer Authentication.
     *
     * <p>Passes the Bearer header, if a token is configured, to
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
        // Without a token, null is passed in place of a header.
        if (hasBearerAuthToken()) {
            authHeader = createBearerAuthHeader();
        }
        return HttpToolConfiguration.canConnectToUrl(getUrl(), authHeader, context, webClientBuilder);
    }
}
