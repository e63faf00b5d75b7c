package io.moderne.agent;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts {@link LocalAgents} once for the test class that extends this.
 */
public abstract class WithLocalAgents {
    @TempDir
    static Path localAgentsDir;
    protected static LocalAgents local;

    @BeforeAll
    static void startLocalAgents() {
        local = LocalAgents.start(localAgentsDir);
    }

    @AfterAll
    static void stopLocalAgents() {
        local.close();
    }
}
