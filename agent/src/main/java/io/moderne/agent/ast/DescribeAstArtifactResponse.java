/*
 * Immutable Lombok value type describing one repository's AST artifact: build identity, weights,
 * line count and committers. Only cloneUrl and maxFragmentWeight may be null.
 */
package io.moderne.agent.ast;

import io.moderne.RepositoryInput;

import java.util.Set;

import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class DescribeAstArtifactResponse {

    RepositoryInput repositoryInput;

    @Nullable
    String cloneUrl;

    String changeset;

    String buildId;

    Long weight;

    @Nullable
    Long maxFragmentWeight;

    String buildPluginName;

    String buildPluginVersion;

    Long lineCount;

    Set<String> committers;
}
