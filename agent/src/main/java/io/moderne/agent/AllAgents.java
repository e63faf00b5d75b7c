package io.moderne.agent;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents a collection of all registered agents together with a version of that state (eTag).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AllAgents {
    /**
     * Both fields take part in the equals and hashCode that Lombok generates.
     */
    UUID eTag;

    List<Agent> agents;
}
