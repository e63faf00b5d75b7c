/*
 * Stands in for an AgentRouter where only allAgents is needed, returning the agents passed to its
 * constructor. List.of keeps them in an immutable list and rejects null elements.
 */
package io.moderne.agent;

import io.moderne.agent.cbor.CBORMapperConfiguration;

import java.util.List;

import org.springframework.messaging.rsocket.RSocketRequester;

import reactor.core.publisher.Mono;

public class MockAgentRouter extends AgentRouter {

    private final List<Agent> agents;

    public MockAgentRouter(Agent... agents) {
        super(RSocketRequester.builder().tcp("localhost", 1001), CBORMapperConfiguration.cborMapper());
        this.agents = List.of(agents);
    }

    @Override
    public Mono<List<Agent>> allAgents() {
        return Mono.just(agents);
    }
}
