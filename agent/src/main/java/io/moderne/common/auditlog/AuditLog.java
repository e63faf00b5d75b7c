/*
 * Wraps a reactive operation so that one info line is logged when it succeeds or fails. The line
 * holds the caller's details, the outcome and the message template filled in from arguments the
 * operation collected. A cancelled operation logs nothing. The template is filled only at the end,
 * so arguments added at any point while the operation runs are included.
 */
package io.moderne.common.auditlog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * Runs an operation and writes an audit entry for it to this class's logger: who did what, the
 * message with the ${name} arguments that the operation added, and the outcome.
 */
public class AuditLog {
    private static final Logger log = LoggerFactory.getLogger(AuditLog.class);

    public <T> Mono<T> log(String user, String service, String action, ActionType actionType, String messageTemplate,
                           Function<LogSupport, Mono<T>> operation) {
        // Deferring gives each subscription, including a retry, its own fresh LogSupport.
        return Mono.defer(() -> {
            LogSupport logSupport = new LogSupport();
            return operation.apply(logSupport)
                    .doOnSuccess(result -> write(user, service, action, actionType, logSupport.format(messageTemplate), "success"))
                    .doOnError(t -> write(user, service, action, actionType, logSupport.format(messageTemplate), "failure: " + t.getMessage()));
        });
    }

    private static void write(String user, String service, String action, ActionType actionType, String message, String outcome) {
        log.info("user={} service={} action={} type={} outcome={} message={}", user, service, action, actionType, outcome, message);
    }

    public static class LogSupport {
        private final Map<String, String> arguments = new LinkedHashMap<>();

        public void addArgument(String name, String value) {
            arguments.put(name, value);
        }

        /**
         * A placeholder with no argument stays as literal text. Arguments are applied in insertion
         * order, and re-adding a name keeps its first position. So a value that contains ${later}
         * is itself replaced by a later argument.
         */
        String format(String messageTemplate) {
            String message = messageTemplate;
            for (Map.Entry<String, String> argument : arguments.entrySet()) {
                message = message.replace("${" + argument.getKey() + "}", argument.getValue());
            }
            return message;
        }
    }
}
