/*
 * Sends HTTP requests through a WebClient whose connector wraps a Reactor Netty client in an
 * RSocket tunnel built from the agent router. send turns the request's method and URL into a
 * WebClient call and attaches the entity as a body when it is non-empty. It then takes one of two
 * response paths, fixed at construction: the whole body buffered in memory, or the body streamed
 * to a temporary file. Both paths record a timer tagged by host, method and protocol plus an
 * in-progress long-task timer. Exchange failures become status codes rather than exceptions: 408
 * for timeouts, the server's own status for error responses, 404 for unreachable or agentless
 * hosts, and 500 for anything else.
 */
package io.moderne.agent;

import io.micrometer.common.KeyValue;
import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.exception.NoAgentsException;
import io.moderne.agent.rsocket.RSocketTunnelClientHttpConnector;
import io.netty.channel.ChannelOption;
import io.netty.handler.codec.DecoderException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

import lombok.extern.slf4j.Slf4j;

import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.ipc.http.HttpSender;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.ClientRequestObservationContext;
import org.springframework.web.reactive.function.client.DefaultClientRequestObservationConvention;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.resources.LoopResources;

/**
 * An HTTP sender whose requests are tunnelled through the agents known to an {@link AgentRouter}.
 */
@Slf4j
public class AgentHttpSender implements HttpSender {

    /**
     * Static, so every sender instance shares one event loop group instead of creating its own.
     */
    private static final LoopResources LOOP_RESOURCES = LoopResources.create("agent-http-sender");

    private final WebClient webClient;
    /**
     * When true, response bodies go to a temporary file and are not held as one byte array, which
     * the codecs cap at 64,000,000 bytes.
     */
    private final boolean supportsLargeFiles;

    /**
     * Uses the in-memory response path.
     */
    public AgentHttpSender(AgentRouter agentRouter) {
        this(agentRouter, false);
    }

