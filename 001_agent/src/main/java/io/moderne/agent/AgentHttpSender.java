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

/**
 * HttpSender whose requests all go through the agent's RSocket tunnel connector. Each request
 * records a timer and an in-progress long task timer. Responses are buffered in memory, or
 * streamed to a temporary file when supportsLargeFiles is set.
 */
@Slf4j
public class AgentHttpSender implements HttpSender {
    private final WebClient webClient;
    private final boolean supportsLargeFiles;

    /**
     * Buffers responses in memory.
     */
    public AgentHttpSender(AgentRouter agentRouter) {
        this(agentRouter, false);
    }

    public AgentHttpSender(AgentRouter agentRouter, boolean supportsLargeFiles) {
        this.supportsLargeFiles = supportsLargeFiles;
        this.webClient = WebClient.builder()
                .observationConvention(new DefaultClientRequestObservationConvention() {
                    @Override
                    protected KeyValue uri(ClientRequestObservationContext context) {
                        KeyValue uriPair = super.uri(context);
                        if (context.getRequest() != null) {
                            URI uri = context.getRequest().url();
                            // Only the last four characters are checked, so ".jar" or ".pom" are
                            // kept but ".json" is not.
                            String fileType = uri.toString().substring(uri.toString().length() - 4);
                            if (!fileType.startsWith(".")) {
                                fileType = null;
                            }
                            String value = uri.getHost() + (uri.getPort() == -1 ? "" : (":" + uri.getPort())) + (fileType == null ? "" : ("-" + fileType));
                            return KeyValue.of(uriPair.getKey(), value);
                        }
                        return uriPair;
                    }
                })
                .exchangeStrategies(ExchangeStrategies.builder()
                        .codecs(codecs -> codecs
                                .defaultCodecs()
                                .maxInMemorySize(64_000_000))
                        .build())
                .clientConnector(new RSocketTunnelClientHttpConnector(agentRouter,
                        new ReactorClientHttpConnector(HttpClient.create(ConnectionProvider.builder("WorkerHttpSenderProvider")
                                .pendingAcquireMaxCount(10_000)
                                .maxIdleTime(Duration.ofSeconds(20L))
                                .maxLifeTime(Duration.ofSeconds(60L))
                                .build())
                                .followRedirect(true)
                                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
                                .responseTimeout(Duration.ofSeconds(30L)))))
                .build();
    }

    @Override
    public Response send(Request request) {
        Timer.Sample timer = Timer.start();
        Timer.Builder timerBuilder = Timer.builder("moderne.worker.httpsender")
                .tag("host", request.getUrl().getHost())
                .tag("method", request.getMethod().toString())
                .tag("protocol", request.getUrl().getProtocol());
        // Every path must stop this exactly once, or the in-progress count stays raised.
        LongTaskTimer.Sample longTaskTimer = Metrics.more().longTaskTimer("moderne.worker.httpsender.in.progress").start();

        final HttpMethod method;
        final URI uri;
        try {
            if (request.getMethod() == null) {
                method = HttpMethod.GET;
            } else {
                method = HttpMethod.valueOf(request.getMethod().toString());
            }
            uri = request.getUrl().toURI();
        } catch (Exception e) {
            timer.stop(MetricsHelper.errorTags(timerBuilder, e).register(Metrics.globalRegistry));
            longTaskTimer.stop();
            throw new RuntimeException(e);
        }

        WebClient.RequestHeadersSpec<?> bodySpec = webClient.method(method).uri(uri);
        // The body is attached only when non-empty. The cast holds because method(...).uri(...)
        // yields a RequestBodySpec.
        if (request.getEntity().length > 0) {
            bodySpec = ((WebClient.RequestBodySpec) bodySpec).bodyValue(request.getEntity());
        }
        // Large responses are streamed to a temporary file instead of being buffered in memory
        return supportsLargeFiles ? largeFileResponse(request, bodySpec, timer, timerBuilder, longTaskTimer) : smallFileResponse(request, bodySpec, timer, timerBuilder, longTaskTimer);
    }

