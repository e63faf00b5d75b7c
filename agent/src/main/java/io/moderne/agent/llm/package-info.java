@NullMarked
package io.moderne.agent.llm;

import org.jspecify.annotations.NullMarked;
