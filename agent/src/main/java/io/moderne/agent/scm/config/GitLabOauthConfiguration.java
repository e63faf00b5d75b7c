/*
 * Holds the OAuth client id and secret used for GitLab, both required to be non-empty under Bean
 * Validation.
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@NoArgsConstructor
@Data
public class GitLabOauthConfiguration {
    @NotEmpty(message = "GitLab OAuth client id must be provided")
    String clientId;

    /**
     * Kept out of toString, equals and hashCode so the secret is neither printed nor compared;
     * transient skips it in Java serialization.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @NotEmpty(message = "GitLab OAuth client secret must be provided")
    transient String clientSecret;
}
