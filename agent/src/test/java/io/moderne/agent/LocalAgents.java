package io.moderne.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.moderne.agent.cbor.CBORMapperConfiguration;
import io.moderne.stubs.gateway.GatewayStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.http.codec.cbor.Jackson2CborDecoder;
import org.springframework.http.codec.cbor.Jackson2CborEncoder;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;

/**
 * The gateway stand-in on loopback with three agents, a local HTTP server standing for their
 * tools, and an AgentRouter on a requester configured as Spring Boot configures it. Agent A has a
 * generic HTTP tool and a NuGet repository holding Recipes 1.0.0, agent B a Maven repository and
 * an empty NuGet repository, agent C a direct local connection and A's NuGet repository.
 */
public class LocalAgents implements AutoCloseable {
    public static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    public static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");
    public static final UUID C = UUID.fromString("00000000-0000-0000-0000-00000000000c");
    public static final byte[] FILE = new byte[200_000];
    static final RSocketStrategies STRATEGIES = RSocketStrategies.builder()
            .encoder(new Jackson2CborEncoder(CBORMapperConfiguration.cborMapper(), MediaType.APPLICATION_CBOR))
            .decoder(new Jackson2CborDecoder(CBORMapperConfiguration.cborMapper(), MediaType.APPLICATION_CBOR))
            .build();

    static {
        Arrays.fill(FILE, (byte) 'f');
        Metrics.addRegistry(new SimpleMeterRegistry());
    }

    final HttpServer http;
    public final String httpUrl;
    final GatewayStub gateway;
    public final RSocketRequester requester;
    public final AgentRouter router;

    /**
     * With no agents file given, the three agents above.
     */
    LocalAgents(Path dir, String agentsJson) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", LocalAgents::answer);
        http.start();
        httpUrl = "http://localhost:" + http.getAddress().getPort();

        Path nugetA = dir.resolve("nuget-a");
        Files.createDirectories(nugetA.resolve("recipes/1.0.0"));
        Files.writeString(nugetA.resolve("recipes/1.0.0/recipes.1.0.0.nupkg"), "package");
        Files.createDirectories(dir.resolve("nuget-b"));
        Path agents = dir.resolve("agents.json");
        Files.writeString(agents, agentsJson != null ? agentsJson : """
                {"etag": "%s", "agents": [
                  {"id": "%s", "nickname": "a", "genericHttpToolConfigurations": [{"url": "%s/tool"}],
                   "nugetConfigurations": [{"url": "%s/nuget/index.json", "localRepository": "%s"}]},
                  {"id": "%s", "nickname": "b", "mavenConfigurations": [{"url": "%s/maven"}],
                   "nugetConfigurations": [{"url": "%s/nuget/index.json", "localRepository": "%s"}]},
                  {"id": "%s", "nickname": "c", "directLocalConnection": true,
                   "nugetConfigurations": [{"url": "%s/nuget/index.json", "localRepository": "%s"}]}
                ]}
                """.formatted(UUID.randomUUID(), A, httpUrl, httpUrl, nugetA, B, httpUrl, httpUrl, dir.resolve("nuget-b"),
                C, httpUrl, nugetA));

        gateway = GatewayStub.start(agents, "localhost", 0);
        requester = RSocketRequester.builder()
                .rsocketStrategies(STRATEGIES)
                .dataMimeType(MediaType.APPLICATION_CBOR)
                .tcp("localhost", gateway.port());
        router = new AgentRouter(requester, CBORMapperConfiguration.cborMapper());
    }

    public Agent agent(UUID id) {
        return router.allAgents().block().stream().filter(agent -> agent.getId().equals(id)).findFirst().orElseThrow();
    }

    /**
     * /tool/echo answers 201 with the request's body and its X-Test header, /tool/file a 200 KB
     * body, /maven/** a POM, /other "direct", anything else 404 "not here".
     */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/tool/echo")) {
            status = 201;
            exchange.getResponseHeaders().add("X-Echo", exchange.getRequestMethod() + " " +
                                                        exchange.getRequestHeaders().getFirst("X-Test"));
            body = exchange.getRequestBody().readAllBytes();
        } else if (path.equals("/tool/file")) {
            body = FILE;
        } else if (path.startsWith("/maven/")) {
            body = "<project/>".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/other")) {
            body = "direct".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = "not here".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        router.dispose();
        gateway.close();
        http.stop(0);
    }

    public static LocalAgents start(Path dir) {
        return start(dir, null);
    }

    public static LocalAgents start(Path dir, String agentsJson) {
        try {
            return new LocalAgents(dir, agentsJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
