/*
 * Drives a file browser screen over a list of data-source services by exposing observable lists,
 * flags and commands for data binding. The top level is an artificial root whose children are one
 * entry per service. Clicking an entry fetches its provider's root node. Clicking a folder then
 * streams its children, sorted and filtered, into Nodes. Navigation state lives in
 * currentFolderViewModel and the mode flags, and at most one tracked async load is alive:
 * registering a new one cancels the previous one. Editing commands act on the selected entries and
 * a shared clipboard, each finished edit reloads the current folder, and broadcast subscriptions
 * react to outside events such as new nodes or save-to-cloud requests.
 */
package com.rentaria.fiberizer.viewmodels;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.fiberizer.store.StatefullObject;
import com.rentaria.fiberizer.viewmodels.impl.ArtificalNode;
import com.rentaria.fiberizer.viewmodels.impl.BlockingInterfaceAsyncCallback;
import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.Provider;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.async.AsyncCanceler;
import com.rentaria.filesystem.async.AsyncNode;
import com.rentaria.filesystem.async.AsyncProvider;
import com.rentaria.filesystem.async.BaseAsyncCallback;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.filesystem.odata.OData;
import com.rentaria.otdrmeasengine.OtdrMeasEngine;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Subclasses supply handleNodeClick for files and postProcessNewNodesViewModels for each new
 * listing; the mode state machine, loading and editing are handled here.
 */
public abstract class FilesystemViewModel implements UserInteractionBlocker, StatefullObject, Backable {

    /*********************************************************
     * Enums
     ********************************************************/

    protected enum AsyncFolderStreamingErrorHandlingType {
        /**
         * Keeps the failed folder current and raises NodesLoadingError with an empty list.
         */
        ShowLoadingError,
        /**
         * Falls back to the data source list at the top level instead of showing an error.
         */
        ShowRoot
    }

    /**
     * Exactly one of the three matching *ModeActive flags is true at a time;
     * switchNavigationModeSubmode keeps that rule.
     */
    private enum NavigatingModeSubmodes {
        DataSourcesMode,
        /**
         * A service entry whose provider root is being fetched or failed to load, so the current
         * entry has no node yet.
         */
        ProviderStreamingInProgressOrFailedMode,
        FoldersNavigatingMode
    }

    /**
     * Mapped onto NavigatingModeActive and EditingModeActive, which switchNavigatingMode always
     * sets to opposite values.
     */
    private enum MajorModes {
        NavigatingMode,
        EditingMode
    }

    /*********************************************************
     * Params for saving/restoring instance state
     ********************************************************/

    private static final String CURR_FOLDER_URL_WITH_IDS_INSTANCE_STATE_PARAM = "currFolderUrl";

    /**
     * Puts folders before files, and within each group orders by name with String.compareTo, which
     * is case-sensitive: folder "b" comes before file "a", and "B" sorts before "a" because
     * uppercase letters have lower character codes.
     */
    private static Comparator<Node> nodeComparator = new Comparator<Node>() {
        @Override
        public int compare(Node lhs, Node rhs) {
            if (lhs.isFolder() == rhs.isFolder())
                return lhs.getName().name.compareTo(rhs.getName().name);
            else
                return lhs.isFolder() ? -1 : 1;
        }
    };

    /*********************************************************
     * Nested types
     ********************************************************/

    public interface FilesystemNodeNameAsker {
        public interface Callback {
            public void onUserStringReceived(String userString);
        }

        /**
         * The code here acts only when the callback is invoked; the initial string is prefilled in
         * the prompt.
         */
        public void askForString(String initialString, final Callback callback);
    }

    public interface UserPermissionsAsker {
        public interface Callback {
            public enum Result {
                Denied,
                Granted
            }

            public void onPermissionResultReceived(Result result);
        }

        /**
         * Only a Granted result lets the Delete command go on; Denied leaves everything untouched.
         */
        public void askForPermission(final Callback callback);
    }

    public interface FilesFilter {
        /**
         * Applied to files only; folders are listed whatever the filter says.
         */
        boolean isFileShouldBeShown(Name fileName);
    }

    /**
     * This is supplementary service entry for service.
     */
    public static class ServiceEntry {
        public final Service service;
        public final String title;
        /**
         * Both icon ids must be nonzero; the constructor rejects 0.
         */
        public final int connectedIcon, disconnectedIcon;
        /**
         * When true, the view model built for this entry becomes rootCloudViewModel.
         */
        public final boolean isCloud;

        public ServiceEntry(Service service, String title, int connectedIcon, int disconnectedIcon,
                            boolean isCloud) {
            ExceptionsUtils.throwIfArgumentIsNull(service, "service");
            ExceptionsUtils.throwIfArgumentIsNull(title, "title");
            // Zero means no resource, so either icon being 0 fails construction.
            if (connectedIcon == 0 || disconnectedIcon == 0)
                throw new IllegalArgumentException("icons can't be 0");
            this.service = service;
            this.title = title;
            this.connectedIcon = connectedIcon;
            this.disconnectedIcon = disconnectedIcon;
            this.isCloud = isCloud;
        }
    }

