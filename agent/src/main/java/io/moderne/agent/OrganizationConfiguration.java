/*
 * Holds an organization's HTTP settings as an HttpToolConfiguration. The Lombok accessors
 * isSkipSsl, getUrl, getProxy and isSkipValidateConnectivity fill in the interface, so validation,
 * matching and connectivity checks work on it. Jackson identity info writes each repeated
 * reference to the same instance after its first occurrence as an integer "@ref" id.
 */
package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@JsonIdentityInfo(generator= ObjectIdGenerators.IntSequenceGenerator.class, property="@ref")
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationConfiguration implements HttpToolConfiguration {
    /**
     * Whether to skip SSL verification when connecting
     */
    private boolean skipSsl;

    /**
     * The URL of the organization.
     */
    private URL url;

    @Nullable
    private ProxyConfig proxy;

    @Nullable
    private Integer updateIntervalSeconds;

    /**
     * True if the configuration has passed validation
     */
    private boolean valid;

    private boolean skipValidateConnectivity;

    @Override
    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
