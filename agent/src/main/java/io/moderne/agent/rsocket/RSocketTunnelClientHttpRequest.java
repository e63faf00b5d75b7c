/*
 * WebClient writes this request through writeWith or setComplete. writeWith collects the body into
 * byte arrays, one per buffer. The caller then calls encodeData, which emits the JSON-encoded
 * ProxyRequestMeta followed by those arrays. The method, URI, native request and starting headers
 * all come from the one ProxyRequestMeta. So the caller must let the write finish before calling
 * encodeData.
 */
package io.moderne.agent.rsocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.agent.httptools.ProxyRequestMeta;

import java.net.URI;
import java.util.List;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.reactive.AbstractClientHttpRequest;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A WebClient request that is written into a {@link ProxyRequestMeta} and a body held in memory,
 * to be sent through an agent as frames.
 */
public class RSocketTunnelClientHttpRequest extends AbstractClientHttpRequest {
    private final ProxyRequestMeta proxyRequestMeta;
    /**
     * Starts empty, so a request committed through setComplete encodes as the meta alone.
     */
    private List<byte[]> body = List.of();

    public RSocketTunnelClientHttpRequest(ProxyRequestMeta proxyRequestMeta) {
        super(proxyRequestMeta.headers());
        this.proxyRequestMeta = proxyRequestMeta;
    }

    /**
     * The frames to send: the encoded meta, then the body the WebClient wrote.
     */
    public Flux<byte[]> encodeData(ObjectMapper objectMapper) {
        // The body list is captured when encodeData is called, not on subscription. A call made
        // before writeWith completes therefore sends no body. JSON encoding waits until
        // subscription, so its failure becomes an error signal.
        return Mono.fromCallable(() -> objectMapper.writeValueAsBytes(proxyRequestMeta))
                .concatWith(Flux.fromIterable(body));
    }

    @Override
    public HttpMethod getMethod() {
        return proxyRequestMeta.method();
    }

    @Override
    public URI getURI() {
        return proxyRequestMeta.uri();
    }

    @Override
    public DataBufferFactory bufferFactory() {
        return DefaultDataBufferFactory.sharedInstance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getNativeRequest() {
        return (T) proxyRequestMeta;
    }

    @Override
    public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
        // doCommit applies the headers and cookies first, then runs this collection of the body.
        return doCommit(() -> Flux.from(body)
                .map(buffer -> {
                    // Each buffer is copied into its own array and released at once, so encoder
                    // buffers are not held. One incoming buffer becomes one frame.
                    byte[] bytes = new byte[buffer.readableByteCount()];
                    buffer.read(bytes);
                    DataBufferUtils.release(buffer);
                    return bytes;
                })
                .collectList()
                .doOnNext(frames -> this.body = frames)
                .then());
    }

    @Override
    public Mono<Void> writeAndFlushWith(Publisher<? extends Publisher<? extends DataBuffer>> body) {
        // Inner publishers are flattened in order. Flush boundaries are dropped because everything
        // is collected anyway.
        return writeWith(Flux.from(body).concatMap(Flux::from));
    }

    @Override
    public Mono<Void> setComplete() {
        // Commits without a body, so body keeps its empty list.
        return doCommit();
    }

    /**
     * The headers are the meta's own, so there is nothing to copy.
     */
    @Override
    protected void applyHeaders() {
    }

    @Override
    protected void applyCookies() {
        // Each cookie becomes its own Cookie header value, in name=value form.
        getCookies().values().forEach(cookies -> cookies.forEach(cookie ->
                getHeaders().add(HttpHeaders.COOKIE, cookie.toString())));
    }
}
