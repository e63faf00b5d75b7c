@NullMarked
package io.moderne.agent.httptools;

import org.jspecify.annotations.NullMarked;
