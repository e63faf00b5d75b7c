/*
 * Jenkins connection settings checked on binding: the URL must be present and have a host, and the
 * proxy may be null. Lombok supplies the accessors, equality and both constructors.
 */
package io.moderne.agent.recipevalidate;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JenkinsConfiguration implements HttpToolConfiguration {
    @NotNull(message = "Jenkins URL must be provided")
    @ValidURL
    URL url;

    @Nullable
    ProxyConfig proxy;

    boolean valid;
}
