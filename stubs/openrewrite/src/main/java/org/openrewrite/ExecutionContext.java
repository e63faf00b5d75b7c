/*
 * Stand-in for the execution context of an outside library; this project only hands it on.
 */
package org.openrewrite;

public interface ExecutionContext {
}
