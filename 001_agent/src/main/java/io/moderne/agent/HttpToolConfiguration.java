package io.moderne.agent;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.internal.grammar.UrlBaseVisitor;
import io.moderne.agent.internal.grammar.UrlLexer;
import io.moderne.agent.internal.grammar.UrlParser;

import jakarta.validation.ConstraintValidatorContext;

import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * Abstract interface needed for http based connector compatibility validation
 */

public interface HttpToolConfiguration {

    /**
     * Valid only when the URL's host resolves; any resolution failure marks it invalid instead of
     * throwing.
     */
    default void validate() {
        setValid(validateUrl(getUrl()));
    }

    void setValid(boolean valid);

    default boolean isSkipSsl() {
        return false;
    }

    default boolean isSkipValidateConnectivity() {
        return false;
    }

    default Duration getReadTimeout() {
        return Duration.ofSeconds(30);
    }

    URL getUrl();

    ProxyConfig getProxy();

    /**
     * Host, then the port only if it is not the scheme's default, then the path; the scheme is
     * dropped. An https URL on 443 with path /api gives "host/api", and http on 8080 gives
     * "host:8080".
     */
    default String getApiUrl() {
        URL url = getUrl();
        return url.getHost() + ((url.getPort() == -1 ||
                                (url.getPort() == 80 && url.getProtocol().equalsIgnoreCase("http")) ||
                                (url.getPort() == 443 && url.getProtocol().equalsIgnoreCase("https")))
                ? "" : ":" + url.getPort()) +
                (url.getPath().isBlank() ? "" : url.getPath());
    }

    default List<URL> getAlternateUrls() {
        return Collections.emptyList();
    }

    /**
     * @param resourceId A version control resource identifier to check for ownership
     * @return True iff the resource has the same origin as getUrl or one of getAlternateUrls
     */
    default boolean isResource(String resourceId) {
        Resource match = Resource.create(resourceId);
        return match.equalsOrigin(Resource.create(getUrl().toString())) ||
               getAlternateUrls().stream().map(URL::toString).map(Resource::create)
                       .anyMatch(match::equalsOrigin);
    }

