package io.moderne.common;

/**
 * The services that are reached through Eureka, each under its Eureka name.
 */
public enum ModerneMicroservice {
    ModerneApiGateway("moderne-api-gateway"),
    ModerneAgent("moderne-agent");

    private final String serviceId;

    ModerneMicroservice(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }
}
