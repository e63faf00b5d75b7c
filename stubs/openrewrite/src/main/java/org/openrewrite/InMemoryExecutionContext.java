/*
 * Stand-in for the in-memory execution context of an outside library; this project only creates it.
 */
package org.openrewrite;

public class InMemoryExecutionContext implements ExecutionContext {
}
