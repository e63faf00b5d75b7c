/*
 * Backs @ValidURL: the URL must convert to a URI that has a host.
 */
package io.moderne.agent.validators.url;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.URISyntaxException;
import java.net.URL;

public class ValidURLValidator implements ConstraintValidator<ValidURL, URL> {
    @Override
    public boolean isValid(URL url, ConstraintValidatorContext context) {
        if (url == null) {
            return true;
        }
        try {
            // file:/tmp/x converts but has a null host, so it fails. A URL with a space fails
            // conversion.
            return url.toURI().getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
