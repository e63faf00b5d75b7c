/*
 * Supplies functions for Mono.transform or Flux.transform that stop a caller-started Timer.Sample
 * when the stream terminates. The sample is recorded under the given timer builder, tagged with
 * the outcome.
 */
package io.moderne.metrics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Function;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;

/**
 * Stops a timer sample when a Mono or Flux ends, tagged with how it ended.
 */
public final class ReactorMetrics {
    private ReactorMetrics() {
    }

    public static <T> Function<Mono<T>, Mono<T>> recordMonoMetrics(Timer.Sample sample, Timer.Builder timer) {
        return mono -> mono.doFinally(signal -> stop(sample, timer, signal));
    }

    public static <T> Function<Flux<T>, Flux<T>> recordFluxMetrics(Timer.Sample sample, Timer.Builder timer) {
        return flux -> flux.doFinally(signal -> stop(sample, timer, signal));
    }

    private static void stop(Timer.Sample sample, Timer.Builder timer, SignalType signal) {
        // doFinally signals ON_COMPLETE, ON_ERROR or CANCEL. Completion counts as success, even
        // when nothing was emitted.
        String outcome = switch (signal) {
            case ON_ERROR -> "error";
            case CANCEL -> "cancelled";
            default -> "success";
        };
        sample.stop(timer.tag("outcome", outcome).register(Metrics.globalRegistry));
    }
}
