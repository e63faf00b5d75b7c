/*
 * Stand-in for the gateway that relays a service's RSocket requests to the agents. It is not the
 * real gateway: it knows the agents from a JSON file and does their work itself (AgentStub).
 */
package io.moderne.stubs.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import io.netty.buffer.ByteBuf;
import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.SocketAcceptor;
import io.rsocket.core.RSocketServer;
import io.rsocket.metadata.CompositeMetadata;
import io.rsocket.metadata.RoutingMetadata;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.transport.netty.server.CloseableChannel;
import io.rsocket.transport.netty.server.TcpServerTransport;
import io.rsocket.util.DefaultPayload;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Takes what a Spring RSocketRequester sends (CBOR data, the route in composite metadata). It
 * answers /agents with the agents file, and relays /requestResponse/{agent}{route},
 * /requestResponsePayload/..., /requestStream/..., /requestStreamPayload/... and
 * /requestChannel/... to the named agent. A bare route goes to the agent with a direct local
 * connection.
 */
public class GatewayStub implements AutoCloseable {
    private static final Pattern RELAY = Pattern.compile(
            "/(?:requestResponse|requestResponsePayload|requestStream|requestStreamPayload|requestChannel)/([0-9a-fA-F-]{36})(/.*)");

    private final ObjectMapper cbor = new CBORMapper();
    private final JsonNode allAgents;
    private final AgentStub agentStub = new AgentStub(cbor);
    private final CloseableChannel channel;

    private GatewayStub(Path agentsFile, String host, int port) throws IOException {
        this.allAgents = new ObjectMapper().readTree(agentsFile.toFile());
        this.channel = RSocketServer.create(SocketAcceptor.with(new Relay()))
                .bind(TcpServerTransport.create(host, port))
                .block();
    }

    /**
     * Starts on the given port of the host; port 0 takes a free one.
     */
    public static GatewayStub start(Path agentsFile, String host, int port) throws IOException {
        return new GatewayStub(agentsFile, host, port);
    }

    public int port() {
        return channel.address().getPort();
    }

    @Override
    public void close() {
        channel.dispose();
        channel.onClose().block();
    }

    private class Relay implements RSocket {
        @Override
        public Mono<Payload> requestResponse(Payload payload) {
            return route(route(payload), Flux.just(data(payload))).next().map(DefaultPayload::create);
        }

        @Override
        public Flux<Payload> requestStream(Payload payload) {
            return route(route(payload), Flux.just(data(payload))).map(DefaultPayload::create);
        }

        @Override
        public Flux<Payload> requestChannel(Publisher<Payload> payloads) {
            return Flux.from(payloads).switchOnFirst((first, all) -> first.hasValue() ?
                    route(route(first.get()), all.map(GatewayStub::data)) : all.map(GatewayStub::data)
            ).map(DefaultPayload::create);
        }
    }

    private Flux<byte[]> route(String route, Flux<byte[]> data) {
        try {
            if (route.equals("/agents")) {
                return Flux.just(cbor.writeValueAsBytes(allAgents));
            }
            Matcher relay = RELAY.matcher(route);
            if (relay.matches()) {
                String id = UUID.fromString(relay.group(1)).toString();
                return agentStub.handle(agent(agent -> id.equalsIgnoreCase(agent.path("id").asText()), "agent " + id),
                        relay.group(2), data);
            }
            return agentStub.handle(agent(agent -> agent.path("directLocalConnection").asBoolean(),
                    "agent with a direct local connection"), route, data);
        } catch (Exception e) {
            return Flux.error(e);
        }
    }

    private JsonNode agent(Predicate<JsonNode> filter, String description) {
        for (JsonNode agent : allAgents.path("agents")) {
            if (filter.test(agent)) {
                return agent;
            }
        }
        throw new IllegalArgumentException("Unknown " + description);
    }

    private static String route(Payload payload) {
        for (CompositeMetadata.Entry entry : new CompositeMetadata(payload.metadata(), false)) {
            if (WellKnownMimeType.MESSAGE_RSOCKET_ROUTING.getString().equals(entry.getMimeType())) {
                for (String tag : new RoutingMetadata(entry.getContent())) {
                    return tag;
                }
            }
        }
        throw new IllegalArgumentException("No route in the metadata");
    }

    private static byte[] data(Payload payload) {
        try {
            ByteBuf data = payload.data();
            byte[] bytes = new byte[data.readableBytes()];
            data.readBytes(bytes);
            return bytes;
        } finally {
            payload.release();
        }
    }
}
