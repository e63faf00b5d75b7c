package io.moderne.agent.httptools;

import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The first frame of a request tunnelled through an agent; the body frames follow it.
 */
public record ProxyRequestMeta(HttpMethod method, URI uri, HttpHeaders headers) {
}
