/*
 * Stand-in for an installed remote recipe of an outside library: the package that was found.
 */
package org.openrewrite.remote;

import java.nio.file.Path;

public record InstallableRemotingRecipe(String packageId, String packageVersion, Path packageFile) {
}
