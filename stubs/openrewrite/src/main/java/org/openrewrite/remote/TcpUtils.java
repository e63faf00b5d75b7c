/*
 * Stand-in for a TCP helper of an outside library: only the member this project calls.
 */
package org.openrewrite.remote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

public class TcpUtils {
    private TcpUtils() {
    }

    public static int findAvailableTcpPortInternal() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
