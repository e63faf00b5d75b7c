package io.moderne.agent;

import io.moderne.stubs.gateway.EurekaRegistration;
import io.moderne.stubs.gateway.EurekaServer;
import io.moderne.stubs.gateway.GatewayStub;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class AgentRouterAutoConfigurationTest {
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Service {
    }

    @Test
    void theServiceFindsTheGatewayThroughEureka(@TempDir Path dir) throws Exception {
        Path agents = dir.resolve("agents.json");
        Files.writeString(agents, """
                {"agents": [{"id": "%s", "nickname": "a"}, {"id": "%s", "nickname": "b"}]}""".formatted(LocalAgents.A, LocalAgents.B));

        int eurekaPort;
        try (ServerSocket free = new ServerSocket(0)) {
            eurekaPort = free.getLocalPort();
        }

        // the Eureka server shares this JVM's classpath, so it leaves out the library's own configuration
        try (ConfigurableApplicationContext eurekaServer = EurekaServer.start(eurekaPort, "spring.autoconfigure.exclude=" +
                                                                                 "io.moderne.agent.AgentRouterAutoConfiguration,io.moderne.agent.cbor.CBORMapperConfiguration");
             GatewayStub gateway = GatewayStub.start(agents, "localhost", 0);
             EurekaRegistration ignored = EurekaRegistration.register(EurekaServer.url(eurekaServer), "moderne-api-gateway", "localhost", gateway.port());
             ConfigurableApplicationContext service = new SpringApplicationBuilder(Service.class)
                     .web(WebApplicationType.NONE)
                     .properties("spring.application.name=service",
                             "eureka.client.service-url.defaultZone=" + EurekaServer.url(eurekaServer),
                             "eureka.client.register-with-eureka=false",
                             // the Eureka server brings Jersey, which a service doesn't have
                             "eureka.client.jersey.enabled=false")
                     .run()) {
            AgentRouter router = service.getBean(AgentRouter.class);

            assertThat(router.allAgents().block()).extracting(Agent::getNickname).containsExactlyInAnyOrder("a", "b");
        }
    }
}
