/*
 * Binds Artifactory connection settings and builds the AQL search for artifacts modified within a
 * time window. getAqlQuery merges the configured filters with a date range. checkConnectivity
 * sends that query to the AQL search endpoint, using the earliest fixed start date, the current
 * time and a one-item limit, with basic or bearer credentials. When a validator context is given,
 * a failure becomes a constraint violation and a false result; otherwise the error propagates.
 */
package io.moderne.agent.artifact.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.agent.httptools.BearerAuthHttpToolConfiguration;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactoryConfiguration implements BasicAuthHttpToolConfiguration, BearerAuthHttpToolConfiguration {
    /**
     * Jfrog Artifactory instance URL for querying for artifact metadata
     */
    @NotNull(message = "Artifactory URL must be provided." +
                       " See https://docs.vendor.example/administrator-documentation/on-premise-agent/configure-an-agent-with-artifactory-access")
    @ValidURL
    URL url;

    // makes sure these don't get logged
    @ToString.Exclude
    transient @Nullable String username;
    /**
     * transient also keeps the credentials out of Java serialization; checkConnectivity sends
     * username and password only when both are non-null.
     */
    @ToString.Exclude
    transient @Nullable String password;
    @ToString.Exclude
    transient @Nullable String bearerToken;

    @Nullable
    ProxyConfig proxy;

    /**
     * Artifactory query to execute to identify repositories to ingest.
     * Must include all AST artifacts to build LSTs for all artifacts
     */
    @NotEmpty(message = "Artifactory query must be provided." +
                  " See https://docs.vendor.example/administrator-documentation/on-premise-agent/configure-an-agent-with-artifactory-access")
    List<String> astQueryFilters;

    /**
     * List of recipe repositories to include on build.
     */
    @Deprecated
    @Nullable List<String> recipeRepositories;

    boolean valid;

    boolean skipSsl;

    /**
     * Skip validating connectivity.
     * <p>
     * Defaults to <code>false</code>
     */
    boolean skipValidateConnectivity;

    /**
     * Read timeout, defaults to 30 seconds
     */
    @Nullable
    Duration readTimeout;

    /**
     * Any non-null filter list counts as an AST source, even an empty one; getAqlQuery relies on
     * the list being non-null.
     */
    public boolean isAstSource() {
        return astQueryFilters != null;
    }

    @Override
    public Duration getReadTimeout() {
        // A null readTimeout falls back to 30 seconds, so callers always get a non-null Duration.
        return Objects.requireNonNullElse(readTimeout, Duration.ofSeconds(30));
    }

    public URI getUri() {
        try {
            // URL.toURI throws when the URL is not a strictly formatted URI; that checked
            // exception is rethrown unchecked, so callers need no try block.
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The filters are joined with commas and placed as extra members of the items.find object,
     * next to an $and of $gt/$lt bounds on modified. For example, filters "repo":"a" and
     * "name":"b" become "repo":"a","name":"b". Both bounds are strict, so an item modified exactly
     * at either instant is left out. ISO_OFFSET_DATE_TIME keeps each bound's zone offset.
     */
    public String getAqlQuery(ZonedDateTime modifiedAfter, ZonedDateTime modifiedBefore) {
        // The assert only runs when assertions are enabled; without them, a null list makes
        // String.join throw NullPointerException.
        assert astQueryFilters != null;
        return """
                items.find({
                        %s,
                        "$and":
                        [{
                          "modified": {
                            "$gt": "%s"
                          }
                        },
                        {
                          "modified": {
                            "$lt": "%s"
                          }
                        }]
                    })
                .include("name","repo","path","modified")
                """.formatted(
                String.join(",", astQueryFilters),
                modifiedAfter.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                modifiedBefore.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }

    /**
     * The query spans a fixed early start date up to now, and the appended .offset(0).limit(1)
     * caps it at one item. A single request therefore exercises the URL, the credentials and the
     * query syntax together.
     */
    @Override
    public Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        // The response body is discarded, and any successful status maps to true. retrieve turns
        // 4xx and 5xx statuses into errors, which onErrorResume handles.
        return webClientBuilder
                .baseUrl(getUrl().toString())
                .build()
                .post()
                .uri("/api/search/aql")
                .contentType(MediaType.TEXT_PLAIN)
                .headers(headers -> {
                    // Basic auth takes precedence when both username and password are set, and
                    // both are trimmed. The bearer token is sent untrimmed. With neither, no
                    // Authorization header is added.
                    if (getUsername() != null && getPassword() != null) {
                        headers.setBasicAuth(getUsername().trim(), getPassword().trim());
                    } else if (getBearerToken() != null) {
                        headers.setBearerAuth(getBearerToken());
                    }
                })
                .bodyValue(getAqlQuery(ZonedDateTime.of(1983, 12, 5, 0, 0, 0, 0, ZoneId.systemDefault()), ZonedDateTime.now()) +
                        ".offset(0).limit(1)")
                .retrieve()
                .toBodilessEntity()
                .flatMap(response -> Mono.just(true))
                .onErrorResume(t -> {
                    // With a validation context, the error message replaces the default violation
                    // text, and the check completes with false instead of failing.
                    if (context != null) {
                        context.disableDefaultConstraintViolation();
                        context
                                .buildConstraintViolationWithTemplate("Artifactory connection verification errored with " +
                                        t.getMessage() +
                                        "\n" +
                                        "Verify configuration url, credentials, and query")
                                .addConstraintViolation();
                        return Mono.just(false);
                    }
                    // Without a context, the original error reaches the subscriber unchanged.
                    return Mono.error(t);
                });
    }
}
