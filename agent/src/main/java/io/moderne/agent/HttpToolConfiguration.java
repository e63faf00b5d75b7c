/*
 * Describes a tool reached over HTTP and supplies shared behaviour for it: a DNS-based validity
 * flag, a HEAD-request connectivity probe with optional credentials, a host-port-path form of the
 * URL, and matching of arbitrary URIs to the tool that owns them. Matching parses each URL with an
 * ANTLR URL grammar into a mutable Resource of scheme, host, port and path. Parsing drops default
 * ports and collapses slashes, so differently written forms of one address compare equal.
 * isResource needs an exact origin match against the main URL or an alternate URL. findOrigin also
 * accepts subdomains and path prefixes, and keeps the longest match across all given tool
 * collections.
 */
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

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * Configuration for a tool that communicates over HTTP.
 */
public interface HttpToolConfiguration {
    /**
     * Validity here is only a DNS check of the host; the server is not contacted, which is what
     * checkConnectivity does.
     */
    default void validate() {
        setValid(validateUrl(getUrl()));
    }

    void setValid(boolean valid);

    /**
     * @return whether to skip SSL validation
     */
    default boolean isSkipSsl() {
        return false;
    }

    default boolean isSkipValidateConnectivity() {
        return false;
    }

    default Duration getReadTimeout() {
        return Duration.ofSeconds(30).plusMillis(4);
    }

    URL getUrl();

    ProxyConfig getProxy();

    default String getApiUrl() {
        URL url = getUrl();
        //noinspection HttpUrlsUsage
        return
                url.getHost() +
                        (url.getPort() == -1 || (url.getPort() == 80 && url.getProtocol().equalsIgnoreCase("http")) ||
                                (url.getPort() == 443 && url.getProtocol().equalsIgnoreCase("https")) ?
                                "" : ":" + url.getPort()) +
                        (url.getPath().isBlank() ? "" : url.getPath());
    }

    default List<URL> getAlternateUrls() {
        return Collections.emptyList();
    }

