package io.moderne.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.exception.NoAgentsException;
import io.moderne.common.DeployedEnvironment;
import io.moderne.metrics.ReactorMetrics;
import io.rsocket.exceptions.ConnectionErrorException;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.reactivestreams.Publisher;
import org.springframework.messaging.rsocket.RSocketRequester;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Signal;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * A thin wrapper over the raw RSocketRequester class that routes incoming requests through to one of the Agents
 * momentarily connected to this Moderne API.
 */
public class AgentRouter implements Disposable {
    private final RSocketRequester requester;

    @Getter
    private final ObjectMapper objectMapper;

    /**
     * Sent with every /agents request and replaced by the ETag of each reply.
     */
    private UUID listAgentsEtag = UUID.randomUUID();

    /**
     * Built on the first call and reused afterwards.
     */
    private Mono<List<Agent>> agents = null;

    private final Object[] lock = new Object[]{};

    public AgentRouter(RSocketRequester requester, ObjectMapper objectMapper) {
        this.requester = requester;
        this.objectMapper = objectMapper;
    }

    public Mono<List<Agent>> allAgents() {
        return allAgents(Schedulers.boundedElastic());
    }

    /**
     * The Mono is built once, so the scheduler given on the first call applies to all later calls.
     * Mono.cache(Duration) keeps the list, or an error, for 10 seconds. The first subscription
     * after that fetches again.
     */
    public synchronized Mono<List<Agent>> allAgents(Scheduler publishOn) {
        if (this.agents == null) {
            // One list instance is refilled in place on every refresh and returned each time. It
            // is also the fallback when a lookup ends empty: the last known agents, or an empty
            // list before any success. Copy-on-write keeps iterations over an earlier emission
            // intact.
            List<Agent> agents = new CopyOnWriteArrayList<>();
            this.agents = requester.route("/agents")
                    .data(Mono.fromSupplier(() -> listAgentsEtag == null ? UUID.randomUUID() : listAgentsEtag))
                    .retrieveMono(AllAgents.class)
                    .map(allAgents -> {
                        agents.clear();
                        agents.addAll(allAgents.getAgents());
                        listAgentsEtag = allAgents.getETag();
                        // Shuffled so the order in which agents are tried, and the agent chosen by
                        // apiOriginForOrigin, differ between refreshes.
                        Collections.shuffle(agents);
                        return agents;
                    })
                    .onErrorResume(t -> {
                        // Keep-alive timeouts are counted separately from other lookup errors.
                        if (t instanceof ConnectionErrorException && t.getMessage() != null &&
                                t.getMessage().contains("No keep-alive acks for")) {
                            Metrics.counter("moderne.agent.router.no.keep.alive.acks").increment();
                        }

                        // Outside production a failed lookup falls back to the last known agent list
                        return DeployedEnvironment.whereAmI().isNotProd() ? Mono.empty() : Mono.error(t);
                    })
                    .defaultIfEmpty(agents)
                    .doOnNext(a -> Metrics.counter("moderne.agent.router.get.agents").increment())
                    .publishOn(publishOn)
                    .cache(Duration.ofSeconds(10));
        }
        return this.agents;
    }

    /**
     * Filter all the agents currently live by some arbitrary filter predicate
     */
    public Flux<Agent> agents(Predicate<Agent> agentFilter) {
        // Errors with NoAgentsException when no agent matches.
        return agentsInternal(agentFilter, null);
    }

    /**
     * Find the agents that have a tool configured for the given origin.
     */
    public Flux<Agent> agentsForOrigin(String origin) {
        return agentsInternal(agent -> agent.hasTool(origin), origin);
    }

    /**
     * Find the API URL that can be used to make requests to the given origin.
     */
    public Mono<String> apiOriginForOrigin(String origin) {
        // Takes the last matching agent in shuffled order. The result is empty if that agent has
        // no tool for the origin.
        return agentsForOrigin(origin)
                .last()
                .mapNotNull(agent -> agent.findTool(origin))
                .map(HttpToolConfiguration::getApiUrl);
    }

    /**
     * Metrics are recorded before the empty check. An empty result becomes NoAgentsException,
     * naming the origin when one is given.
     */
    private Flux<Agent> agentsInternal(Predicate<Agent> agentFilter, @Nullable String origin) {
        return allAgents()
                .flatMapMany(Flux::fromIterable)
                .filter(agentFilter)
                .transform(ReactorMetrics.recordFluxMetrics(Timer.start(), Timer.builder("moderne.agent.find.agents")))
                .switchIfEmpty(Flux.error(origin == null ? new NoAgentsException() : new NoAgentsException(origin)));
    }

    /**
     * Take a flux of Monos and return the first value produced by any of them. If none of them produces a
     * value, the outcome of the last mono is returned instead.
     *
     * @param op The source flux
     * @param <T>    The type data type.
     * @return A mono of the first value produced by any mono in the input flux.
     */
    public static <T> Mono<T> firstValue(Flux<Mono<T>> op) {
        return op
                .transform(AgentRouter.firstValue())
                .next()
                .flatMap(Function.identity());
    }

    public <T> Mono<T> retrieveFirstValue(Predicate<Agent> filter, String route, @Nullable Object data, Class<T> dataType) {
        // All matching agents are queried at once. The first value wins and next() cancels the
        // remaining requests.
        return AgentRouter.firstValue(agents(filter).map(agent -> retrieveMono(agent, route, data, dataType)));
    }

