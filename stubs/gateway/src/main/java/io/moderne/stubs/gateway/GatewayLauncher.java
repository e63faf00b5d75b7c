/*
 * Starts the gateway stand-in and registers it with Eureka as moderne-api-gateway, UP, at its
 * RSocket port. Without a Eureka URL it runs the Eureka server itself, on port 8761.
 */
package io.moderne.stubs.gateway;

import java.nio.file.Path;

public class GatewayLauncher {
    /**
     * Arguments: the agents file, then the Eureka URL (http://localhost:8761/eureka and its own
     * Eureka server unless given).
     */
    public static void main(String[] args) throws Exception {
        String eurekaUrl = args.length > 1 ? args[1] : EurekaServer.url(EurekaServer.start(8761));
        GatewayStub gateway = GatewayStub.start(Path.of(args[0]), "localhost", 0);
        EurekaRegistration.register(eurekaUrl, "moderne-api-gateway", "localhost", gateway.port());
        System.out.println("Gateway stand-in on localhost:" + gateway.port() + ", registered with Eureka at " + eurekaUrl);
        Thread.currentThread().join();
    }
}
