/*
 * Stand-in for a package source of an outside library: where recipe packages are looked up.
 */
package org.openrewrite.remote;

import java.net.URL;

public record PackageSource(URL source, String userName, String password, boolean skipSsl) {
}
