/*
 * Forwards both calls to a blocker supplied later through setActualInteractionBlocker, so this
 * object can be handed out before the real blocker exists.
 */
package com.rentaria.fiberizer;

public class UserInteractionBlockerWrapper  implements UserInteractionBlocker{
    private UserInteractionBlocker actualInteractionBlocker;

    public void setActualInteractionBlocker(UserInteractionBlocker actualInteractionBlocker) {
        this.actualInteractionBlocker = actualInteractionBlocker;
    }

    @Override
    public void blockInteraction() {
        // setActualInteractionBlocker must be called first; while the field is still null, this
        // call throws NullPointerException.
        actualInteractionBlocker.blockInteraction();
    }

    @Override
    public void unblockInteraction() {
        actualInteractionBlocker.unblockInteraction();
    }
}
