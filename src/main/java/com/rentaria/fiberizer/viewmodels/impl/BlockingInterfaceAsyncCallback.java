/*
 * Base for asynchronous filesystem callbacks that lock the UI while work runs. onStart blocks
 * interaction and onEnd unblocks it. A FilesystemException broadcasts a short message chosen by
 * messageId. Subclasses add the handling for a successful result.
 */
package com.rentaria.fiberizer.viewmodels.impl;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.async.BaseAsyncCallback;
import com.rentaria.utils.common.ExceptionsUtils;

public abstract class BlockingInterfaceAsyncCallback<Result>
                                         extends BaseAsyncCallback<Result, FilesystemException> {
    public BlockingInterfaceAsyncCallback(final int messageId, final UserInteractionBlocker interactionBlocker){
        // A zero id is rejected, and this check runs before the blocker's null check.
        if (messageId == 0)
            throw new IllegalArgumentException("messageId can't be 0");
        this.messageId = messageId;

        ExceptionsUtils.throwIfArgumentIsNull(interactionBlocker, "interactionBlocker");
        this.interactionBlocker = interactionBlocker;
    }

    @Override
    public void onStart() {
        interactionBlocker.blockInteraction();
    }

    @Override
    public void onError(final FilesystemException error) {
        // The error itself is only reported here. Unblocking is left to onEnd.
        BroadcastCommands.ShowMessage.send(this, messageId, BroadcastCommands.ShowMessage.Duration.Short);
    }

    @Override
    public void onEnd() {
        interactionBlocker.unblockInteraction();
    }

    private final int messageId;
    private final UserInteractionBlocker interactionBlocker;
}