    // This class provides gate for providing error messages by standard approach
    // based on user interface blocking when performing async operations
    private class ShowingFolderBlockingInterfaceAsyncCallback<Result>
            extends BlockingInterfaceAsyncCallback<Result> {
        /**
         * Reads the userInteractionBlocker field when the callback is created, so a blocker set
         * later does not affect callbacks already made.
         */
        ShowingFolderBlockingInterfaceAsyncCallback(int messageId) {
            super(messageId, userInteractionBlocker);
        }

        /**
         * At the top level showFolder rebuilds the data source list rather than streaming, because
         * rootNodeViewModel is handled specially there.
         */
        @Override
        public void onSuccess(Result result) {
            // refresh folder, unless it is a data source whose root is being fetched or failed
            if (currentFolderViewModel.getNode() != null)
                showFolder(currentFolderViewModel,
                        AsyncFolderStreamingErrorHandlingType.ShowLoadingError);
        }
    }

    /*********************************************************
     * Bindables
     ********************************************************/

    public final ArrayListObservable<FilesystemNodeViewModel> Nodes =
            new ArrayListObservable<FilesystemNodeViewModel>(FilesystemNodeViewModel.class);
    /**
     * Set while a folder or provider root is loading; cleared when a listing arrives or loading
     * fails.
     */
    public final BooleanObservable NodesLoadingInProgress = new BooleanObservable(false);
    /**
     * Set only by gotoLoadingErrorState; every other state transition clears it.
     */
    public final BooleanObservable NodesLoadingError = new BooleanObservable(false);
    /**
     * Clipboard for Copy and Paste; each copy operation empties it before starting, so a pasted
     * set is copied once.
     */
    public final ArrayListObservable<Node> CopiedNodes =
            new ArrayListObservable<Node>(Node.class);
    public final StringObservable CurrentFolderName = new StringObservable();
    public final BooleanObservable NavigatingModeActive = new BooleanObservable(true);
    public final BooleanObservable EditingModeActive = new BooleanObservable(false);
    /**
     * Starts true because the constructor opens the data source list.
     */
    public final BooleanObservable DataSourcesModeActive = new BooleanObservable( true);
    public final BooleanObservable ProviderStreamingInProgressOrFailedModeActive =
            new BooleanObservable(false);
    public final BooleanObservable FoldersNavigatingModeActive = new BooleanObservable(false);
    /**
     * Toggled by blockInteraction and unblockInteraction when this object acts as its own blocker.
     */
    public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);
    public final BooleanObservable ReadOnlyMode = new BooleanObservable(false);
    /**
     * Item layouts for the two major modes; the constructor rejects 0 for either.
     */
    public final IntegerObservable NavigatingItemLayoutId = new IntegerObservable();
    public final IntegerObservable EditingItemLayoutId = new IntegerObservable();

    /*********************************************************
     * Attributes
     ********************************************************/

    private List<ServiceEntry> services;
    private FilesFilter filesFilter;
    private NamesGenerator namesGenerator;
    private FilesystemNodeNameAsker newFolderNameAsker;
    private FilesystemNodeNameAsker newNodeNameAsker;
    private UserPermissionsAsker permissionAsker;
    /**
     * Top-level view model with a null parent, which is how goBack detects the top; its listing is
     * the service entries.
     */
    private FilesystemNodeViewModel rootNodeViewModel;
    /**
     * Folder now shown. It can be a service entry whose node is still null while its provider root
     * loads or after that load failed, which is why several paths check getNode() before
     * reloading.
     */
    private FilesystemNodeViewModel currentFolderViewModel;
    /**
     * Assigned while building the data source list; see buildNodeViewModelsForRootNode.
     */
    private FilesystemNodeViewModel rootCloudViewModel;
    /**
     * Defaults to this object when the constructor receives null.
     */
    private UserInteractionBlocker userInteractionBlocker;
    /**
     * Canceler of the single tracked load; replaced by registerNewAsyncTask and cleared by
     * cancelPendingAsyncTask.
     */
    private AsyncCanceler currAsyncCanceler;
    /**
     * Keeps every subscription made in subscribeToBroadcastCommands.
     */
    private Subscriptions subscriptions = new Subscriptions();

    /*********************************************************
     * Commands related to control
     ********************************************************/

    public final Command HandleNodeClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // The clicked view model arrives as the first argument; a call with no arguments is
            // ignored.
            if (args.length > 0) {
                FilesystemNodeViewModel filesystemNodeViewModel =
                        (FilesystemNodeViewModel) args[0];
                assert filesystemNodeViewModel != null;
                show(filesystemNodeViewModel);
            }
        }
    };

    public final Command GoBack = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            goBack();
        }
    };

    /*********************************************************
     * Commands related to folders navigation mode
     ********************************************************/

    public final Command AddFolder = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            assert currentFolderViewModel != null;
            // The top level lists services, not a real folder, so no folder is created there.
            if (currentFolderViewModel ==  rootNodeViewModel)
                assert false : "can't create folder for top level node";
            else
                startAsyncFolderCreation();
        }
    };

    public final Command CheckNode = new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            // A call without a view model argument is ignored; otherwise the entry's selection is
            // flipped.
            if (objects.length > 0) {
                FilesystemNodeViewModel nodeViewModel = (FilesystemNodeViewModel) objects[0];
                assert nodeViewModel != null;
                nodeViewModel.setSelected(!nodeViewModel.isSelected());
            }
        }
    };

    public final Command GoToEditingMode = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // Clears any leftover selection so editing starts with nothing selected.
            for (FilesystemNodeViewModel filesystemNodeViewModel : Nodes)
                filesystemNodeViewModel.setSelected(false);
            switchNavigatingMode(MajorModes.EditingMode);
        }
    };

    public final Command ExitEditingModeAndGoBack = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // goBack leaves editing mode first and then moves up to the parent folder.
            goBack();
        }
    };

    /*********************************************************
     * Commands related to editing mode
     ********************************************************/

    public final Command Delete = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // The selection is captured before the permission prompt, so the deleted set is what
            // was selected when the command ran.
            final List<FilesystemNodeViewModel> items = getSelectedNodeViewModels();
            if (items.size() > 0) {
                permissionAsker.askForPermission(new UserPermissionsAsker.Callback() {
                    @Override
                    public void onPermissionResultReceived(Result result) {
                        if (result == Result.Granted)
                            startAsyncNodesDeletion(items.toArray(
                                    new FilesystemNodeViewModel[items.size()]));
                    }
                });
            }
        }
    };

    public final Command Copy = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            final List<FilesystemNodeViewModel> nodeViewModels = getSelectedNodeViewModels();
            // Cleared even when nothing is selected, so copying with an empty selection empties
            // the clipboard.
            CopiedNodes.clear();
            if (nodeViewModels.size() > 0)
            {
                Node node;
                for (FilesystemNodeViewModel nodeViewModel : nodeViewModels) {
                    node = nodeViewModel.getNode();
                    assert node != null;
                    CopiedNodes.add(node);
                }
            }
        }
    };

    public final Command Paste = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // The null target means paste into the current folder.
            if (CopiedNodes.size() > 0)
                startAsyncNodeCopying(null);
        }
    };

    public final Command ExitEditingMode = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            switchNavigatingMode(MajorModes.NavigatingMode);
        }
    };

    public final Command Rename = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // Renaming runs only with exactly one entry selected; zero or several do nothing.
            final List<FilesystemNodeViewModel> selectedNodeViewModels = getSelectedNodeViewModels();
            if (selectedNodeViewModels.size() == 1)
                startAsyncNodeRenaming(selectedNodeViewModels.get(0));
        }
    };

    // Commands for top level menu

    public final Command ShowDataSourcesSettings_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // Inside the anonymous class, this is the Command itself, so it is the broadcast
            // sender.
            BroadcastCommands.ShowDataSourcesSettings.send(this);
        }
    };

    public final Command ShowInterfaceSettings_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.ShowInterfaceSettings.send(this);
        }
    };

    public final Command ShowMeasurementSettings_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.ShowMeasurementSettings.send(this);
        }
    };

    // Commands related to control panel
    public final BooleanObservable IsMeasurementEnabled =
            new BooleanObservable(OtdrMeasEngine.isLoaded());

    public final Command ShowMeasurementPanel = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.ShowMeasurementActivity.send(this);
        }
    };

    /*********************************************************
     * Implementation
     ********************************************************/

    public FilesystemViewModel(final List<ServiceEntry> services,
                               final FilesFilter filesFilter,
                               final NamesGenerator namesGenerator,
                               final FilesystemNodeNameAsker newFolderNameAsker,
                               final FilesystemNodeNameAsker newNodeNameAsker,
                               final UserPermissionsAsker permissionsAsker,
                               final UserInteractionBlocker userInteractionBlocker,
                               final int navigatingItemLayoutId,
                               final int editingItemLayoutId) {
        // filesFilter and userInteractionBlocker may be null and get defaults; the other object
        // arguments must not be null.
        ExceptionsUtils.throwIfArgumentIsNull(services, "services");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");
        ExceptionsUtils.throwIfArgumentIsNull(newFolderNameAsker, "newFolderNameAsker");
        ExceptionsUtils.throwIfArgumentIsNull(newNodeNameAsker, "newNodeNameAsker");
        ExceptionsUtils.throwIfArgumentIsNull(permissionsAsker, "permissionsAsker");
        // Zero means no layout, so either id being 0 fails construction.
        if (navigatingItemLayoutId == 0 || editingItemLayoutId == 0)
            throw new IllegalArgumentException("layout ids can't be null");
        this.services = services;
        this.filesFilter = filesFilter != null ? filesFilter : new NullFilesFilter();
        this.namesGenerator = namesGenerator;
        this.newFolderNameAsker = newFolderNameAsker;
        this.newNodeNameAsker = newNodeNameAsker;
        this.permissionAsker = permissionsAsker;
        // Given a null parent, which marks the top level for goBack.
        this.rootNodeViewModel = new FilesystemNodeViewModel(null, "Root node",
                "Root node not supposed to be shown to user", 0, new ArtificalNode());
        this.rootCloudViewModel = null;
        this.NavigatingItemLayoutId.set(navigatingItemLayoutId);
        this.EditingItemLayoutId.set(editingItemLayoutId);
        // Sets currentFolderViewModel and fills the data source list before any command can run;
        // it does not touch the blocker, so its order relative to setUserInteractionBlocker does
        // not matter.
        showRootFolder();
        setUserInteractionBlocker(userInteractionBlocker != null ?
                userInteractionBlocker : this);
        subscribeToBroadcastCommands();
    }

    // If current folder is not root then brings parent folder and returns true
    // Otherwise returns false.
    private boolean goBack() {
        assert currentFolderViewModel != null;
        // Editing mode is left first, so back while editing also moves up one level.
        if (EditingModeActive.get())
            switchNavigatingMode(MajorModes.NavigatingMode);
        FilesystemNodeViewModel parentViewModel = currentFolderViewModel.getParent();
        // A null parent marks the top level, so false means there was nowhere further back to go.
        if (parentViewModel == null) {
            return false;
        } else {
            // If loading the parent fails, the data source list is shown instead of a loading
            // error.
            showFolder(parentViewModel, AsyncFolderStreamingErrorHandlingType.ShowRoot);
            return true;
        }
    }

    private List<FilesystemNodeViewModel> getSelectedNodeViewModels() {
        // Keeps the display order of Nodes.
        List<FilesystemNodeViewModel> result = new ArrayList<FilesystemNodeViewModel>(
                Nodes.get().size());
        for (FilesystemNodeViewModel filesystemNodeViewModel : Nodes)
            if (filesystemNodeViewModel.isSelected())
                result.add(filesystemNodeViewModel);
        return result;
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.NewNodeWasAddedToFilesystem.weakSubscribe(
                new EventSubscriber() {
                    @Override
                    public void onEventTriggered(String name, Object sender, Bundle bundle) {
                        // The current folder is reloaded and falls back to the root listing if
                        // that fails. At the root the data source list is rebuilt. A data source
                        // whose root is still being fetched, or failed, has no node to reload.
                        if (currentFolderViewModel.getNode() != null)
                            showFolder(currentFolderViewModel,
                                    AsyncFolderStreamingErrorHandlingType.ShowRoot);
                    }
                }));
        subscriptions.add(BroadcastCommands.OtdrMeasEngineStateChanged
                .weakSubscribe(new EventSubscriber() {
                    @Override
                    public void onEventTriggered(String s, Object o, Bundle bundle) {
                        // Re-reads whether the measurement engine is loaded after each state
                        // change.
                        IsMeasurementEnabled.set(OtdrMeasEngine.isLoaded());
                    }
                }));

        subscriptions.add(BroadcastCommands.SaveAsCurrentDocument
                .weakSubscribe(new EventSubscriber() {
                    @Override
                    public void onEventTriggered(String s, Object o, Bundle bundle) {
                    }
                }));

        subscriptions.add(BroadcastCommands.SaveAsToTempAndCopyToCloud
                .weakSubscribe(new EventSubscriber() {
                    @Override
                    public void onEventTriggered(String s, Object sender, Bundle bundle) {
                        // The sender is taken to be the node that should be copied to the cloud
                        // services.
                        final Node sourceNode = (Node) sender;
                        CopiedNodes.clear();
                        CopiedNodes.add(sourceNode);

                        // Builds fresh service entries instead of reusing the displayed ones, so
                        // the fetched roots do not alter the visible listing; the call does
                        // reassign rootCloudViewModel.
                        ArrayList<FilesystemNodeViewModel> rootChildren = buildNodeViewModelsForRootNode();
                        for(final FilesystemNodeViewModel nodeViewModel : rootChildren)
                            if (nodeViewModel.getService() instanceof OData) {
                                AsyncProvider.getRootAsync(nodeViewModel.getProvider(), new BaseAsyncCallback<Node, FilesystemException>() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(Node result) {
                                        nodeViewModel.setNode(result);
                                        // Each copy empties the clipboard, so it is filled again
                                        // for every data source.
                                        CopiedNodes.clear();
                                        CopiedNodes.add(sourceNode);
                                        startAsyncNodeCopying(nodeViewModel.getNode());
                                    }

                                    @Override
                                    public void onError(FilesystemException error) {
                                        // A failed root fetch shows the loading error over
                                        // whatever folder is current.
                                        gotoLoadingErrorState();
                                    }
                                });
                            }
                    }
                }));
    }

    /*********************************************************************
     * {@link Backable}
     ********************************************************************/

    @Override
    public boolean back() {
        // Returns false at the top level and true after moving up one level.
        return goBack();
    }

    /*********************************************************************
     * {@link StatefullObject}
     ********************************************************************/


    @Override
    public Parcelable saveInstanceState() {
        Bundle bundle = new Bundle();
        String currFolderUrlWithIds;
        // The top level and a service entry without a fetched node both save an empty string,
        // which restoreInstanceState treats as nothing to restore.
        if (currentFolderViewModel == rootNodeViewModel)
            currFolderUrlWithIds = "";
        else
            if (currentFolderViewModel.getNode() == null)
                currFolderUrlWithIds = "";
            else {
                final Node currFolderNode = currentFolderViewModel.getNode();
                final Locator currFolderLocator = currFolderNode.getLocator();
                // This string with ids is what startAsyncFolderStreaming(String, ...) parses back
                // into a locator.
                currFolderUrlWithIds = currFolderLocator.toStringWithIds();
            }
        bundle.putString(CURR_FOLDER_URL_WITH_IDS_INSTANCE_STATE_PARAM,
                currFolderUrlWithIds);
        return bundle;
    }

    @Override
    public void restoreInstanceState(Parcelable state,
                                     final RestoreFinishedCallback callback) {
        Bundle bundle = (Bundle) state;
        String currFolderLocatorWithIds =
                bundle.getString(CURR_FOLDER_URL_WITH_IDS_INSTANCE_STATE_PARAM);
        // Only a non-empty locator starts loading. The callback runs only once the folder's
        // children are listed, so it is not called on empty input, an unknown scheme, a login in
        // progress or a load error.
        if (currFolderLocatorWithIds.length() > 0)
            startAsyncFolderStreaming(currFolderLocatorWithIds,
                    new AsyncFolderStreamingSuccessCallback() {
                @Override
                public void onAsyncFolderStreamingSuccess() {
                    callback.onRestoreFinished();
                }
            });
    }

    public void refreshFolderView() {
        // Dispatches like a click: a service entry refetches its provider root, and a real folder
        // reloads its children.
        show(currentFolderViewModel);
    }

    protected Service findServiceForScheme(String scheme) {
        // Returns the first entry in list order whose scheme equals the given one, or null if none
        // does.
        for (ServiceEntry serviceEntry : services) {
            final String currScheme = serviceEntry.service.getScheme();
            if (currScheme.equals(scheme))
                return serviceEntry.service;
        }
        return null;
    }

    /*********************************************************************
     * {@link UserInteractionBlocker}
     ********************************************************************/

    public void setUserInteractionBlocker(final UserInteractionBlocker userInteractionBlocker) {
        this.userInteractionBlocker = userInteractionBlocker;
    }

    @Override
    public void blockInteraction() {
        // Used when this object is its own blocker; the bound view reacts to InterfaceBlocked.
        AndroidBindingUtils.setIfDiffers(InterfaceBlocked, true);
    }

    @Override
    public void unblockInteraction() {
        AndroidBindingUtils.setIfDiffers(InterfaceBlocked, false);
    }

    /**********
     * Various interface states/modes for files naigation logic
     *******/

    private void show(final FilesystemNodeViewModel nodeViewModel)
    {
        // A non-null provider marks a service entry from the data source list; every other entry
        // wraps a real node.
        final Provider provider = nodeViewModel.getProvider();
        if (provider != null)
            showServiceNode(nodeViewModel);
        else
            showActualNode(nodeViewModel);
    }

    private void showActualNode(final FilesystemNodeViewModel nodeViewModel) {
        assert nodeViewModel != null;
        final Node node = nodeViewModel.getNode();
        assert node != null;
        // Files go to the subclass through handleNodeClick, and folders are streamed.
        if (node.isFolder())
            showFolder(nodeViewModel, AsyncFolderStreamingErrorHandlingType.ShowLoadingError);
        else
            handleNodeClick(nodeViewModel);
    }

    private void startAsyncNodeRenaming(final FilesystemNodeViewModel nodeViewModelToBeRenamed) {
        final FilesystemNodeNameAsker.Callback callback =
                new FilesystemNodeNameAsker.Callback() {
            @Override
            public void onUserStringReceived(String userString) {
                final Node node = nodeViewModelToBeRenamed.getNode();
                // Only the base name comes from the user; the MIME type of the existing name is
                // kept.
                final Name newName = new Name(userString, node.getName().mimeType);
                BlockingInterfaceAsyncCallback callback = new
                        ShowingFolderBlockingInterfaceAsyncCallback(
                                R.string.renaming_error);
                AsyncNode.renameAsync(node, newName, callback);
            }
        };
        // The prompt starts from the entry's displayed name.
        newNodeNameAsker.askForString(nodeViewModelToBeRenamed.getName(), callback);
    }

    private void startAsyncNodeCopying() {
        // Copies the clipboard into the current folder, emptying the clipboard before the copy
        // starts.
        final Node targetNode = currentFolderViewModel.getNode();
        final Node[] sourceNodes = CopiedNodes.toArray(new Node[CopiedNodes.size()]);
        CopiedNodes.clear();
        AsyncNode.copyHereAsync(targetNode, sourceNodes, namesGenerator,
                new ShowingFolderBlockingInterfaceAsyncCallback<Node.CopyingResult>(R.string.copying_error) {
                    @Override
                    public void onSuccess(Node.CopyingResult copyingResult) {
                        // CantBeCopiedHere still goes through the success path: a short message is
                        // shown, then the folder is reloaded.
                        if (copyingResult == Node.CopyingResult.CantBeCopiedHere)
                            BroadcastCommands.ShowMessage.send(this, R.string.cant_be_copied_here,
                                    BroadcastCommands.ShowMessage.Duration.Short);
                        super.onSuccess(copyingResult);
                    }
                });
    }

    private void startAsyncNodeCopying(Node targetNode) {
        // Null means paste into the current folder.
        if (targetNode == null)
            targetNode = currentFolderViewModel.getNode();
        final Node[] sourceNodes = CopiedNodes.toArray(new Node[CopiedNodes.size()]);
        // Emptied before the copy starts, so each pasted set is copied once.
        CopiedNodes.clear();
        AsyncNode.copyHereAsync(targetNode, sourceNodes, namesGenerator,
                new ShowingFolderBlockingInterfaceAsyncCallback<Node.CopyingResult>(R.string.copying_error) {
                    @Override
                    public void onSuccess(Node.CopyingResult copyingResult) {
                        if (copyingResult == Node.CopyingResult.CantBeCopiedHere)
                            BroadcastCommands.ShowMessage.send(this, R.string.cant_be_copied_here,
                                    BroadcastCommands.ShowMessage.Duration.Short);
                        super.onSuccess(copyingResult);
                    }
                });
    }

    private void startAsyncNodesDeletion(final FilesystemNodeViewModel[] nodeViewModels) {
        // All selected nodes go into one delete call, and its completion reloads the current
        // folder.
        List<Node> nodes = new ArrayList<Node>(nodeViewModels.length);
        for (FilesystemNodeViewModel filesystemNodeViewModel : nodeViewModels)
            nodes.add(filesystemNodeViewModel.getNode());
        AsyncNode.deleteNodesAsync(nodes.toArray(new Node[nodes.size()]),
                new ShowingFolderBlockingInterfaceAsyncCallback(R.string.deletion_error));
    }

    private void startAsyncFolderCreation() {
        assert currentFolderViewModel.getNode() != null;
        newFolderNameAsker.askForString( "", new FilesystemNodeNameAsker.Callback() {
            @Override
            public void onUserStringReceived(String userString) {
                BlockingInterfaceAsyncCallback callback = new
                        ShowingFolderBlockingInterfaceAsyncCallback(
                        R.string.folder_creation_error);
                // The target folder is read when the name arrives, not when the prompt opened.
                AsyncNode.createFolderAsync(currentFolderViewModel.getNode(), userString,
                        callback);
            }
        });
    }

    private void startAsyncServiceNodeStreaming(final FilesystemNodeViewModel nodeViewModel) {
        final Provider provider = nodeViewModel.getProvider();
        // Registering cancels any earlier tracked load, so a second click replaces the first
        // request.
        registerNewAsyncTask(AsyncProvider.getRootAsync(provider,
                new BaseAsyncCallback<Node, FilesystemException>(){
            @Override
            public void onStart() {
                // The service entry becomes current with no node yet, and goBack from here returns
                // to the data source list.
                gotoProviderStreamingInProgressState(nodeViewModel);
            }

            @Override
            public void onSuccess(Node node) {
                // Storing the root on the entry gives it a node, so saveInstanceState and reloads
                // can use it.
                nodeViewModel.setNode(node);
                startAsyncFolderStreaming(nodeViewModel,
                        AsyncFolderStreamingErrorHandlingType.ShowLoadingError, null);
            }

            @Override
            public void onError(FilesystemException e) {
                // The service entry stays current with a null node, so reloads skip it and back
                // returns to the top.
                gotoLoadingErrorState();
            }
        }));
    }

    private void showServiceNode(final FilesystemNodeViewModel nodeViewModel) {
        // A disconnected service only gets a long hint; nothing is loaded and the state is
        // unchanged.
        if (!nodeViewModel.getService().isConnected())
            BroadcastCommands.ShowMessage.send(this,
                    R.string.use_settings_to_connect_data_source,
                    BroadcastCommands.ShowMessage.Duration.Long);
        else
            startAsyncServiceNodeStreaming(nodeViewModel);
    }

    private interface AsyncFolderStreamingSuccessCallback {
        public void onAsyncFolderStreamingSuccess();
    }

    private void startAsyncFolderStreaming(final String urlWithIds,
                                           final AsyncFolderStreamingSuccessCallback callback) {
        // The saved string is parsed back into a locator, and its scheme picks the service.
        final Locator locator = Locator.makeFromUrlWithIds(urlWithIds);
        final String scheme = locator.getScheme();
        final Service service = findServiceForScheme(scheme);
        // An unknown scheme restores nothing.
        if (service != null) {
            if (service.isAsyncLoginInProgress())
                return; // currently provider can't be accessed, so we simply return here
            else {
                registerNewAsyncTask(
                        AsyncProvider.nodeForPathAsync(new
                                AsyncProvider.NodeRequest(service.getProvider(), locator),
                                new BaseAsyncCallback<Node, FilesystemException>() {
                            @Override
                            public void onStart() {
                                // Shows the top level as loading while the path resolves.
                                gotoFolderStreamingInProgressState(rootNodeViewModel);
                            }

                            @Override
                            public void onSuccess(Node node) {
                                // Rebuilds the parent chain so that back can walk up from the
                                // restored folder.
                                FilesystemNodeViewModel currViewModel =
                                        buildNodeViewModelsChainFromNode(node);
                                startAsyncFolderStreaming(currViewModel,
                                        AsyncFolderStreamingErrorHandlingType.ShowLoadingError,
                                        callback);
                            }

                            @Override
                            public void onError(FilesystemException e) {
                                // A path that cannot be resolved falls back to the data source
                                // list.
                                gotoRootFolderListingState();
                            }
                        })
                );
            }
        }
    }
    private void startAsyncFolderStreaming(final FilesystemNodeViewModel folderViewModel,
                                           final AsyncFolderStreamingErrorHandlingType errorHandlingType,
                                           final AsyncFolderStreamingSuccessCallback callback) {
        Node node = folderViewModel.getNode();
        assert node != null;
        // Registered so that a newer load cancels this one.
        registerNewAsyncTask(AsyncNode.getChildrenAsync(node,
                new BaseAsyncCallback<List<Node>, FilesystemException>(){
            @Override
            public void onStart() {
                gotoFolderStreamingInProgressState(folderViewModel);
            }

            @Override
            public void onSuccess(List<Node> children) {
                // The listing is shown before the callback runs, so a restore finishes with the
                // folder already displayed.
                gotoFolderListingState(folderViewModel, children);
                if (callback != null)
                    callback.onAsyncFolderStreamingSuccess();
            }

            @Override
            public void onError(FilesystemException e) {
                if (errorHandlingType == AsyncFolderStreamingErrorHandlingType.ShowLoadingError)
                    gotoLoadingErrorState();
                else if (errorHandlingType == AsyncFolderStreamingErrorHandlingType.ShowRoot)
                    gotoRootFolderListingState();
                else
                    assert false;
            }
        }));
    }

    protected void showFolder(FilesystemNodeViewModel folderViewModel,
                              AsyncFolderStreamingErrorHandlingType errorHandlingType) {
        Node node = folderViewModel.getNode();
        assert node != null && node.isFolder();
        // The top level is never streamed; it is rebuilt from the services list.
        if (folderViewModel == rootNodeViewModel)
            showRootFolder();
        else
            startAsyncFolderStreaming(folderViewModel, errorHandlingType, null);
    }

    private void showRootFolder() {
        // Cancels any tracked load before the list is rebuilt.
        cancelPendingAsyncTask();
        gotoRootFolderListingState();
    }

    private void cancelPendingAsyncTask() {
        if (currAsyncCanceler != null)
            currAsyncCanceler.cancel();
        currAsyncCanceler = null;
    }

    protected void registerNewAsyncTask(AsyncCanceler asyncCanceler) {
        // At most one load is tracked; the previous one is cancelled before the new canceler is
        // stored.
        cancelPendingAsyncTask();
        currAsyncCanceler = asyncCanceler;
    }

    /**********
     * Various interface states/modes for files naigation logic
     *******/

    private void updateCurrentFolderReference(FilesystemNodeViewModel folderViewModel) {
        // Expects a node, so service entries without one become current only through
        // gotoProviderStreamingInProgressState.
        assert folderViewModel.getNode() != null;
        this.currentFolderViewModel = folderViewModel;
        CurrentFolderName.set(folderViewModel.getName());
    }

    private void replaceFilesystemNodeViewModels(final List<FilesystemNodeViewModel> viewModels) {
        assert viewModels != null;
        Nodes.clear();
        Nodes.addAll(viewModels);
    }

    private void clearNodes() {
        Nodes.clear();
    }

    private void enableNodesLoadingFlag() {
        NodesLoadingInProgress.set(true);
    }

    private void disableNodesLoadingErrorFlag() {
        NodesLoadingError.set(false);
    }

    private void enableNodesLoadingErrorFlag() {
        NodesLoadingError.set(true);
    }

    private void disableNodesLoadingFlag() {
        NodesLoadingInProgress.set(false);
    }


    private void switchNavigatingMode(final MajorModes mode) {
        // The two flags are always set as a pair, so exactly one of them is true.
        switch(mode) {
            case NavigatingMode:
                AndroidBindingUtils.setIfDiffers(NavigatingModeActive, true);
                AndroidBindingUtils.setIfDiffers(EditingModeActive, false);
                break;
            case EditingMode:
                AndroidBindingUtils.setIfDiffers(NavigatingModeActive, false);
                AndroidBindingUtils.setIfDiffers(EditingModeActive, true);
                break;
            default:
                assert false;
                break;
        }
    }

    private void switchNavigationModeSubmode(final NavigatingModeSubmodes mode) {
        // All three flags are cleared first and then one is set, so exactly one stays true.
        AndroidBindingUtils.setIfDiffers(DataSourcesModeActive, false);
        AndroidBindingUtils.setIfDiffers(ProviderStreamingInProgressOrFailedModeActive, false);
        AndroidBindingUtils.setIfDiffers(FoldersNavigatingModeActive, false);
        switch(mode) {
            case DataSourcesMode:
                DataSourcesModeActive.set( true);
                break;
            case ProviderStreamingInProgressOrFailedMode:
                ProviderStreamingInProgressOrFailedModeActive.set( true);
                break;
            case FoldersNavigatingMode:
                FoldersNavigatingModeActive.set(true);
                break;
            default:
                assert false;
                break;
        }
    }

    /**
     * Used while a service's provider root is fetched: it empties the list and switches to the
     * provider submode.
     */
    private void gotoProviderStreamingInProgressState(
            FilesystemNodeViewModel filesystemNodeViewModel) {
        disableNodesLoadingErrorFlag();
        enableNodesLoadingFlag();
        clearNodes();
        currentFolderViewModel = filesystemNodeViewModel;
        switchNavigationModeSubmode(NavigatingModeSubmodes.ProviderStreamingInProgressOrFailedMode);
    }

    /**
     * Unlike the provider variant, this leaves the submode flags as they were and only makes the
     * folder current with an empty, loading list.
     */
    private void gotoFolderStreamingInProgressState(
            FilesystemNodeViewModel filesystemNodeViewModel) {
        disableNodesLoadingErrorFlag();
        enableNodesLoadingFlag();
        clearNodes();
        currentFolderViewModel = filesystemNodeViewModel;
    }

    /**
     * Clears both flags, makes the folder current and switches to folder navigation with its
     * sorted, filtered children.
     */
    private void gotoFolderListingState(final FilesystemNodeViewModel filesystemNodeViewModel,
                                        final List<Node> nodes) {
        disableNodesLoadingErrorFlag();
        disableNodesLoadingFlag();
        updateCurrentFolderReference(filesystemNodeViewModel);
        replaceFilesystemNodeViewModels(buildNodeViewModelsForChildren(filesystemNodeViewModel,
                nodes));
        switchNavigationModeSubmode(NavigatingModeSubmodes.FoldersNavigatingMode);
    }

    /**
     * Resets to the top level, with one entry per service.
     */
    private void gotoRootFolderListingState() {
        disableNodesLoadingErrorFlag();
        disableNodesLoadingFlag();
        updateCurrentFolderReference(rootNodeViewModel);
        replaceFilesystemNodeViewModels(buildNodeViewModelsForRootNode());
        switchNavigationModeSubmode(NavigatingModeSubmodes.DataSourcesMode);
    }

    /**
     * Keeps the current folder and submode; only the flags and the list change.
     */
    private void gotoLoadingErrorState() {
        disableNodesLoadingFlag();
        enableNodesLoadingErrorFlag();
        clearNodes();
    }

    /**
     * Entries follow the order of the services list. rootCloudViewModel ends up holding the last
     * entry marked isCloud.
     */
    private ArrayList<FilesystemNodeViewModel> buildNodeViewModelsForRootNode() {
        final ArrayList<FilesystemNodeViewModel> viewModels =
                new ArrayList<FilesystemNodeViewModel>();
        for (ServiceEntry serviceEntry : services) {
            final String info = "";
            // Each entry carries its service and both icons, and its parent is rootNodeViewModel,
            // so back from a service returns to the top.
            final FilesystemNodeViewModel vm = new FilesystemNodeViewModel(rootNodeViewModel,
                    serviceEntry.title, info, serviceEntry.connectedIcon,
                    serviceEntry.disconnectedIcon, serviceEntry.service);
            viewModels.add(vm);
            if (serviceEntry.isCloud)
                rootCloudViewModel = vm;
        }
        return viewModels;
    }

    private List<FilesystemNodeViewModel> buildNodeViewModelsForChildren(
            final FilesystemNodeViewModel parentViewModel, final List<Node> children) {
        assert children != null;
        // Sorts a copy, so the caller's list is not reordered.
        ArrayList<Node> childrenList = new ArrayList<Node>(children);
        Collections.sort(childrenList, nodeComparator);
        ArrayList<FilesystemNodeViewModel> resultList =
                new ArrayList<FilesystemNodeViewModel>(childrenList.size());
        // Folders always pass; a file is shown only if the filter accepts its name.
        for (Node node : childrenList)
            if (node.isFolder() || filesFilter.isFileShouldBeShown(node.getName()))
                resultList.add(new FilesystemNodeViewModel(parentViewModel, node));
        // The subclass sees the finished list before it is displayed.
        postProcessNewNodesViewModels(resultList);
        return resultList;
    }

    /***********************************************************
     * UI related
     ********************************************************/

    protected abstract void postProcessNewNodesViewModels(final List<FilesystemNodeViewModel> nodeViewModels);

    /**
     * Called for files only; folders and service entries are handled by show.
     */
    protected abstract void handleNodeClick(final FilesystemNodeViewModel nodeViewModel);

    /**
     * Walks parent links from the node up to the top, then builds view models from the top down
     * under rootNodeViewModel. For node b whose parent is a, whose parent is provider root R, the
     * list is [b, a, R]. Building goes R, then a under R, then b under a, and the view model for b
     * is returned.
     */
    protected FilesystemNodeViewModel buildNodeViewModelsChainFromNode(final Node node) {

        // first let's build list
        List<Node> nodes = new ArrayList<Node>();
        Node currNode = node;
        while (currNode != null) {
            nodes.add(currNode);
            currNode = currNode.getParent();
        }

        // build chain of view models
        FilesystemNodeViewModel parentViewModel = rootNodeViewModel;
        for (int i = nodes.size() - 1; i >= 0; i--)
            parentViewModel = new FilesystemNodeViewModel(parentViewModel, nodes.get(i));
        return parentViewModel;
    }

    /**
     * Default filter when none is given: every file is shown.
     */
    private static class NullFilesFilter implements FilesFilter {
        @Override
        public boolean isFileShouldBeShown(Name fileName) {
            return true;
        }
    }
}
