package io.moderne.agent.httpproxy;

/**
 * The proxy setting of a tool configuration. Nothing here reads its members yet.
 */
public class ProxyConfig {
}
