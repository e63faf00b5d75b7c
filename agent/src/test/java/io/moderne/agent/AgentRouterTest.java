package io.moderne.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.agent.cbor.CBORMapperConfiguration;
import io.moderne.agent.exception.NoAgentsException;
import io.moderne.agent.packagemanagement.PackageInstallCommand;
import io.moderne.agent.packagemanagement.PackageInstallToZipResult;
import io.netty.buffer.ByteBufUtil;
import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.util.DefaultPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.util.MimeType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.test.scheduler.VirtualTimeScheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AgentRouterTest extends WithLocalAgents {
    static final PackageInstallCommand RECIPES = new PackageInstallCommand("Recipes", "1.0.0");

    @Test
    void listsFiltersAndFindsAgentsForAnOrigin() {
        AgentRouter router = local.router;
        assertThat(router.allAgents().block()).extracting(Agent::getId)
                .containsExactlyInAnyOrder(LocalAgents.A, LocalAgents.B, LocalAgents.C);
        assertThat(router.agents(agent -> "b".equals(agent.getNickname())).collectList().block())
                .extracting(Agent::getId).containsExactly(LocalAgents.B);

        String origin = local.httpUrl + "/tool/echo";
        assertThat(router.agentsForOrigin(origin).collectList().block()).extracting(Agent::getId).containsExactly(LocalAgents.A);
        assertThat(router.apiOriginForOrigin(origin).block()).isEqualTo(local.httpUrl.substring("http://".length()) + "/tool");

        assertThatThrownBy(() -> router.agentsForOrigin("https://nowhere.example.com/x").blockLast())
                .isInstanceOf(NoAgentsException.class)
                .hasMessage("No matching agents found for https://nowhere.example.com/x.");
        assertThatThrownBy(() -> router.agents(agent -> false).blockLast()).isInstanceOf(NoAgentsException.class);
    }

    @Test
    void eachAgentsRequestSendsTheLastReplysEtag() {
        ObjectMapper cbor = CBORMapperConfiguration.cborMapper();
        List<UUID> sent = new CopyOnWriteArrayList<>();
        RSocket gateway = new RSocket() {
            @Override
            public Mono<Payload> requestResponse(Payload payload) {
                return Mono.fromCallable(() -> {
                    sent.add(cbor.readValue(ByteBufUtil.getBytes(payload.sliceData()), UUID.class));
                    return DefaultPayload.create(cbor.writeValueAsBytes(new AllAgents(new UUID(0, sent.size()), List.of())));
                });
            }
        };
        VirtualTimeScheduler time = VirtualTimeScheduler.getOrSet();
        try {
            AgentRouter router = new AgentRouter(RSocketRequester.wrap(gateway, MediaType.APPLICATION_CBOR,
                    MimeType.valueOf(WellKnownMimeType.MESSAGE_RSOCKET_COMPOSITE_METADATA.getString()), LocalAgents.STRATEGIES), cbor);
            router.allAgents(Schedulers.immediate()).block();
            time.advanceTimeBy(Duration.ofSeconds(11));
            router.allAgents().block();
        } finally {
            VirtualTimeScheduler.reset();
        }
        assertThat(sent).hasSize(2).element(1).isEqualTo(new UUID(0, 1));
    }

    @Test
    void retrievesThroughTheRelayRoutesAndDirectly() throws Exception {
        AgentRouter router = local.router;
        Agent a = local.agent(LocalAgents.A);

        // /requestResponsePayload, then /requestStreamPayload
        PackageInstallToZipResult result = router.retrieveMono(a, "/nuget/install", RECIPES, PackageInstallToZipResult.class).block();
        assertThat(result.packageName()).isEqualTo("Recipes");
        assertThat(result.indexUrl()).isEqualTo(local.httpUrl + "/nuget/index.json");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        router.retrieveFlux(a, "/nuget/download", result, byte[].class).toIterable().forEach(zip::writeBytes);
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            assertThat(entries.getNextEntry().getName()).isEqualTo("recipes/1.0.0/recipes.1.0.0.nupkg");
        }

        // /requestResponse and /requestStream reach the agent, which knows no /ping
        assertThatThrownBy(() -> router.retrieveMono(a, "/ping", null, String.class).block()).hasMessageContaining("Unknown route /ping");
        assertThatThrownBy(() -> router.retrieveFlux(a, "/ping", null, String.class).blockLast()).hasMessageContaining("Unknown route /ping");
        // B's repository lacks the package
        assertThatThrownBy(() -> router.retrieveMono(local.agent(LocalAgents.B), "/nuget/install", RECIPES, PackageInstallToZipResult.class).block())
                .hasMessageContaining("not on agent " + LocalAgents.B);
        assertThatThrownBy(() -> router.retrieveMono(Agent.builder().id(UUID.randomUUID()).build(), "/nuget/install", RECIPES,
                PackageInstallToZipResult.class).block()).hasMessageContaining("Unknown agent");

        // C is reached by the bare route
        assertThat(router.retrieveMono(local.agent(LocalAgents.C), "/nuget/install", RECIPES, PackageInstallToZipResult.class).block())
                .extracting(PackageInstallToZipResult::version).isEqualTo("1.0.0");
    }

    @Test
    void firstValueTakesTheFirstValueOrGivesTheLastOutcome() {
        assertThat(local.router.retrieveFirstValue(agent -> true, "/nuget/install", RECIPES, PackageInstallToZipResult.class).block())
                .extracting(PackageInstallToZipResult::packageName).isEqualTo("Recipes");

        assertThat(AgentRouter.firstValue(Flux.just(Mono.error(new IllegalStateException("first")), Mono.just("b"), Mono.just("c"))).block())
                .isEqualTo("b");
        assertThatThrownBy(() -> AgentRouter.firstValue(Flux.just(Mono.<String>error(new IllegalStateException("first")),
                Mono.error(new IllegalStateException("last")))).block()).hasMessage("last");
        assertThat(AgentRouter.firstValue(Flux.just(Mono.<String>error(new IllegalStateException("first")), Mono.empty())).blockOptional())
                .isEmpty();

        assertThat(AgentRouter.firstValues(Flux.just(Flux.<String>error(new IllegalStateException("first")), Flux.just("x", "y")))
                .block().collectList().block()).isEqualTo(List.of("x", "y"));
        assertThatThrownBy(() -> AgentRouter.firstValues(Flux.just(Flux.just("x").concatWith(Flux.error(new IllegalStateException("x failed"))),
                Flux.<String>error(new IllegalStateException("last")))).block().blockLast()).hasMessage("last");
    }
}
