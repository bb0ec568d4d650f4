/*
 * No-op AuthenticationFinalizer for callers that need an instance but have nothing to finish.
 */
package com.rentaria.filesystem;

public class NullAuthenticationFinalizer implements AuthenticationFinalizer {
    @Override
    public void finalizeAuthentication() { }
}
