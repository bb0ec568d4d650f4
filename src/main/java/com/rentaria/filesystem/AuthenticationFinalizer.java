/*
 * Single-step contract for finishing an authentication, returned by Service.asyncLogIn.
 */
package com.rentaria.filesystem;

public interface AuthenticationFinalizer {
    void finalizeAuthentication();
}
