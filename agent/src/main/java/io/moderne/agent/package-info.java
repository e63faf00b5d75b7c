@NullMarked
@NonNullApi
package io.moderne.agent;

import org.jspecify.annotations.NullMarked;
import org.springframework.lang.NonNullApi;
