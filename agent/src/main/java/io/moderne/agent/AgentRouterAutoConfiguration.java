/*
 * Provides an AgentRouter bean whose RSocket requester reaches the agent through a transport
 * picked from Eureka: first an API gateway instance that is UP, then, outside production only, a
 * registered agent that is UP, and otherwise the gateway anyway. The transport sits behind a
 * swappable delegate, so later connections can follow a target that has been resolved again. One
 * backoff policy, built per reason, drives both the connector's own reconnects and a watcher that
 * subscribes again after every close.
 */
package io.moderne.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.netflix.appinfo.InstanceInfo;

import io.micrometer.core.instrument.Metrics;
import io.moderne.common.DeployedEnvironment;
import io.moderne.common.ModerneMicroservice;
import io.moderne.common.rpc.EurekaClientTransport;
import io.rsocket.DuplexConnection;
import io.rsocket.RSocket;
import io.rsocket.transport.ClientTransport;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.netflix.eureka.EurekaDiscoveryClient;
import org.springframework.cloud.netflix.eureka.EurekaServiceInstance;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.rsocket.RSocketRequester;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;
import reactor.util.retry.RetryBackoffSpec;

@AutoConfiguration
@ConditionalOnClass(ModerneMicroservice.class)
public class AgentRouterAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(AgentRouterAutoConfiguration.class);

    @Bean
    public AgentRouter agentRouter(EurekaDiscoveryClient eurekaClient,
                                   RSocketRequester.Builder rsocketRequesterBuilder,
                                   @Qualifier("cborMapper") ObjectMapper cborMapper) {
        // The target is resolved once here. Outside production each retry replaces it; in
        // production it stays fixed for the bean's lifetime.
        DelegatingClientTransport delegatingClientTransport = new DelegatingClientTransport(agentClientTransport(eurekaClient));
        Function<String, RetryBackoffSpec> reconnectSpec = (String reason) ->
                Retry.backoff(DeployedEnvironment.whereAmI().isProd() ? Long.MAX_VALUE : 3, Duration.ofSeconds(10))
                    .maxBackoff(Duration.ofMinutes(1))
                    .doBeforeRetry(retrySignal -> {
                        if (DeployedEnvironment.whereAmI().isProd()) {
                            logger.info("Reconnecting to agent due to retrySignal {}: {}", reason, retrySignal);
                        } else {
                            logger.debug("Reconnecting to agent due to retrySignal {}: {}", reason, retrySignal);

                            // outside production, re-resolve the target before the next attempt
                            delegatingClientTransport.update(agentClientTransport(eurekaClient));
                        }
                        // The counter is recorded for every retry in every environment. The
                        // exception tag is the failure's simple class name, so all failures of one
                        // type share a series.
                        Metrics.counter("moderne.agent.connect.retry",
                                "exception", retrySignal.failure().getClass().getSimpleName(),
                                "outcome.reason", reason
                        ).increment();
                    });

        RSocketRequester requester =
                rsocketRequesterBuilder
                        .rsocketConnector(c -> c
                                .fragment(16384)
                                .reconnect(reconnectSpec.apply("connector-close")))
                        .transport(delegatingClientTransport);

        // Subscribing here connects eagerly at startup. Each time a connection closes, repeat
        // subscribes to the source again to obtain a new one. Because repeat never completes by
        // itself, the terminate hook fires only once retryWhen gives up on an error, which outside
        // production happens after three attempts.
        requester.rsocketClient().source()
                .flatMap(RSocket::onClose)
                .repeat()
                .retryWhen(reconnectSpec.apply("client-close"))
                .doOnTerminate(() -> logger.warn("RSocket connection terminated. If this is happening " +
                        "locally. First start agent or both agent and API gateway"))
                .subscribe();

        return new AgentRouter(requester, cborMapper);
    }

    /**
     * Each call builds a new EurekaClientTransport. The agent is chosen only when no gateway
     * instance is UP.
     */
    private ClientTransport agentClientTransport(EurekaDiscoveryClient eurekaClient) {
        ClientTransport clientTransport = getApiGatewayTransport(eurekaClient);
        if (clientTransport != null) {
            return clientTransport;
        }

        clientTransport = getAgentTransport(eurekaClient);
        if (clientTransport != null) {
            return clientTransport;
        }

        // Fall back to the API gateway when nothing is up yet
        return new EurekaClientTransport(eurekaClient, ModerneMicroservice.ModerneApiGateway);
    }

    private @Nullable ClientTransport getAgentTransport(EurekaDiscoveryClient eurekaClient) {
        // In production the agent is never contacted directly, so only the gateway route is used.
        if (DeployedEnvironment.whereAmI().isNotProd()) {
            for (ServiceInstance instance : eurekaClient.getInstances("moderne-agent")) {
                // This assumes the discovery client yields EurekaServiceInstance objects. A single
                // UP instance is enough, and the returned transport is keyed by service, not by
                // that instance.
                if (((EurekaServiceInstance) instance).getInstanceInfo().getStatus() == InstanceInfo.InstanceStatus.UP) {
                    return new EurekaClientTransport(eurekaClient, ModerneMicroservice.ModerneAgent);
                }
            }
        }
        return null;
    }

    private @Nullable ClientTransport getApiGatewayTransport(EurekaDiscoveryClient eurekaClient) {
        for (ServiceInstance instance : eurekaClient.getInstances("moderne-api-gateway")) {
            if (((EurekaServiceInstance) instance).getInstanceInfo().getStatus() == InstanceInfo.InstanceStatus.UP) {
                return new EurekaClientTransport(eurekaClient, ModerneMicroservice.ModerneApiGateway);
            }
        }
        return null;
    }

    /**
     * connect reads the current delegate on each call, so update only affects connections opened
     * afterwards, and an open connection keeps its transport. The AtomicReference makes the swap
     * visible to connecting threads.
     */
    private static class DelegatingClientTransport implements ClientTransport {
        private final AtomicReference<ClientTransport> delegate;

        private DelegatingClientTransport(ClientTransport delegate) {
            this.delegate = new AtomicReference<>(delegate);
        }

        @Override
        public Mono<DuplexConnection> connect() {
            return delegate.get().connect();
        }

        public synchronized void update(ClientTransport clientTransport) {
            delegate.set(clientTransport);
        }
    }
}
