/*
 * Holds the chosen LLM provider, its API key and an optional proxy, and maps the provider to a
 * fixed base URL. checkConnectivity picks an endpoint and auth header for each provider and passes
 * them to HttpToolConfiguration.canConnectToUrl. When the result is false and a validator context
 * is given, it replaces the default violation with a message that names the provider and URL. The
 * valid flag has a public setter.
 */
package io.moderne.agent.llm;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.httpproxy.ProxyConfig;

import jakarta.validation.ConstraintValidatorContext;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jspecify.annotations.Nullable;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LlmConfiguration implements HttpToolConfiguration {
    private LlmProvider provider;

    /**
     * Marked transient, so Java serialization skips the key.
     */
    private transient String apiKey;

    @Setter
    private boolean valid;

    private @Nullable ProxyConfig proxy;

    /**
     * Fixed base URL per provider. A provider without a case here throws IllegalArgumentException.
     */
    @Override
    public URL getUrl() {
        try {
            return switch (provider) {
                case OPEN_AI -> URI.create("https://api.openai.com/v1").toURL();
                case ANTHROPIC -> URI.create("https://api.anthropic.com/v1").toURL();
                case MISTRAL -> URI.create("https://api.mistral.ai/v1").toURL();
                // Gemini uses the v1beta path, unlike the v1 path of the others.
                case GEMINI -> URI.create("https://generativelanguage.googleapis.com/v1beta").toURL();
                default -> throw new IllegalArgumentException("Unsupported LLM provider " + provider);
            };
        } catch (MalformedURLException e) {
            // Wraps the checked exception so that callers of getUrl need not declare it.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        // This enum switch expression has no default, so the compiler requires a case for every
        // LlmProvider constant.
        Mono<Boolean> booleanMono = switch (provider) {
            // Anthropic is checked at the bare base URL, with the key sent as an x-api-key header.
            case ANTHROPIC ->
                    HttpToolConfiguration.canConnectToUrl(getUrl(), "x-api-key: " + apiKey, context, webClientBuilder);
            case OPEN_AI, MISTRAL -> {
                try {
                    URL url = URI.create(getUrl() + "/chat/completions").toURL();
                    yield HttpToolConfiguration.canConnectToUrl(url, "Authorization: Bearer " + apiKey, context, webClientBuilder);
                } catch (MalformedURLException e) {
                    // A malformed URL reports failure instead of throwing, so the violation below
                    // is still added.
                    yield Mono.just(false);
                }
            }
            case GEMINI -> {
                try {
                    // The Gemini key goes both into the key query parameter and into the x-api-key
                    // header.
                    URL url = URI.create(getUrl() + "?key=" + apiKey).toURL();
                    yield HttpToolConfiguration.canConnectToUrl(url, "x-api-key: " + apiKey, context, webClientBuilder);
                } catch (MalformedURLException e) {
                    yield Mono.just(false);
                }
            }
        };
        return booleanMono
                .doOnNext(valid -> {
                    // Without a context the boolean is only passed through, and no violation
                    // message is built.
                    if (!valid && context != null) {
                        context.disableDefaultConstraintViolation();
                        context.buildConstraintViolationWithTemplate(
                                        "Could not connect to LLM provider " + provider + " at URL " + getUrl())
                                .addConstraintViolation();
                    }
                });
    }
}
