/*
 * Part of the gateway stand-in: registers it with a Eureka server through Eureka's REST API, as
 * the real gateway is found there, and renews the lease until closed.
 */
package io.moderne.stubs.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EurekaRegistration implements AutoCloseable {
    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "eureka-heartbeat");
        thread.setDaemon(true);
        return thread;
    });
    private final String appUrl;
    private final String instanceId;
    private final byte[] instance;

    private EurekaRegistration(String eurekaUrl, String serviceId, String host, int port) throws IOException {
        String app = serviceId.toUpperCase(Locale.ROOT);
        this.appUrl = eurekaUrl.replaceAll("/$", "") + "/apps/" + app;
        this.instanceId = host + ":" + serviceId + ":" + port;
        ObjectMapper json = new ObjectMapper();
        ObjectNode body = json.createObjectNode();
        ObjectNode info = body.putObject("instance");
        info.put("instanceId", instanceId);
        info.put("app", app);
        info.put("hostName", host);
        // The address is fixed at loopback whatever host is passed in, unlike a Eureka client,
        // which reports the machine's own network address.
        info.put("ipAddr", "127.0.0.1");
        info.put("vipAddress", serviceId);
        info.put("status", "UP");
        info.putObject("port").put("$", port).put("@enabled", "true");
        info.putObject("securePort").put("$", 443).put("@enabled", "false");
        info.putObject("dataCenterInfo")
                .put("@class", "com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo")
                .put("name", "MyOwn");
        this.instance = json.writeValueAsBytes(body);
    }

    /**
     * Registers the service UP at the host and port, and renews its lease every 30 seconds.
     */
    public static EurekaRegistration register(String eurekaUrl, String serviceId, String host, int port) throws IOException, InterruptedException {
        EurekaRegistration registration = new EurekaRegistration(eurekaUrl, serviceId, host, port);
        registration.register();
        registration.heartbeat.scheduleAtFixedRate(registration::renew, 30, 30, TimeUnit.SECONDS);
        return registration;
    }

    private void register() throws IOException, InterruptedException {
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(appUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(instance))
                .build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Eureka refused the registration with " + response.statusCode() + ": " + response.body());
        }
    }

    /**
     * A lease that Eureka no longer knows is registered anew.
     */
    private void renew() {
        try {
            HttpResponse<Void> response = httpClient.send(HttpRequest.newBuilder(URI.create(appUrl + "/" + instanceId + "?status=UP"))
                    .PUT(HttpRequest.BodyPublishers.noBody())
                    .build(), HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() == 404) {
                register();
            }
        } catch (IOException e) {
            System.err.println("Eureka heartbeat failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws IOException, InterruptedException {
        heartbeat.shutdownNow();
        httpClient.send(HttpRequest.newBuilder(URI.create(appUrl + "/" + instanceId)).DELETE().build(),
                HttpResponse.BodyHandlers.discarding());
    }
}
