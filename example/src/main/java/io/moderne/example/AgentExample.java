/*
 * Runs a Spring Boot application with one runner. The runner lists each agent from the
 * AgentRouter, then fetches the first command-line argument with a GET through AgentHttpSender and
 * prints the status and body. The exit code of the finished context is passed to System.exit, so
 * the process ends once the runner returns.
 */
package io.moderne.example;

import io.moderne.agent.Agent;
import io.moderne.agent.AgentHttpSender;
import io.moderne.agent.AgentRouter;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.openrewrite.ipc.http.HttpSender;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Prints the agents that the auto-configured router lists, then fetches the URL given as the
 * argument through them and prints the status and body.
 */
@SpringBootApplication
public class AgentExample {
    public static void main(String[] args) {
        System.exit(SpringApplication.exit(SpringApplication.run(AgentExample.class, args)));
    }

    @Bean
    ApplicationRunner fetch(AgentRouter agentRouter) {
        return args -> {
            for (Agent agent : agentRouter.allAgents().block()) {
                System.out.println("Agent " + agent.getId() + " (" + agent.getNickname() + ")");
            }
            // The URL must be the first argument; the request has no headers and an empty body.
            HttpSender.Request request = new HttpSender.Request(URI.create(args.getSourceArgs()[0]).toURL(),
                    HttpSender.Method.GET, Map.of(), new byte[0]);
            // try-with-resources closes the response after its body has been read.
            try (HttpSender.Response response = new AgentHttpSender(agentRouter).send(request)) {
                System.out.println("Status " + response.getCode());
                // The body can be null, so it is read only when present.
                if (response.getBody() != null) {
                    System.out.println(new String(response.getBody().readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        };
    }
}