    /**
     * Buffers the whole response body and maps failures to synthetic statuses.
     */
    private Response smallFileResponse(Request request, WebClient.RequestHeadersSpec<?> bodySpec, Timer.Sample timer, Timer.Builder timerBuilder, LongTaskTimer.Sample longTaskTimer) {
        ResponseEntity<byte[]> response;
        try {
            response = bodySpec.headers(existingHeaders -> {
                        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                            existingHeaders.add(header.getKey(), header.getValue());
                        }
                    })
                    .retrieve().toEntity(byte[].class)
                    .timeout(Duration.ofSeconds(60L))
                    .block();
            // Checked only when the JVM runs with assertions enabled.
            assert response != null;
            timer.stop(MetricsHelper.successTags(timerBuilder)
                    .register(Metrics.globalRegistry));
        } catch (Throwable e) {
            // block() wraps checked exceptions such as TimeoutException, so the cause is
            // classified. Only one level is unwrapped, and e is used when it has no cause.
            Throwable t = e.getCause() == null ? e : e.getCause();
            timer.stop(MetricsHelper.errorTags(timerBuilder, t)
                    .register(Metrics.globalRegistry));

            if (t instanceof TimeoutException) {
                log.debug("Request {} {} timed out", request.getMethod(), request.getUrl());
                response = ResponseEntity.status(HttpStatus.REQUEST_TIMEOUT)
                        .build();
            } else if (t instanceof WebClientResponseException w) {
                response = ResponseEntity.status(w.getRawStatusCode())
                        .headers(w.getHeaders())
                        .body(w.getResponseBodyAsByteArray());
            } else if (t instanceof NoAgentsException ||
                       t instanceof UnknownHostException ||
                       t instanceof SSLHandshakeException ||
                       (t instanceof DecoderException && t.getCause() != null && (t.getCause() instanceof SSLHandshakeException))) {
                response = ResponseEntity.status(404).build();
            } else if (e.getMessage() != null && e.getMessage().contains("Connection refused: localhost/127.0.0.1:443")) {
                response = ResponseEntity.status(500).build();
            } else {
                response = ResponseEntity.status(500).build();
                log.error("Unexpected exception making HTTP request to {}", request.getUrl().toString(), t);
            }
        } finally {
            longTaskTimer.stop();
        }

        // Synthetic statuses carry no body, so the stream and its close action must handle null.
        InputStream bodyInputStream = (response.getBody() == null) ? null : new ByteArrayInputStream(response.getBody());
        return new Response(
                response.getStatusCodeValue(),
                bodyInputStream,
                () -> {
                    try {
                        if (bodyInputStream != null) {
                            bodyInputStream.close();
                        }
                    } catch (IOException ioException) {
                        throw new UncheckedIOException(ioException);
                    }
                }
        );
    }

    /**
     * Streams the body to a temporary file. retrieve() turns non-2xx statuses into exceptions, so
     * any successful download is reported as 200.
     */
    private Response largeFileResponse(Request request, WebClient.RequestHeadersSpec<?> bodySpec, Timer.Sample timer, Timer.Builder timerBuilder, LongTaskTimer.Sample longTaskTimer) {
        // The path is held outside the try so the finally block can delete it. It stays null if
        // createTempFile fails.
        AtomicReference<Path> downloadPathReference = new AtomicReference<>();
        try {
            Path downloadPath = Files.createTempFile("agentDownload", "");
            downloadPathReference.set(downloadPath);

            Flux<DataBuffer> response =
                    bodySpec.headers(existingHeaders -> {
                                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                                    existingHeaders.add(header.getKey(), header.getValue());
                                }
                            })
                            .retrieve()
                            .bodyToFlux(DataBuffer.class)
                            .timeout(Duration.ofSeconds(60L));
            // Flux.timeout bounds the gap between buffers, not the whole download, so a slow but
            // steady transfer continues past 60 s.
            DataBufferUtils.write(response, downloadPath).block();
            timer.stop(MetricsHelper.successTags(timerBuilder)
                    .register(Metrics.globalRegistry));
            InputStream bodyInputStream = Files.newInputStream(downloadPath);
            return new Response(
                    200,
                    bodyInputStream,
                    () -> {
                        try {
                            bodyInputStream.close();
                        } catch (IOException ioException) {
                            throw new UncheckedIOException(ioException);
                        }
                    }
            );
        } catch (Throwable e) {
            Throwable t = e.getCause() == null ? e : e.getCause();
            timer.stop(MetricsHelper.errorTags(timerBuilder, t)
                    .register(Metrics.globalRegistry));

            if (t instanceof TimeoutException) {
                return new Response(
                        408,
                        null,
                        () -> {
                        }
                );
            } else if (t instanceof WebClientResponseException w) {
                InputStream bodyInputStream = new ByteArrayInputStream(w.getResponseBodyAsByteArray());
                return new Response(
                        w.getRawStatusCode(),
                        bodyInputStream,
                        () -> {
                            try {
                                bodyInputStream.close();
                            } catch (IOException ioException) {
                                throw new UncheckedIOException(ioException);
                            }
                        });
            } else if (t instanceof NoAgentsException ||
                    t instanceof UnknownHostException ||
                    t instanceof SSLHandshakeException ||
                    (t instanceof DecoderException && t.getCause() != null && (t.getCause() instanceof SSLHandshakeException))) {
                return new Response(
                        404,
                        null,
                        () -> {
                        }
                );
            } else {
                // Any other failure falls through to the 500 after the finally block.
                log.error("Unexpected exception making HTTP request to {}", request.getUrl().toString(), t);
            }
        } finally {
            // A failed delete of the temporary file is logged and never thrown.
            longTaskTimer.stop();
            Path downloadPath = downloadPathReference.get();
            if (downloadPath != null) {
                try {
                    Files.deleteIfExists(downloadPath);
                } catch (IOException e) {
                    log.warn("Failed to delete temporary file {}", downloadPath, e);
                }
            }
        }

        return new Response(
                500,
                null,
                () -> {
                }
        );
    }
}
