/*
 * Binds GitHub OAuth client credentials, both required to be non-empty under Bean Validation, plus
 * a flag for including private repositories.
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.ToString;

@Data
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class GithubOauthConfiguration {
    @NotEmpty(message = "Github OAuth client id must be provided")
    String clientId;

    /**
     * Excluded from the generated toString, so printing this object never shows the secret.
     */
    @NotEmpty(message = "Github OAuth client secret must be provided")
    @ToString.Exclude
    transient String clientSecret;

    boolean includePrivateRepos;
}