    public AgentHttpSender(AgentRouter agentRouter, boolean supportsLargeFiles) {
        this.supportsLargeFiles = supportsLargeFiles;
        // The pool allows 10,000 pending acquires, drops connections idle for 20 s and closes any
        // connection older than 60 s. Connects time out after 1 s, responses after 30 s plus 2 ms,
        // and redirects are followed.
        webClient = WebClient.builder()
                .observationConvention(new DefaultClientRequestObservationConvention() {
                    // Shortens the URI observation tag to host, optional port and a trailing
                    // extension, so paths do not each become a separate metric tag value.
                    @Override
                    protected KeyValue uri(ClientRequestObservationContext context) {
                        KeyValue uriPair = super.uri(context);

                        // With no request in the context there is no URL to shorten, so the
                        // default tag is kept.
                        if(context.getRequest() == null) {
                            return uriPair;
                        }

                        URI uri = context.getRequest().url();

                        // determine if there is some apparent file extension in the last four characters (.json, .jar, .jsp, .zip, etc.)
                        String fileType = uri.toString().substring(uri.toString().length() - 4);
                        // Only a dot exactly four characters from the end counts; a path ending
                        // "lib.jar" gives ".jar", while a path with no such dot adds nothing.
                        if(!fileType.startsWith(".")) {
                            fileType = null;
                        }

                        // On the default port with a ".jar" path this gives "host-.jar", and on
                        // port 8443 it gives "host:8443-.jar", because getPort returns -1 when no
                        // port is set.
                        String value = uri.getHost() +
                                (uri.getPort() == -1 ? "" : ":" + uri.getPort()) +
                                (fileType == null ? "" : "-" + fileType);

                        // Keeps the default key so only the tag value changes.
                        return KeyValue.of(uriPair.getKey(), value);
                    }
                })
                .exchangeStrategies(ExchangeStrategies.builder()
                        .codecs(c -> c.defaultCodecs().maxInMemorySize(64_000_000)) // maximum response body size that can be buffered in memory
                        .build())
                .clientConnector(new RSocketTunnelClientHttpConnector(
                        agentRouter,
                        new ReactorClientHttpConnector(HttpClient.create(ConnectionProvider.builder("WorkerHttpSenderProvider")
                                        .pendingAcquireMaxCount(10_000)
                                        .maxIdleTime(Duration.ofSeconds(20))
                                        .maxLifeTime(Duration.ofSeconds(60))
                                        .build())
                                .followRedirect(true)
                                .runOn(LOOP_RESOURCES)
                                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1_000)
                                .responseTimeout(Duration.ofSeconds(30).plusMillis(2))
                        ))
                )
                .build();
    }

    @Override
    public Response send(Request request) {
        // Started before the method and URI are parsed, so parse failures are timed and tagged as
        // errors as well.
        Timer.Sample timer = Timer.start();
        Timer.Builder timerBuilder = Timer
                .builder("moderne.worker.httpsender")
                .tag("host", request.getUrl().getHost())
                .tag("method", request.getMethod() == null ? "GET" : request.getMethod().toString())
                .tag("protocol", request.getUrl().getProtocol());

        // Counts requests in flight. Every exit must stop it: the parse failure below, and the
        // finally blocks of both response paths.
        LongTaskTimer.Sample longTaskTimer = Metrics.more().longTaskTimer("moderne.worker.httpsender.in.progress").start();
        HttpMethod method;
        URI uri;
        try {
            // A missing method is sent as GET; otherwise the name is looked up, and an unknown
            // name lands in the catch.
            method = request.getMethod() == null ? HttpMethod.GET : HttpMethod.valueOf(request.getMethod().toString());
            uri = request.getUrl().toURI();
        } catch (Exception e) {
            timer.stop(MetricsHelper.errorTags(timerBuilder, e).register(Metrics.globalRegistry));
            longTaskTimer.stop();
            // Metrics are recorded first, because this is the only failure that propagates to the
            // caller.
            throw new RuntimeException(e);
        }

        // uri() on the spec from method() returns a RequestBodySpec, so the cast below holds; an
        // empty entity array means no body is sent.
        WebClient.RequestHeadersSpec<?> bodySpec = webClient.method(method).uri(uri);
        if (request.getEntity().length > 0) {
            bodySpec = ((WebClient.RequestBodySpec) bodySpec).bodyValue(request.getEntity());
        }

        return supportsLargeFiles ? largeFileResponse(request, bodySpec, timer, timerBuilder, longTaskTimer) :
                smallFileResponse(request, bodySpec, timer, timerBuilder, longTaskTimer);
    }

    /**
     * Blocks for at most 60 s until the whole body arrives as a byte array, then wraps that array
     * in a stream.
     */
    private Response smallFileResponse(Request request, WebClient.RequestHeadersSpec<?> bodySpec,
                                       Timer.Sample timer, Timer.Builder timerBuilder, LongTaskTimer.Sample longTaskTimer) {
        ResponseEntity<byte[]> response;
        try {
            response = bodySpec
                    .headers((existingHeaders) -> {
                        // Request headers are added to any already present, not substituted for
                        // them.
                        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                            existingHeaders.add(header.getKey(), header.getValue());
                        }
                    })
                    .retrieve()
                    .toEntity(byte[].class)
                    .timeout(Duration.ofSeconds(60))
                    .block();
            assert response != null;
            timer.stop(MetricsHelper.successTags(timerBuilder).register(Metrics.globalRegistry));
        } catch (Throwable e) {
            // Blocking wraps checked exceptions such as TimeoutException, so their cause is
            // examined; an exception with no cause is examined itself.
            Throwable t = e.getCause() == null ? e : e.getCause();
            timer.stop(MetricsHelper.errorTags(timerBuilder, t).register(Metrics.globalRegistry));

            if (t instanceof TimeoutException) {
                log.debug("Request {} {} timed out", request.getMethod(), request.getUrl());
                response = ResponseEntity.status(HttpStatus.REQUEST_TIMEOUT).build();
            } else if (t instanceof WebClientResponseException w) {
                // retrieve() raises this for error statuses; the status, headers and body pass
                // through unchanged to the caller.
                response = ResponseEntity.status(w.getRawStatusCode())
                        .headers(w.getHeaders())
                        .body(w.getResponseBodyAsByteArray());
            } else if (t instanceof NoAgentsException
                    || t instanceof UnknownHostException
                    || t instanceof SSLHandshakeException
                    || (t instanceof DecoderException && t.getCause() != null && t.getCause() instanceof SSLHandshakeException)
            ) {
                // No agent for the origin, an unresolvable host or a failed TLS handshake,
                // directly or inside a decoder error, is reported as 404.
                response = ResponseEntity.notFound().build();
            } else if (e.getMessage() != null && e.getMessage().contains("Connection refused: localhost/127.0.0.1:443")) {
                // A refused connection to the local port 443 is not logged
                response = ResponseEntity.status(500).build();
            } else {
                response = ResponseEntity.status(500).build();
                // Only this branch logs at error level.
                log.error("Unexpected exception making HTTP request to {}", request.getUrl().toString(), t);
            }
        } finally {
            // Runs on success and on every mapped failure.
            longTaskTimer.stop();
        }

        // Error responses built here have no body, so the stream is null and the close callback
        // skips it.
        InputStream bodyInputStream = response.getBody() == null ? null : new ByteArrayInputStream(response.getBody());
        return new Response(response.getStatusCodeValue(), bodyInputStream, () -> {
            try {
                if (bodyInputStream != null) {
                    bodyInputStream.close();
                }
            } catch (IOException ioException) {
                throw new UncheckedIOException(ioException);
            }
        });
    }

    /**
     * Streams the body to a temporary file. Any response that retrieve() does not raise as an
     * error is reported as 200 whatever its actual status.
     */
    private Response largeFileResponse(Request request, WebClient.RequestHeadersSpec<?> bodySpec,
                                       Timer.Sample timer, Timer.Builder timerBuilder,
                                       LongTaskTimer.Sample longTaskTimer) {
        // Lets the finally block find the file, and stays empty if creating it fails.
        AtomicReference<Path> downloadPathReference = new AtomicReference<>();
        try {
            Path downloadPath = Files.createTempFile("agentDownload", "");
            downloadPathReference.set(downloadPath);

            // The timeout bounds each gap between buffers, not the whole download.
            Flux<DataBuffer> response = bodySpec
                    .headers((existingHeaders) -> {
                        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                            existingHeaders.add(header.getKey(), header.getValue());
                        }
                    })
                    .retrieve()
                    .bodyToFlux(DataBuffer.class)
                    .timeout(Duration.ofSeconds(60));
            // Flux.timeout bounds the gap between buffers, not the whole download, so a slow but
            // steady transfer continues past 60 s. Blocks until the whole body is on disk.
            DataBufferUtils.write(response, downloadPath).block();
            timer.stop(MetricsHelper.successTags(timerBuilder).register(Metrics.globalRegistry));

            // Opened before the finally block below deletes the temporary file.
            InputStream bodyInputStream = Files.newInputStream(downloadPath);
            return new Response(200, bodyInputStream, () -> {
                try {
                    bodyInputStream.close();
                } catch (IOException ioException) {
                    throw new UncheckedIOException(ioException);
                }
            });
        } catch (Throwable e) {
            // Same unwrapping as the in-memory path, so both paths classify failures alike.
            Throwable t = e.getCause() == null ? e : e.getCause();
            timer.stop(MetricsHelper.errorTags(timerBuilder, t).register(Metrics.globalRegistry));

            if (t instanceof TimeoutException) {
                // No body, so the close callback does nothing.
                return new Response(HttpStatus.REQUEST_TIMEOUT.value(), null, () -> {
                });
            } else if (t instanceof WebClientResponseException w) {
                // An error response's body is held in memory even on this path.
                InputStream bodyInputStream = new ByteArrayInputStream(w.getResponseBodyAsByteArray());
                return new Response(w.getRawStatusCode(), bodyInputStream, () -> {
                    try {
                        bodyInputStream.close();
                    } catch (IOException ioException) {
                        throw new UncheckedIOException(ioException);
                    }
                });
            } else if (t instanceof NoAgentsException
                    || t instanceof UnknownHostException
                    || t instanceof SSLHandshakeException
                    || (t instanceof DecoderException && t.getCause() != null && t.getCause() instanceof SSLHandshakeException)) {
                return new Response(HttpStatus.NOT_FOUND.value(), null, () -> {
                });
            } else {
                // Logged, then control falls through to the 500 response after the finally block.
                log.error("Unexpected exception making HTTP request to {}", request.getUrl().toString(), t);
            }
        } finally {
            longTaskTimer.stop();
            // The temporary file is deleted on every exit, success included.
            Path downloadPath = downloadPathReference.get();
            if (downloadPath != null) {
                try {
                    Files.deleteIfExists(downloadPath);
                } catch (IOException e) {
                    // A failed delete is only logged, so the response computed above is still
                    // returned.
                    log.warn("Failed to delete temporary file {}", downloadPath, e);
                }
            }
        }
        // Reached only from the unexpected-exception branch.
        return new Response(HttpStatus.INTERNAL_SERVER_ERROR.value(), null, () -> {
        });
    }
}
