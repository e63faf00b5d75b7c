/*
 * Per-agent recipe settings; Jackson writes repeated references to one instance as integer @ref
 * ids.
 */
package io.moderne.agent.recipe;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.artifact.config.PomCacheConfiguration;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RecipeConfiguration {
    /**
     * NugetRecipeInstallService's fallback skips only an agent whose value is Boolean.TRUE; null
     * and false both allow default repositories.
     */
    @Nullable
    Boolean useOnlyConfigured;
    @Nullable
    PomCacheConfiguration pomCache;
}
