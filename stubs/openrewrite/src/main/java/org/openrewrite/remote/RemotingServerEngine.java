/*
 * Stand-in for the remoting server engine of an outside library: a server this project starts and
 * closes around a recipe install.
 */
package org.openrewrite.remote;

public interface RemotingServerEngine extends AutoCloseable {
    void start();
}
