package io.moderne.agent.artifact.config;

/**
 * The POM cache setting of a recipe configuration. Nothing here reads its members yet.
 */
public class PomCacheConfiguration {
}
