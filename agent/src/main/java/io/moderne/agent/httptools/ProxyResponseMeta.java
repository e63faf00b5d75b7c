package io.moderne.agent.httptools;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * The first frame of an agent's answer to a tunnelled request; the body frames follow it. The
 * status reads as null when the agent sends one this code does not know.
 */
public record ProxyResponseMeta(@Nullable HttpStatus status, HttpHeaders headers) {
}
