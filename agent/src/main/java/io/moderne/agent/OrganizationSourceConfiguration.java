package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Composite configuration for organization sources that supports a top-level
 * update interval with backwards compatibility for existing organizations.service config.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrganizationSourceConfiguration {
    /**
     * Kept only for older configs; its update interval is still read as a fallback by
     * getUpdateIntervalSeconds.
     */
    @Deprecated
    private @Nullable OrganizationConfiguration service;
    @Deprecated
    private @Nullable OrganizationFileConfiguration file;
    private @Nullable String reposCsv;
    private @Nullable String devCenter;

    /**
     * Top-level update interval that applies to all source types.
     * If not set, falls back to service.updateIntervalSeconds.
     */
    private @Nullable Integer updateIntervalSeconds;

    /**
     * Get the effective update interval in seconds.
     * Priority: top-level updateIntervalSeconds > organizations.service.updateIntervalSeconds
     */
    public @Nullable Integer getUpdateIntervalSeconds() {
        // A top-level value always wins, even when the legacy service config also sets an
        // interval.
        if (updateIntervalSeconds != null) {
            return updateIntervalSeconds;
        }
        // Fall back to legacy service-level config for backwards compatibility
        return service != null ? service.getUpdateIntervalSeconds() : null;
    }
}
