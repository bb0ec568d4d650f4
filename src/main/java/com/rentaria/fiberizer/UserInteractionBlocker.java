/*
 * Two-call contract for switching user interaction off and back on.
 */
package com.rentaria.fiberizer;

public interface UserInteractionBlocker {
    void blockInteraction();
    void unblockInteraction();
}
