/*
 * Lets a document screen open files from the filesystem browser and shows which listed file is the
 * open document. A node click, or emulateNodeClick with a locator, starts an asynchronous content
 * read. The read broadcasts its bytes with the node's locator string and MIME type. Subscriptions
 * made in the constructor track the accepted file's URL and dirty state.
 * markCurrentlyAcceptedFileIfRequired copies that state onto the Dirty and ActiveDocument flags of
 * the matching node view model, and it runs again whenever a new list of node view models is
 * post-processed.
 */
package com.rentaria.fiberizer.viewmodels;

import android.os.Bundle;
import android.util.Pair;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.Provider;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.async.AsyncNode;
import com.rentaria.filesystem.async.AsyncProvider;
import com.rentaria.filesystem.async.BaseAsyncCallback;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

import java.io.IOException;
import java.util.List;

public class DocumentScreenFilesystemViewModel extends FilesystemViewModel {
    /**
     * Dirty state of the accepted file: FileModified for the same URL sets it, while FileAccepted
     * and FileCommitedOrReverted for the same URL clear it.
     */
    private boolean currentlyAcceptedFileIsDirty;
    /**
     * Locator string with ids of the accepted file, the same form sent in FileReaded and compared
     * against each node's locator. It stays null until the first FileAccepted, so no node matches
     * before then.
     */
    private String currentlyAcceptedFileUrl;
    /**
     * Holds the three broadcast subscriptions made in subscribeToBroadcastCommands.
     */
    private Subscriptions subscriptions = new Subscriptions();

    public DocumentScreenFilesystemViewModel(List<ServiceEntry> services, FilesFilter filesFilter, NamesGenerator namesGenerator,
                                             FilesystemNodeNameAsker newFolderNameAsker, FilesystemNodeNameAsker newNodeNameAsker,
                                             UserPermissionsAsker userPermissionsAsker, UserInteractionBlocker interactionBlocker) {
        super(services,
                filesFilter,
                namesGenerator,
                newFolderNameAsker,
                newNodeNameAsker,
                userPermissionsAsker,
                interactionBlocker,
                R.layout.filesystem_navigating_item,
                R.layout.filesystem_editing_item);
        // Subscribed from construction on, so accept, modify and commit/revert broadcasts reach
        // this view model.
        subscribeToBroadcastCommands();
    }

    /**
     * Opens a file from its locator alone, as if its node had been clicked: the node is resolved
     * asynchronously, wrapped in view models, then streamed the same way as a real click.
     */
    public void emulateNodeClick(final Locator locator) {
        // The service is chosen by the locator's scheme. A missing service or provider throws
        // instead of showing a message.
        final Service service = findServiceForScheme(locator.getScheme());
        if (service == null) {
            throw new IllegalStateException("Can't find service for locator");
        }

        Provider provider = service.getProvider();
        if (provider == null)
            throw new IllegalStateException("Provider can't be null");

        AsyncProvider.NodeRequest request = new AsyncProvider.NodeRequest(provider, locator);
        AsyncProvider.nodeForPathAsync(request, new BaseAsyncCallback<Node, FilesystemException>() {
            @Override
            public void onSuccess(Node node) {
                // The resolved node needs a view model so startAsyncContentStreaming can toggle
                // its streaming flag, just as for a clicked node.
                FilesystemNodeViewModel viewModel = buildNodeViewModelsChainFromNode(node);
                startAsyncContentStreaming(viewModel);
            }

            @Override
            public void onError(FilesystemException e) {
                BroadcastCommands.ShowMessage.send(this, R.string.opening_file_error, BroadcastCommands.ShowMessage.Duration.Short);
            }
        });
    }

    /**
     * Clears the streaming indicator on every listed node before a new read marks its own node.
     */
    private void disableStreamingInProgressForAllNodes() {
        for (FilesystemNodeViewModel viewModel : Nodes) {
            viewModel.setStreamingInProgress(false);
        }
    }

