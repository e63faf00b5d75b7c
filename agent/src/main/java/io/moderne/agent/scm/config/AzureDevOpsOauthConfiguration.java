/*
 * Holds the OAuth client credentials and tenant for Azure DevOps. Bean validation rejects an empty
 * client ID, secret or tenant ID.
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Data
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class AzureDevOpsOauthConfiguration {
    @NotEmpty(message = "Azure DevOps client ID must be provided")
    String clientId;

    /**
     * The client secret is left out of the Lombok-generated toString.
     */
    @NotEmpty(message = "Azure DevOps client secret must be provided")
    @ToString.Exclude
    String clientSecret;

    @NotEmpty(message = "Azure DevOps tenant ID must be provided")
    String tenantId;
}