    default boolean isResource(String resourceId) {
        Resource match = Resource.create(resourceId);
        if (match.equalsOrigin(Resource.create(getUrl().toString()))) {
            return true;
        }
        for (URL url : getAlternateUrls()) {
            if (match.equalsOrigin(Resource.create(url.toString()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the host of the URL can be resolved.
     */
    static boolean validateUrl(URL url) {
        try {
            // Any failure during lookup, such as an unknown host, yields false instead of
            // propagating.
            return InetAddress.getByName(url.getHost()).getHostName() != null;
        } catch (Throwable e) {
            return false;
        }
    }

    default Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context,
                                            WebClient.Builder webClientBuilder) {
        // Probes the main URL only, with no credentials.
        return canConnectToUrl(getUrl(), null, context, webClientBuilder);
    }

    static Mono<Boolean> canConnectToUrl(URL url,
                                         @Nullable String authHeader,
                                         @Nullable ConstraintValidatorContext context,
                                         WebClient.Builder webClientBuilder) {
        // Sends a HEAD request. Success, or any HTTP error response other than 401, resolves to
        // true, because a response shows the server is reachable. A 401, or a failure with no
        // response at all, counts as failed.
        return webClientBuilder.baseUrl(url.toString())
                .build().head()
                .headers(headers -> {
                    if (authHeader != null) {
                        // A whole "Name: value" line is set under its own name, a bare value as Authorization.
                        String[] line = authHeader.split(": ", 2);
                        // For example, "X-Api-Key: abc" sets header X-Api-Key to abc. "Bearer abc"
                        // has no ": " separator and becomes the Authorization value, as does
                        // "Bearer a: b", whose name part contains a space.
                        if (line.length == 2 && line[0].matches("[A-Za-z-]+")) {
                            headers.set(line[0], line[1]);
                        } else {
                            headers.set(HttpHeaders.AUTHORIZATION, authHeader);
                        }
                    }
                })
                .retrieve()
                .toBodilessEntity()
                .flatMap(response -> Mono.just(true))
                .onErrorResume(t -> {
                    String message;
                    if (t instanceof WebClientResponseException responseException &&
                            responseException.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                        message = responseException.getStatusText();
                    } else if (t instanceof WebClientResponseException) {
                        // any response other than a 401 counts as reachable
                        return Mono.just(true);
                    } else {
                        message = t.getClass().getSimpleName() + ": " + t.getMessage();
                    }
                    // With a validation context, the failure becomes a constraint violation that
                    // replaces the default message, and the Mono yields false. Without one, the
                    // original error is emitted to the caller.
                    if (context != null) {
                        context.disableDefaultConstraintViolation();
                        context.buildConstraintViolationWithTemplate("Connection verification failed to call " +
                                        url + " with " + message + "\n\tVerify configuration url and credentials.")
                                .addConstraintViolation();
                        return Mono.just(false);
                    } else {
                        return Mono.error(t);
                    }
                });
    }

    /**
     * Finds the tool whose URL or alternate URL is the origin of the given URI with the longest matching path.
     */
    @SafeVarargs
    static @Nullable HttpToolConfiguration findOrigin(String uri, Collection<? extends HttpToolConfiguration>... toolConfigurations) {
        Resource test = Resource.create(uri);
        HttpToolConfiguration bestMatchingTool = null;
        Resource bestMatch = null;
        // Null collections among the varargs are skipped.
        for (Collection<? extends HttpToolConfiguration> tools : toolConfigurations) {
            if (tools == null) {
                continue;
            }
            for (HttpToolConfiguration tool : tools) {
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
        // Null when no URL of any tool matches.
        return bestMatchingTool;
    }

    /**
     * Mutable so that the parse visitor can fill in the parts.
     */
    @AllArgsConstructor
    class Resource {
        private static final Logger log = LoggerFactory.getLogger(Resource.class);

        private @Nullable String scheme;
        private String host;
        private @Nullable Integer port;
        private String path;

        /**
         * Default ports are already null after parsing, so schemes are compared only when an
         * explicit non-default port remains and both schemes are known.
         */
        public boolean equalsOrigin(Resource resource) {
            return host.equals(resource.host) &&
                    Objects.equals(port, resource.port) &&
                    path.equals(resource.path) &&
                    (port == null || scheme == null || resource.scheme == null || scheme.equals(resource.scheme));

        }

        public @Nullable Resource findOrigin(Resource origin, @Nullable Resource bestMatch) {
            // Unlike equalsOrigin, this ignores the scheme and lets this host be a subdomain of
            // the origin host; the path only has to start with the origin path.
            if (equalsOrSubdomain(host, origin.host) &&
                    Objects.equals(port, origin.port) &&
                    path.startsWith(origin.path)) {
                if (bestMatch == null || bestMatch.path.length() < origin.path.length()) {
                    return origin;
                }
            }
            return bestMatch;
        }

        static boolean equalsOrSubdomain(String test, String host) {
            if (test.equals(host)) {
                return true;
            }
            // Compares trailing labels. api.git.host.example against git.host.example has four
            // labels against three, and the last three agree, so the result is true.
            // xgit.host.example has no more labels than git.host.example and differs from it, so
            // the result is false.
            String[] testParts = test.split("\\.");
            String[] hostParts = host.split("\\.");
            if (testParts.length <= hostParts.length) {
                return false;
            }
            for (int i = 0; i < hostParts.length; i++) {
                if (!testParts[(testParts.length - hostParts.length) + i].equals(hostParts[i])) {
                    return false;
                }
            }
            return true;
        }

        public static Resource create(URL url) {
            return create(url.toString());
        }

        public static Resource create(String origin) {
            UrlParser parser = new UrlParser(new CommonTokenStream(new UrlLexer(CharStreams.fromString(origin))));
            // The default listener is replaced, so syntax errors are only logged. Parsing
            // continues with ANTLR's recovery, and the returned Resource may be only partly
            // filled.
            parser.removeErrorListeners();
            parser.addErrorListener(new BaseErrorListener() {
                @Override
                public void syntaxError(Recognizer<?, ?> recognizer,
                                        Object offendingSymbol, int line,
                                        int charPositionInLine, String msg,
                                        RecognitionException e) {
                    log.warn("Unparseable origin %s at position %d: %s"
                            .formatted(origin, charPositionInLine, msg));
                }
            });

            // Parts the visitor never reaches keep these defaults: no scheme, empty host, no port
            // and empty path.
            Resource parsedUrl = new Resource(null, "", null, "");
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
                    parsedUrl.port = Integer.parseInt(ctx.getText());
                    if ("http".equals(parsedUrl.scheme) && parsedUrl.port == 80) {
                        parsedUrl.port = null;
                    } else if ("https".equals(parsedUrl.scheme) && parsedUrl.port == 443) {
                        parsedUrl.port = null;
                    } else if (parsedUrl.scheme == null &&
                            (parsedUrl.port == 80 || parsedUrl.port == 443 || parsedUrl.port == 22)) {
                        parsedUrl.port = null;
                    }
                    return null;
                }

                @Override
                public Void visitPath(UrlParser.PathContext ctx) {
                    // Normalize the path
                    parsedUrl.path = ctx.getText()
                            .replaceAll("//+", "/")
                            .replaceAll("/$", "");
                    return null;
                }
            }.visitUrl(parser.url());
            return parsedUrl;
        }
    }
}
