/*
 * Connects reactive HTTP requests either through an agent over RSocket or through an optional
 * fallback connector, and records one timer per request. Agents are checked in order, and the
 * first whose tool matches the URI gets the request, which goes out as encoded data to the agent's
 * "/maven" or "/proxy" route. The reply's first frame holds the status and headers, and later
 * frames hold the body. When no agent matches, the delegate handles the call, or, without one, a
 * 404 with an empty body is returned.
 */
package io.moderne.agent.rsocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.Agent;
import io.moderne.agent.AgentRouter;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.httptools.ProxyRequestMeta;
import io.moderne.agent.httptools.ProxyResponseMeta;
import io.moderne.metrics.ReactorMetrics;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ClientHttpRequest;
import org.springframework.http.client.reactive.ClientHttpResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@AllArgsConstructor
public class RSocketTunnelClientHttpConnector implements ClientHttpConnector {
    /**
     * Without a delegate, a URI that no agent serves gets the local 404 response and never reaches
     * the network.
     */
    public RSocketTunnelClientHttpConnector(AgentRouter agentRouter) {
        this(agentRouter, null);
    }

    private final AgentRouter agentRouter;
    @Nullable
    private final ClientHttpConnector delegate;

    @Override
    public Mono<ClientHttpResponse> connect(HttpMethod method, URI uri, Function<? super ClientHttpRequest, Mono<Void>> requestCallback) {
        // Deferring builds a fresh timer builder per subscription, so tags from one request or
        // retry never leak into another.
        return Mono.defer(() -> {

            Timer.Builder timer = Timer.builder("moderne.webclient.tunnel.request");
            timer.tag("method", method.name());
            return agentRouter.allAgents().flatMapMany(Flux::fromIterable)
                    .filter(agent -> agent.hasTool(uri.toString()))
                    .next()
                    .<ClientHttpResponse>flatMap(agent -> {
                        HttpToolConfiguration tool = Objects.requireNonNull(agent.findTool(uri.toString()));
                        RSocketTunnelClientHttpRequest req = new RSocketTunnelClientHttpRequest(new ProxyRequestMeta(method, uri, new HttpHeaders()));

                        timer.tag("origin", tool.getUrl().toString());
                        timer.tag("source", "agent");
                        timer.tag("protocol", tool.getUrl().getProtocol());

                        // The request callback must finish before execute runs, so whatever it
                        // writes into req is there when req is encoded. The tool's read timeout
                        // covers only the tunnel exchange, not the callback.
                        return requestCallback.apply(req).then(Mono.defer(() -> execute(agent, tool, req))
                                .timeout(tool.getReadTimeout()));
                    })
                    .switchIfEmpty(Mono.defer(() -> {
                        timer.tag("origin", uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
                        timer.tag("source", delegate == null ? "none" : "internet");
                        timer.tag("protocol", uri.getScheme());

                        // The 30-second timeout applies only to this fallback branch, including
                        // the delegate's whole connect.
                        return delegate == null ? Mono.just(noAgentsResponse()) :
                                delegate.connect(method, uri, requestCallback);
                    }).timeout(Duration.ofSeconds(30L)))
                    .doOnNext(res -> {
                        HttpStatusCode statusCode = res.getStatusCode();
                        // A null status code is tagged as "200" rather than leaving the tag out.
                        timer.tag("status", statusCode != null ? Integer.toString(statusCode.value()) : "200");
                    })
                    .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), timer));
        });
    }

    /**
     * Builds the reply for URIs no agent serves when there is no delegate: status 404, empty
     * headers, empty body.
     */
    private RSocketTunnelClientHttpResponse noAgentsResponse() {
        RSocketTunnelClientHttpResponse response = new RSocketTunnelClientHttpResponse();
        response.setBody(Flux.empty());
        response.setProxyResponseMeta(new ProxyResponseMeta(HttpStatus.NOT_FOUND, new HttpHeaders()));
        return response;
    }

    /**
     * Returns the response only after the whole reply stream completes, because of then(). The
     * body is the same cached stream, so the caller can still read every body chunk after the
     * stream has been drained here.
     */
    private Mono<? extends ClientHttpResponse> execute(Agent agent, HttpToolConfiguration tool, RSocketTunnelClientHttpRequest req) {
        RSocketTunnelClientHttpResponse response = new RSocketTunnelClientHttpResponse();
        return Mono.defer(() -> {
            ObjectMapper objectMapper = agentRouter.getObjectMapper();

            final Flux<byte[]> byteFlux;
            // Maven tools try the "/maven" route first; any error there is counted per host and
            // the request is re-sent on "/proxy".
            if (tool instanceof MavenConfiguration) {
                byteFlux = agentRouter.retrieveFlux(agent, "/maven", req.encodeData(objectMapper), byte[].class)
                        .onErrorResume(e -> {
                            // Fall back to the generic proxy endpoint when the maven endpoint fails
                            Metrics.counter("moderne.webclient.tunnel.maven.fallback", "origin", req.getURI().getHost()).increment();
                            return agentRouter.retrieveFlux(agent, "/proxy", req.encodeData(objectMapper), byte[].class);
                        });
            } else {
                byteFlux = agentRouter.retrieveFlux(agent, "/proxy", req.encodeData(objectMapper), byte[].class);
            }

            Flux<byte[]> rsocketResponse = getProxyResponseMeta(response, byteFlux);
            response.setBody(rsocketResponse);
            return rsocketResponse.then(Mono.just(response));
        });
    }

    /**
     * Splits the agent's byte stream so that the first element is parsed as JSON ProxyResponseMeta
     * and stored on the response, and the rest is passed on as the body. For frames [meta, b1, b2]
     * the body is [b1, b2]. An empty stream passes through and never sets the meta.
     */
    private Flux<byte[]> getProxyResponseMeta(RSocketTunnelClientHttpResponse response, Flux<byte[]> byteFlux) {
        return byteFlux.switchOnFirst((signal, data) -> {
                    if (signal.hasValue()) {
                        byte[] responseMetaBytes = signal.get();
                        try {
                            response.setProxyResponseMeta(agentRouter.getObjectMapper().readValue(responseMetaBytes, ProxyResponseMeta.class));
                        } catch (IOException e) {
                            // On a meta that cannot be parsed, the response gets status 500 before
                            // the error is sent downstream.
                            response.setProxyResponseMeta(new ProxyResponseMeta(HttpStatus.INTERNAL_SERVER_ERROR, new HttpHeaders()));
                            //Agent has sent an invalid response meta or something else went wrong
                            return Flux.error(e);
                        }
                        return data.skip(1);
                    }
                    return data;
                })
                // Replay the body to every subscriber
                .cache();
    }
}