    static boolean validateUrl(URL url) {
        try {
            InetAddress inetAddress = InetAddress.getByName(url.getHost());
            return inetAddress.getHostName() != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Sends an unauthenticated HEAD request to getUrl.
     */
    default Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        return canConnectToUrl(getUrl(), null, context, webClientBuilder);
    }

    /**
     * Any HTTP response except 401 counts as reachable. With a context, failures become a
     * constraint violation and false; without one, the error is propagated.
     */
    static Mono<Boolean> canConnectToUrl(URL url, @Nullable String authHeader, @Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        return webClientBuilder.baseUrl(url.toString()).build().head()
                .headers(headers -> {
                    if (authHeader != null) {
                        headers.set("Authorization", authHeader);
                    }
                })
                .retrieve()
                .toBodilessEntity()
                .flatMap(it -> Mono.just(true))
                .onErrorResume(t -> {
                    String message = t.getClass().getSimpleName() + ": " + t.getMessage();
                    // A 401 means the server answered but rejected the credentials, so it counts
                    // as a failure.
                    if (t instanceof WebClientResponseException responseException && responseException.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                        message = responseException.getStatusText();
                    } else if (t instanceof WebClientResponseException) {
                        return Mono.just(true);
                    }
                    if (context != null) {
                        // Replaces the default message so only this detailed one is reported.
                        context.disableDefaultConstraintViolation();
                        context
                                .buildConstraintViolationWithTemplate("Connection verification failed to call " + url + " with " +
                                        message + "\n\tVerify configuration url and credentials.")
                                .addConstraintViolation();
                        return Mono.just(false);
                    } else {
                        return Mono.error(t);
                    }
                });
    }

    /**
     * Normalised URL parts used to compare origins.
     */
    @Slf4j
    @AllArgsConstructor
    class Resource {
        // Nullable - cannot always determine the scheme
        @Nullable
        private String scheme;
        private String host;
        // Nullable - cannot always determine a port
        @Nullable
        private Integer port;
        private String path;

        /**
         * The scheme is compared only when the port and both schemes are known. Default ports are
         * nulled, so http and https URLs on default ports match.
         */
        public boolean equalsOrigin(Resource resource) {
            return host.equals(resource.host) && Objects.equals(port, resource.port) && path.equals(resource.path) &&
                   (port == null || scheme == null || resource.scheme == null || scheme.equals(resource.scheme));
        }

        @Nullable
        public Resource findOrigin(Resource origin, @Nullable Resource bestMatch) {
            if (equalsOrSubdomain(host, origin.host) &&
                Objects.equals(port, origin.port) &&
                path.startsWith(origin.path)) {
                if (bestMatch == null || bestMatch.path.length() < origin.path.length()) {
                    return origin;
                }
            }
            return bestMatch;
        }

        /**
         * Labels are compared whole: "a.b.c" is under "b.c", but "xb.c" is not.
         */
        static boolean equalsOrSubdomain(String test, String host) {
            if (test.equals(host)) {
                return true;
            }
            String[] testParts = test.split("\\.");
            String[] hostParts = host.split("\\.");
            if (testParts.length <= hostParts.length) {
                return false;
            }
            for (int i = 0; i < hostParts.length; i++) {
                if (!testParts[testParts.length - hostParts.length + i].equals(hostParts[i])) {
                    return false;
                }
            }
            return true;
        }

        public static Resource create(URL url) {
            return create(url.toString());
        }

        public static Resource create(String origin) {
            UrlParser parser = new UrlParser(
                    new CommonTokenStream(
                            new UrlLexer(CharStreams.fromString(origin))
                    )
            );

            // Drops ANTLR's default console listener so malformed input is only logged. Parts the
            // parser could not visit keep the defaults set below.
            parser.removeErrorListeners();
            parser.addErrorListener(new BaseErrorListener() {
                @Override
                public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
                    log.warn("Unparseable origin %s at position %d: %s".formatted(origin, charPositionInLine, msg));
                }
            });

            Resource parsedUrl = new Resource(null, "", null, "");

            //noinspection ConstantConditions
            new UrlBaseVisitor<Void>() {

                @Override
                public Void visitScheme(UrlParser.SchemeContext ctx) {
                    parsedUrl.scheme = ctx.getText();
                    return null;
                }

                @Override
                public Void visitHost(UrlParser.HostContext ctx) {
                    parsedUrl.host = ctx.getText();
                    return null;
                }

                @Override
                public Void visitPort(UrlParser.PortContext ctx) {
                    // Default ports become null so implicit and explicit ports compare equal.
                    // Without a scheme, 80, 443 and 22 all count as default. This relies on the
                    // scheme being visited before the port.
                    parsedUrl.port = Integer.parseInt(ctx.getText());
                    if ("http".equals(parsedUrl.scheme) && parsedUrl.port == 80) {
                        parsedUrl.port = null;
                    } else if ("https".equals(parsedUrl.scheme) && parsedUrl.port == 443) {
                        parsedUrl.port = null;
                    } else if (parsedUrl.scheme == null && (parsedUrl.port == 80 || parsedUrl.port == 443 || parsedUrl.port == 22)) {
                        parsedUrl.port = null;
                    }
                    return null;
                }

                @Override
                public Void visitPath(UrlParser.PathContext ctx) {
                    // Collapses repeated slashes, then drops one trailing slash: "//org//repo/"
                    // becomes "/org/repo".
                    parsedUrl.path = ctx.getText().replaceAll("//+", "/").replaceAll("/$", "");
                    return null;
                }
            }.visitUrl(parser.url());

            return parsedUrl;
        }
    }

    /**
     * Find the tool whose url or alternate url is the most specific origin of the uri
     */
    @SafeVarargs
    @Nullable
    static HttpToolConfiguration findOrigin(String uri, Collection<? extends HttpToolConfiguration>... toolConfigurations) {
        Resource test = Resource.create(uri);
        HttpToolConfiguration bestMatchingTool = null;
        Resource bestMatch = null;
        // Null collections are skipped. When matches tie, the earlier tool is kept.
        for (Collection<? extends HttpToolConfiguration> tools : toolConfigurations) {
            if (tools != null) {
                for (HttpToolConfiguration tool : tools) {
                    // An identity check that tells whether this tool's URLs produced the new best
                    // match.
                    Resource priorBest = bestMatch;
                    bestMatch = test.findOrigin(Resource.create(tool.getUrl()), bestMatch);
                    for (URL alternateUrl : tool.getAlternateUrls()) {
                        bestMatch = test.findOrigin(Resource.create(alternateUrl), bestMatch);
                    }
                    if (bestMatch != null && priorBest != bestMatch) {
                        bestMatchingTool = tool;
                    }
                }
            }
        }
        return bestMatchingTool;
    }
}
