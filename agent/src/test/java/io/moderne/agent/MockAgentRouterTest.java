package io.moderne.agent;

import io.moderne.agent.httptools.GenericHttpToolConfiguration;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static io.moderne.agent.AgentTest.url;
import static org.assertj.core.api.Assertions.assertThat;

class MockAgentRouterTest {
    @Test
    void answersFromItsFixedAgents() {
        GenericHttpToolConfiguration tool = new GenericHttpToolConfiguration();
        tool.setUrl(url("https://tools.example.com/api"));
        Agent withTool = Agent.builder().id(UUID.randomUUID()).genericHttpToolConfigurations(List.of(tool)).build();
        Agent without = Agent.builder().id(UUID.randomUUID()).build();

        MockAgentRouter router = new MockAgentRouter(withTool, without);

        assertThat(router.allAgents().block()).containsExactly(withTool, without);
        assertThat(router.agentsForOrigin("https://tools.example.com/api/v1").collectList().block()).containsExactly(withTool);
        assertThat(router.apiOriginForOrigin("https://tools.example.com/api/v1").block()).isEqualTo("tools.example.com/api");
    }
}
