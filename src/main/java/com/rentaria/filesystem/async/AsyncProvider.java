/*
 * Resolves provider roots and locators to Nodes on background threads, with the same
 * Pair-and-callback scheme used for node operations. Each method wraps one or more provider calls
 * in an impl.AsyncTask and returns an AsyncCanceler. The batch lookup checks every request on the
 * caller's thread before any background work starts.
 */
package com.rentaria.filesystem.async;

import android.util.Pair;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.Provider;
import com.rentaria.filesystem.async.impl.AsyncTask;
import com.rentaria.filesystem.locator.Locator;

import java.util.ArrayList;
import java.util.List;

public final class AsyncProvider {

    public static AsyncCanceler getRootAsync(final Provider provider, AsyncCallback<Node, FilesystemException> callback) {
        return new AsyncCanceler(new AsyncTask<Node, FilesystemException>(callback) {
            @Override
            protected Pair<Node, FilesystemException> doWork() {
                Pair<Node, FilesystemException> result;
                try {
                    // A FilesystemException from getRoot lands in the second slot, which sends the
                    // callback to onError.
                    result = Pair.create(provider.getRoot(), null);
                } catch (FilesystemException ex) {
                    result = Pair.create(null, ex);
                }
                return result;
            }
        }.execute(new Void[]{}));
    }

    /**
     * Couples a provider with the locator it should resolve; neither field is checked for null
     * here.
     */
    public final static class NodeRequest {

        public final Provider provider;
        public final Locator locator;

        public NodeRequest(Provider provider, Locator locator) {
            this.provider = provider;
            this.locator = locator;
        }
    }

    public static AsyncCanceler nodeForPathAsync(final NodeRequest nodeRequest,
                                                 AsyncCallback<Node, FilesystemException> callback) {
        return new AsyncCanceler(new AsyncTask<Node, FilesystemException>(callback) {
            @Override
            protected Pair<Node, FilesystemException> doWork() {
                Pair<Node, FilesystemException> result;
                try {
                    result = Pair.create(nodeRequest.provider.nodeForLocator(nodeRequest.locator), null);
                } catch (FilesystemException ex) {
                    result = Pair.create(null, ex);
                }
                return result;
            }
        }.execute(new Void[]{}));
    }

    public static AsyncCanceler nodesForPathsAsync(final List<NodeRequest> nodeRequests,
                                                 AsyncCallback<List<Node>, FilesystemException> callback) {

        // This check is synchronous: a request whose provider scheme differs from its locator
        // scheme throws IllegalArgumentException before the task exists, so no callback runs at
        // all.
        for (NodeRequest nodeRequest : nodeRequests) {
            if (!nodeRequest.provider.getScheme().equals(nodeRequest.locator.getScheme())) {
                throw new IllegalArgumentException("wrong NodeRequest");
            }
        }

        return new AsyncCanceler(new AsyncTask<List<Node>, FilesystemException>(callback) {
            @Override
            protected Pair<List<Node>, FilesystemException> doWork() {
                List<Node> list = new ArrayList<Node>(nodeRequests.size());
                // Lookups run in request order and the list keeps that order; the first
                // FilesystemException returns at once and drops the nodes already found.
                for (NodeRequest nodeRequest : nodeRequests) {
                    try {
                        list.add(nodeRequest.provider.nodeForLocator(nodeRequest.locator));
                    } catch (FilesystemException ex) {
                        return Pair.create(null, ex);
                    }
                }
                return Pair.create(list, null);
            }
        }.execute(new Void[]{}));
    }
}
