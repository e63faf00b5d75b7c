/*
 * Connection settings for a pip package index that reuse the generic HTTP tool configuration,
 * forwarding each argument to it with null as its fourth, and produce the index URL string used to
 * reach the index.
 */
package io.moderne.agent.packagemanagement.pip;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;

import jakarta.validation.constraints.NotNull;

import java.net.URL;
import java.time.Duration;

import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@NoArgsConstructor
public class PypiConfiguration extends GenericHttpToolConfiguration {

    public PypiConfiguration(
        @NotNull(message = "URL must be provided") URL url,
        @Nullable String username,
        @Nullable String password,
        @Nullable ProxyConfig proxy,
        boolean valid,
        boolean skipSsl,
        boolean skipValidateConnectivity,
        @Nullable Duration readTimeout) {
        super(url, username, password, null, proxy, valid, skipSsl, skipValidateConnectivity, readTimeout);
    }

    /**
     * Routes the URL through the inherited addBasicAuthToURL only when basic-auth credentials
     * exist; otherwise returns the URL as is.
     */
    public String determineIndexUrlWithAuth() {
        return hasBasicAuthCredentials() ? addBasicAuthToURL(getUrl().toString()) : getUrl().toString();
    }
}
