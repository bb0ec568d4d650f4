/*
 * Registers broadcast receivers on one Context and remembers each receiver with its filter, so the
 * whole set can later be unregistered and re-registered together.
 */
package com.rentaria.utils.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Allows to easily suspend and resume system broadcast receivers
 */
public class BroadcastReceiversManager {
    
    private static class ReceiverInfo {
        public ReceiverInfo(BroadcastReceiver receiver, IntentFilter intentFilter) {
            this.receiver = receiver;
            this.intentFilter = intentFilter;
        }

        public final BroadcastReceiver receiver;
        public final IntentFilter intentFilter;
    }

    /**
     * Entries are only added, never removed, so every receiver ever registered here takes part in
     * each suspend and resume.
     */
    private final ArrayList<ReceiverInfo> broadcastReceivers = new ArrayList<ReceiverInfo>();
    private final Context context;

    public BroadcastReceiversManager(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;
    }

    public void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter);
        broadcastReceivers.add(new ReceiverInfo(receiver, intentFilter));
    }

    /**
     * Calls must alternate, suspend then resume, starting from the registered state. The list is
     * kept after suspending, so a second suspend would unregister receivers that are no longer
     * registered.
     */
    public void suspendReceivers() {
        for (ReceiverInfo receiverInfo : broadcastReceivers) {
            context.unregisterReceiver(receiverInfo.receiver);
        }
    }

    public void resumeReceivers() {
        for (ReceiverInfo receiverInfo : broadcastReceivers) {
            context.registerReceiver(receiverInfo.receiver, receiverInfo.intentFilter);
        }
    }
}
