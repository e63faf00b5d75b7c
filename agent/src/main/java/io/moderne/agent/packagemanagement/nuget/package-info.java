@NullMarked
package io.moderne.agent.packagemanagement.nuget;

import org.jspecify.annotations.NullMarked;
