package io.moderne.agent.validators.url;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The URL must be a valid URI with a host. A null URL passes; pair with @NotNull to require one.
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidURLValidator.class)
public @interface ValidURL {
    String message() default "Must be a valid URL with a host";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
