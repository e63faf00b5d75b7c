@NullMarked
@NonNullApi
package io.moderne.agent.scm.config;

import org.jspecify.annotations.NullMarked;
import org.springframework.lang.NonNullApi;
