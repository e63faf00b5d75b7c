package io.moderne.common;

import java.util.Locale;

/**
 * Where the service runs: the system property moderne.environment, else the environment variable
 * MODERNE_ENVIRONMENT. Unless one of them says PROD, the service is not in production.
 */
public enum DeployedEnvironment {
    LOCAL, PROD;

    public static DeployedEnvironment whereAmI() {
        String environment = System.getProperty("moderne.environment", System.getenv("MODERNE_ENVIRONMENT"));
        return environment == null ? LOCAL : valueOf(environment.toUpperCase(Locale.ROOT));
    }

    public boolean isProd() {
        return this == PROD;
    }

    public boolean isNotProd() {
        return !isProd();
    }
}
