/*
 * The real Eureka server, which the gateway stand-in's launcher runs in its own process when no
 * Eureka URL is given. It lists new registrations at once rather than after its cache refresh.
 */
package io.moderne.stubs.gateway;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
@EnableEurekaServer
public class EurekaServer {
    /**
     * More properties may be given as name=value. The server is its own and only peer.
     */
    public static ConfigurableApplicationContext start(int port, String... properties) {
        return new SpringApplicationBuilder(EurekaServer.class)
                .properties("server.port=" + port,
                        "spring.application.name=eureka-server",
                        "eureka.client.service-url.defaultZone=http://localhost:" + port + "/eureka/",
                        "eureka.client.register-with-eureka=false",
                        "eureka.client.fetch-registry=false",
                        "eureka.server.use-read-only-response-cache=false",
                        "eureka.server.enable-self-preservation=false")
                .properties(properties)
                .run();
    }

    public static String url(ConfigurableApplicationContext eurekaServer) {
        return "http://localhost:" + ((WebServerApplicationContext) eurekaServer).getWebServer().getPort() + "/eureka";
    }
}
