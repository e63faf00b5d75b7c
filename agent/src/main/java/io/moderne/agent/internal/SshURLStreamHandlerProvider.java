/*
 * Supplies a handler for the ssh scheme so that, when loaded as a provider, ssh URLs can be
 * constructed; opening a connection on one always throws.
 */
package io.moderne.agent.internal;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

import org.jspecify.annotations.Nullable;

public class SshURLStreamHandlerProvider extends URLStreamHandlerProvider {
    @Override
    public @Nullable URLStreamHandler createURLStreamHandler(String protocol) {
        if ("ssh".equals(protocol)) {
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        }
        // Returning null leaves every other protocol to the remaining handler lookup.
        return null;
    }
}
