/*
 * Tests the WebClient connector that sends HTTP requests through agents over RSocket, using the
 * local agents that WithLocalAgents starts once for the class. A request is checked end to end for
 * status, headers and body. The Micrometer global registry then shows which route, /proxy or
 * /maven, carried the request. When no agent serves a URL, the connector answers 404, unless a
 * delegate connector is given, in which case the delegate makes the request directly.
 */
package io.moderne.agent.rsocket;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.WithLocalAgents;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class RSocketTunnelClientHttpConnectorTest extends WithLocalAgents {
    @Test
    void tunnelsARequestThroughTheAgentWithTheTool() {
        WebClient client = WebClient.builder().clientConnector(new RSocketTunnelClientHttpConnector(local.router)).build();

        ResponseEntity<String> echo = client.post().uri(local.httpUrl + "/tool/echo")
                .header("X-Test", "t")
                .bodyValue("hello")
                .retrieve().toEntity(String.class).block();
        assertThat(echo.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(echo.getHeaders().getFirst("X-Echo")).isEqualTo("POST t");
        assertThat(echo.getBody()).isEqualTo("hello");
        // The route's timer may be counted only just after the body arrives, so the count is
        // awaited rather than read once.
        await().untilAsserted(() -> assertThat(routeCount("/proxy")).isPositive());

        // a Maven repository goes by /maven
        assertThat(client.get().uri(local.httpUrl + "/maven/org/a/1/a-1.pom").retrieve().bodyToMono(String.class).block())
                .isEqualTo("<project/>");
        await().untilAsserted(() -> assertThat(routeCount("/maven")).isPositive());
        // find returns null for a meter that was never created, so this requires that no fallback
        // counter exists.
        assertThat(Metrics.globalRegistry.find("moderne.webclient.tunnel.maven.fallback").counter()).isNull();
    }

    @Test
    void withoutAnAgentAnswers404OrLeavesItToTheDelegate() {
        String other = local.httpUrl + "/other";
        WebClient noDelegate = WebClient.builder().clientConnector(new RSocketTunnelClientHttpConnector(local.router)).build();
        // exchangeToMono returns the 404 as a status; retrieve would turn it into an error.
        assertThat(noDelegate.get().uri(other).exchangeToMono(response -> Mono.just(response.statusCode())).block())
                .isEqualTo(HttpStatus.NOT_FOUND);

        WebClient withDelegate = WebClient.builder()
                .clientConnector(new RSocketTunnelClientHttpConnector(local.router, new ReactorClientHttpConnector()))
                .build();
        // The delegate sends the request straight to the local server, whose /other path answers
        // "direct".
        assertThat(withDelegate.get().uri(other).retrieve().bodyToMono(String.class).block()).isEqualTo("direct");
    }

    /**
     * The requests on the route so far, whatever their outcome. A request's timer stops when its
     * stream ends, which can be just after the WebClient has its answer.
     */
    static long routeCount(String route) {
        // Sums the counts of every timer with this route tag, across its other tags.
        return Metrics.globalRegistry.find("rsocket.client.requests").tag("route", route).timers().stream()
                .mapToLong(Timer::count).sum();
    }
}
