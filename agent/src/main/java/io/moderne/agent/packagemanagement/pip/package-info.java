@NullMarked
package io.moderne.agent.packagemanagement.pip;

import org.jspecify.annotations.NullMarked;
