/*
 * Unchecked exception for an agent lookup with no match; the second constructor yields "No
 * matching agents found for X." for description X.
 */
package io.moderne.agent.exception;

public class NoAgentsException extends RuntimeException {
    public NoAgentsException() {
        super("No matching agents found.");
    }
    public NoAgentsException(String requestDescription) {
        super("No matching agents found for " + requestDescription + ".");
    }
}
