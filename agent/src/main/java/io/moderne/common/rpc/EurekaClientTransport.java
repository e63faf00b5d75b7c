/*
 * Lets an RSocket client reach a service registered in Eureka by choosing an instance at connect
 * time. connect is deferred, so each subscription, including a reconnect, asks the discovery
 * client again and may land on a different host and port.
 */
package io.moderne.common.rpc;

import com.netflix.appinfo.InstanceInfo;

import io.moderne.common.ModerneMicroservice;
import io.rsocket.DuplexConnection;
import io.rsocket.transport.ClientTransport;
import io.rsocket.transport.netty.client.TcpClientTransport;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.netflix.eureka.EurekaDiscoveryClient;
import org.springframework.cloud.netflix.eureka.EurekaServiceInstance;

import reactor.core.publisher.Mono;

/**
 * Connects over TCP to an UP instance of the service, looked up in Eureka anew on each connect.
 */
public class EurekaClientTransport implements ClientTransport {
    private final EurekaDiscoveryClient eurekaClient;
    private final ModerneMicroservice service;

    public EurekaClientTransport(EurekaDiscoveryClient eurekaClient, ModerneMicroservice service) {
        this.eurekaClient = eurekaClient;
        this.service = service;
    }

    @Override
    public Mono<DuplexConnection> connect() {
        return Mono.defer(() -> {
            for (ServiceInstance instance : eurekaClient.getInstances(service.getServiceId())) {
                // Takes the first UP instance in the order the discovery client lists them. The
                // cast throws if an instance is not a EurekaServiceInstance.
                if (((EurekaServiceInstance) instance).getInstanceInfo().getStatus() == InstanceInfo.InstanceStatus.UP) {
                    return TcpClientTransport.create(instance.getHost(), instance.getPort()).connect();
                }
            }
            // Reached when the list is empty or no instance is UP. The error arrives on
            // subscription rather than being thrown.
            return Mono.error(new IllegalStateException("No UP instance of " + service.getServiceId() + " in Eureka"));
        });
    }
}
