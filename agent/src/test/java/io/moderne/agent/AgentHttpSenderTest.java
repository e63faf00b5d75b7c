/*
 * Checks that AgentHttpSender, built over the local agent router from WithLocalAgents, relays
 * requests to test tool endpoints and returns their status and body. The tests cover three paths:
 * small replies, replies from a sender built with true for large files, and the direct path used
 * when no agent serves the host. The helpers build requests that carry a single X-Test header and
 * read bodies as UTF-8.
 */
package io.moderne.agent;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.openrewrite.ipc.http.HttpSender;

import static io.moderne.agent.AgentTest.url;
import static org.assertj.core.api.Assertions.assertThat;

class AgentHttpSenderTest extends WithLocalAgents {
    @Test
    void smallFilesComeBackWithTheirStatusAndBody() throws IOException {
        HttpSender sender = new AgentHttpSender(local.router);

        // The echo endpoint answers 201 with the request body, which shows the body makes the
        // round trip.
        try (HttpSender.Response response = sender.send(request(HttpSender.Method.POST, local.httpUrl + "/tool/echo", "hello"))) {
            assertThat(response.getCode()).isEqualTo(201);
            assertThat(body(response)).isEqualTo("hello");
        }
        // An error status comes back as an ordinary response with its body, not as an exception.
        try (HttpSender.Response response = sender.send(request(HttpSender.Method.GET, local.httpUrl + "/tool/missing", ""))) {
            assertThat(response.getCode()).isEqualTo(404);
            assertThat(body(response)).isEqualTo("not here");
        }
        // A request with a null method is still sent and still answered.
        try (HttpSender.Response response = sender.send(request(null, local.httpUrl + "/tool/echo", ""))) {
            assertThat(response.getCode()).isEqualTo(201);
        }
    }

    @Test
    void largeFilesComeBackThroughADownload() throws IOException {
        HttpSender sender = new AgentHttpSender(local.router, true);

        try (HttpSender.Response response = sender.send(request(HttpSender.Method.GET, local.httpUrl + "/tool/file", ""))) {
            assertThat(response.getCode()).isEqualTo(200);
            // The bytes must equal LocalAgents.FILE exactly, so the download has to arrive whole.
            assertThat(response.getBody().readAllBytes()).isEqualTo(LocalAgents.FILE);
        }
        // With the large-file sender, an error reply still carries its short body.
        try (HttpSender.Response response = sender.send(request(HttpSender.Method.GET, local.httpUrl + "/tool/missing", ""))) {
            assertThat(response.getCode()).isEqualTo(404);
            assertThat(body(response)).isEqualTo("not here");
        }
    }

    /**
     * With no agent for the host the request goes out directly, and a host it can't reach, here a
     * TLS server that fails every handshake, reads as 404.
     */
    @Test
    void noAgentForAnUnreachableHostGives404() throws IOException {
        // Port 0 on loopback picks a free port, so no fixed port can clash.
        try (SSLServerSocket tls = (SSLServerSocket) SSLServerSocketFactory.getDefault()
                .createServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Closing the server socket at the end of the try makes accept throw on every pass,
            // and the daemon flag keeps this thread from holding the JVM open.
            Thread server = new Thread(() -> {
                while (!tls.isClosed()) {
                    try (SSLSocket socket = (SSLSocket) tls.accept()) {
                        socket.startHandshake();
                    } catch (IOException ignored) {
                        // every handshake fails: this server has no key
                    }
                }
            });
            server.setDaemon(true);
            server.start();

            String unreachable = "https://localhost:" + tls.getLocalPort() + "/x";
            // Both sender setups turn the failed handshake into a 404 instead of an exception.
            assertThat(new AgentHttpSender(local.router).send(request(HttpSender.Method.GET, unreachable, "")).getCode()).isEqualTo(404);
            assertThat(new AgentHttpSender(local.router, true).send(request(HttpSender.Method.GET, unreachable, "")).getCode()).isEqualTo(404);
        }
    }

    static HttpSender.Request request(HttpSender.Method method, String url, String body) {
        // An empty body string becomes an empty byte array.
        return new HttpSender.Request(url(url), method, Map.of("X-Test", "t"), body.getBytes(StandardCharsets.UTF_8));
    }

    static String body(HttpSender.Response response) throws IOException {
        try (InputStream body = response.getBody()) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
