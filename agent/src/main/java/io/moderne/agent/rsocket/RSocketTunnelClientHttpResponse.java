package io.moderne.agent.rsocket;

import io.moderne.agent.httptools.ProxyResponseMeta;

import lombok.Setter;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseCookie;
import org.springframework.http.client.reactive.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Flux;

/**
 * An agent's answer to a tunnelled request: status and headers from its {@link ProxyResponseMeta},
 * the body from the byte frames after it. Cookies are left in the Set-Cookie headers.
 */
@Setter
public class RSocketTunnelClientHttpResponse implements ClientHttpResponse {
    private ProxyResponseMeta proxyResponseMeta;
    private Flux<byte[]> body;

    @Override
    public HttpStatusCode getStatusCode() {
        return proxyResponseMeta.status();
    }

    @Override
    public HttpHeaders getHeaders() {
        return proxyResponseMeta.headers();
    }

    @Override
    public MultiValueMap<String, ResponseCookie> getCookies() {
        return new LinkedMultiValueMap<>();
    }

    @Override
    public Flux<DataBuffer> getBody() {
        return body.map(DefaultDataBufferFactory.sharedInstance::wrap);
    }
}
