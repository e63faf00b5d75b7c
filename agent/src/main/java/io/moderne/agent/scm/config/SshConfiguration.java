/*
 * Immutable SSH settings: a required private key, an optional passphrase and file name, a user,
 * and an optional port.
 */
package io.moderne.agent.scm.config;

import jakarta.validation.constraints.NotEmpty;

import lombok.ToString;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class SshConfiguration {
    @NotEmpty(message = "SSH private key must be provided")
    @ToString.Exclude
    transient String privateKey;

    @ToString.Exclude
    @Nullable
    transient String passphrase;

    @ToString.Exclude
    @Nullable
    transient String sshFileName;

    String user;

    @Nullable
    Integer port;

    /**
     * Replaces the Lombok getter, so callers get 7999 when no port is set.
     */
    public int getPort() {
        if (port == null) {
            return 7999;
        }

        return port;
    }
}