    public static <T> Function<Flux<Mono<T>>, Flux<Mono<T>>> firstValue() {
        return f -> {
            // Materializing turns each error into a signal that is filtered out, so one failing
            // agent does not end the race. cache(1) keeps the last Mono for the case where none
            // yields a value. That Mono is then subscribed again to reproduce its outcome, so a
            // cold request runs a second time. An empty input gives an empty result.
            Flux<Mono<T>> rememberLast = f.cache(1);
            return rememberLast
                    .flatMap(Mono::materialize)
                    .filter(Signal::hasValue)
                    .<T>dematerialize()
                    .map(Mono::just)
                    .next()
                    .switchIfEmpty(rememberLast.next())
                    .flux();
        };
    }

    /**
     * Take a flux of Fluxes and return a Mono of a flux. The returned flux is the cached contents of the first
     * flux in the input flux to complete successfully, so it can be replayed.
     *
     * @param op The source flux
     * @param <T>    The type data type.
     * @return A mono of the cached contents of the first flux in the input flux to complete.
     */
    public static <T> Mono<Flux<T>> firstValues(Flux<Flux<T>> op) {
        return op
                .transform(AgentRouter.firstValues())
                .next();
    }

    public <T> Mono<Flux<T>> retrieveFirstValues(Predicate<Agent> filter, String route, @Nullable Object data, Class<T> dataType) {
        return AgentRouter.firstValues(agents(filter).map(agent -> retrieveFlux(agent, route, data, dataType)));
    }

    public static <T> Function<Flux<Flux<T>>, Flux<Flux<T>>> firstValues() {
        // Each inner flux is cached in full, and its Mono emits only once it completes. So "first"
        // means first to complete successfully, and its whole contents are held in memory.
        return f -> AgentRouter.firstValue(
                        f.map(f2 -> {
                            // Cache the inner flux so it can be replayed once it has completed
                            Flux<T> remember = f2.cache();
                            return remember.then(Mono.just(remember));
                        }))
                .flux();
    }

    public <T> Function<Flux<Agent>, Flux<Mono<T>>> retrieveMono(String route, Class<T> dataType) {
        return retrieveMono(route, null, dataType);
    }

    public <T> Function<Flux<Agent>, Flux<Mono<T>>> retrieveMono(String route, @Nullable Object data, Class<T> dataType) {
        return agents -> agents.map(agent -> retrieveMono(agent, route, data, dataType));
    }

    /**
     * A direct local connection uses the route as is. Otherwise the route is appended to the agent
     * id under a request-response relay route. SLO buckets are 100 ms, 1 s and 10 s. Downstream
     * operators run on boundedElastic.
     */
    public <T> Mono<T> retrieveMono(Agent agent, String route, @Nullable Object data, Class<T> dataType) {
        Timer.Sample start = Timer.start();
        Timer.Builder timer = Timer.builder("rsocket.client.requests")
                .tag("route", route)
                .serviceLevelObjectives(Duration.ofMillis(100), Duration.ofMillis(1000), Duration.ofMillis(10000));
        Mono<T> response;
        if (data == null) {
            response = (agent.isDirectLocalConnection() ?
                    requester.route(route) :
                    requester.route("/requestResponse/{agent}{route}", agent.getId(), route)
            ).retrieveMono(dataType);
        } else {
            response = (agent.isDirectLocalConnection() ?
                    requester.route(route) :
                    requester.route("/requestResponsePayload/{agent}{route}", agent.getId(), route)
            ).data(data).retrieveMono(dataType);
        }
        return response
                .transform(ReactorMetrics.recordMonoMetrics(start, timer))
                .publishOn(Schedulers.boundedElastic());
    }

    public <T> Function<Flux<Agent>, Flux<Flux<T>>> retrieveFlux(String route, Class<T> dataType) {
        return retrieveFlux(route, null, dataType);
    }

    public <T> Function<Flux<Agent>, Flux<Flux<T>>> retrieveFlux(String route, @Nullable Object data, Class<T> dataType) {
        return agents -> agents.map(agent -> retrieveFlux(agent, route, data, dataType));
    }

    public <T> Flux<T> retrieveFlux(Agent agent, String route, @Nullable Object data, Class<T> dataType) {
        Timer.Sample start = Timer.start();
        Timer.Builder timer = Timer.builder("rsocket.client.requests")
                .tag("route", route)
                .serviceLevelObjectives(Duration.ofMillis(100), Duration.ofMillis(1000), Duration.ofMillis(10000));
        Flux<T> response;
        if (data == null) {
            response = (agent.isDirectLocalConnection() ?
                    requester.route(route) :
                    requester.route("/requestStream/{agent}{route}", agent.getId(), route)
            ).retrieveFlux(dataType);
        } else {
            // Publisher data opens a channel so it streams to the agent. Any other data goes as a
            // single payload.
            response = (agent.isDirectLocalConnection() ?
                    requester.route(route) :
                    requester.route((data instanceof Publisher ? "/requestChannel" : "/requestStreamPayload") + "/{agent}{route}", agent.getId(), route)
            ).data(data).retrieveFlux(dataType);
        }
        return response
                .transform(ReactorMetrics.recordFluxMetrics(start, timer))
                .publishOn(Schedulers.boundedElastic());
    }

    @Override
    public void dispose() {
        requester.dispose();
    }
}
