package io.moderne;

/**
 * The repository an AST artifact was built from. Nothing here reads its members yet.
 */
public class RepositoryInput {
}