    private void startAsyncContentStreaming(final FilesystemNodeViewModel nodeViewModel) {
        final Node node = nodeViewModel.getNode();
        registerNewAsyncTask(AsyncNode.getContentsAsync(node,
                new BaseAsyncCallback<byte[], Pair<FilesystemException, IOException>>() {
                    @Override
                    public void onStart() {
                        // A new read takes over the indicator: every node is cleared first, then
                        // only this one is marked.
                        disableStreamingInProgressForAllNodes();
                        nodeViewModel.setStreamingInProgress(true);
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        // The MIME type comes from the node's name. The locator string with ids is
                        // the same form that the FileAccepted handlers compare against node
                        // locators.
                        MimeType mimeType = node.getName().mimeType;
                        BroadcastCommands.FileReaded.send(this, node.getLocator().toStringWithIds(),
                                mimeType.type, mimeType.subtype, bytes);
                    }

                    @Override
                    public void onError(Pair<FilesystemException, IOException> exceptionIOExceptionPair) {
                        // Filesystem and I/O failures end in the same short message; the pair is
                        // not inspected.
                        BroadcastCommands.ShowMessage.send(this, R.string.opening_file_error, BroadcastCommands.ShowMessage.Duration.Short);
                    }

                    @Override
                    public void onEnd() {
                        // Drops only this node's indicator; other nodes were cleared in onStart.
                        nodeViewModel.setStreamingInProgress(false);
                    }
                }));
    }

    @Override
    protected void handleNodeClick(FilesystemNodeViewModel nodeViewModel) {
        // Each click handled here streams the clicked node's contents.
        startAsyncContentStreaming(nodeViewModel);
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.FileAccepted.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object publisher, Bundle data) {
                // Every node's flags are cleared before the new URL is recorded, so only the newly
                // accepted file ends up marked active.
                resetCurrentlyAcceptedFileFlags(Nodes);

                // A newly accepted file starts clean.
                currentlyAcceptedFileIsDirty = false;
                currentlyAcceptedFileUrl = data.getString("Url");
                markCurrentlyAcceptedFileIfRequired(Nodes);
            }
        }));

        subscriptions.add(BroadcastCommands.FileModified.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object publisher, Bundle data) {
                // Broadcasts for any other URL are ignored. For example, with file A accepted, a
                // FileModified for B changes nothing.
                if (data.getString("Url").equals(currentlyAcceptedFileUrl)) {
                    currentlyAcceptedFileIsDirty = true;
                    markCurrentlyAcceptedFileIfRequired(Nodes);
                }
            }
        }));

        subscriptions.add(BroadcastCommands.FileCommitedOrReverted.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object publisher, Bundle data) {
                if (data.getString("Url").equals(currentlyAcceptedFileUrl)) {
                    currentlyAcceptedFileIsDirty = false;
                    markCurrentlyAcceptedFileIfRequired(Nodes);
                }
            }
        }));
    }

    /**
     * Copies the dirty state onto the node whose locator matches the accepted URL and marks that
     * node active. When no node in the list matches, for instance because the file lies in another
     * folder, nothing changes.
     */
    private void markCurrentlyAcceptedFileIfRequired(List<FilesystemNodeViewModel> viewModels) {
        Pair<FilesystemNodeViewModel, Integer> acceptedFileViewModel = findNodeViewModelForCurrentlyAcceptedFile(viewModels);
        if (acceptedFileViewModel != null) {
            AndroidBindingUtils.setIfDiffers(acceptedFileViewModel.first.Dirty, currentlyAcceptedFileIsDirty);
            AndroidBindingUtils.setIfDiffers(acceptedFileViewModel.first.ActiveDocument, true);
        }
    }

    private void resetCurrentlyAcceptedFileFlags(List<FilesystemNodeViewModel> viewModels) {
        for (FilesystemNodeViewModel viewModel : viewModels) {
            AndroidBindingUtils.setIfDiffers(viewModel.Dirty, false);
            AndroidBindingUtils.setIfDiffers(viewModel.ActiveDocument, false);
        }
    }

    /**
     * Linear scan that returns the first view model whose node locator string equals the accepted
     * URL, paired with its position, or null. View models without a node are skipped.
     */
    private Pair<FilesystemNodeViewModel, Integer> findNodeViewModelForCurrentlyAcceptedFile(List<FilesystemNodeViewModel> viewModels) {
        for (int i = 0; i < viewModels.size(); i++) {
            FilesystemNodeViewModel viewModel = viewModels.get(i);
            Node currNode = viewModel.getNode();
            if (currNode != null) {
                String currUrl = currNode.getLocator().toStringWithIds();
                if (currUrl.equals(currentlyAcceptedFileUrl)) {
                    return Pair.create(viewModel, i);
                }
            }
        }
        return null;
    }

    @Override
    protected void postProcessNewNodesViewModels(List<FilesystemNodeViewModel> viewModels) {
        markCurrentlyAcceptedFileIfRequired(viewModels);
    }
}
