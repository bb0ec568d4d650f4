/*
 * Presents one entry of the file browser, backed either by a filesystem node or by a service root,
 * as observables for data binding. Node entries get their name, modification-date text and icon
 * from the node. Service entries take a caller-supplied name, info text and two icons. They also
 * follow the service's connection and login state through observers registered in the constructor
 * and held in the subscriptions field. The parent reference links an entry to the entry above it,
 * and the private constructor requires exactly one of node and service.
 */
package com.rentaria.fiberizer.viewmodels;

import com.rentaria.fiberizer.MimeTypes;
import com.rentaria.fiberizer.R;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.Provider;
import com.rentaria.filesystem.Service;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.text.DateFormat;
import java.util.Date;

public class FilesystemNodeViewModel {
    private final FilesystemNodeViewModel parent;
    private Node node;
    private final Service service;
    public final StringObservable Name = new StringObservable();
    public final StringObservable Info = new StringObservable();
    /**
     * For node entries both icons hold the same drawable; service entries can show a different one
     * while disconnected.
     */
    public final IntegerObservable ConnectedIcon = new IntegerObservable();
    public final IntegerObservable DisconnectedIcon = new IntegerObservable();
    public final BooleanObservable LoadingInProgress = new BooleanObservable(false);
    /**
     * Starts true, and node entries never change it; only service observers flip it.
     */
    public final BooleanObservable Connected = new BooleanObservable(true);
    public final BooleanObservable Selected = new BooleanObservable(false);
    public final BooleanObservable Dirty = new BooleanObservable(false);
    public final BooleanObservable ActiveDocument = new BooleanObservable(false);
    public final IntegerObservable OptionalIcon = new IntegerObservable(0);

    /**
     * Holds the registrations returned by the service's subscribe calls for the lifetime of this
     * view model.
     */
    private final Subscriptions subscriptions = new Subscriptions();

    public FilesystemNodeViewModel(FilesystemNodeViewModel parent, Node node) {
        // Checked first because the lines below dereference node to get its name and date.
        ExceptionsUtils.throwIfArgumentIsNull(node, "node");

        this.parent = parent;
        this.node = node;

        Name.set(node.getName().name);
        Date modificationDate = node.getModificationDate();
        // A node with no modification date shows an empty string; otherwise the date and time are
        // formatted in the default locale's style.
        Info.set(modificationDate == null ? "" : DateFormat.getDateTimeInstance().format(modificationDate));
        ConnectedIcon.set(getIconForNode(node));
        // Node entries have no separate disconnected state, so the disconnected icon copies the
        // connected one.
        DisconnectedIcon.set(ConnectedIcon.get());
        // The final service field must be assigned on this path too; leaving it null makes
        // getProvider return null for node entries.
        service = null;
    }

    public FilesystemNodeViewModel(
            FilesystemNodeViewModel parent, String name, String info, int icon, Node node) {
        // A single icon is used for both the connected and disconnected state of a node entry.
        this(parent, name, info, icon, icon, node, null);
        ExceptionsUtils.throwIfArgumentIsNull(node, "node");

    }

    public FilesystemNodeViewModel(FilesystemNodeViewModel parent, String name, String info,
                                   int connectedIcon, int disconnectedIcon, Service service) {
        this(parent, name, info, connectedIcon, disconnectedIcon, null, service);
        ExceptionsUtils.throwIfArgumentIsNull(service, "service");
    }

    private FilesystemNodeViewModel(FilesystemNodeViewModel parent, String name, String info,
                                   int connectedIcon, int disconnectedIcon, Node node, Service service) {
        // The comparison rejects both null and both set: with a node and no service it becomes
        // false == true, which passes.
        if ((node == null) == (service == null)) {
            throw new IllegalArgumentException("one of node or service shouldn't be null, but not both of them");
        }

        Name.set(name);
        Info.set(info);
        ConnectedIcon.set(connectedIcon);
        DisconnectedIcon.set(disconnectedIcon);
        // Node entries always count as connected; service entries start from the service's current
        // state.
        Connected.set(service == null || service.isConnected());
        // Reflects a login that is already running at construction, because the observer
        // registered below only reports later starts.
        setStreamingInProgress(service != null && service.isAsyncLoginInProgress());

        this.parent = parent;
        this.node = node;
        this.service = service;

        // Only service entries have state to follow, so node entries register no observers.
        if (service != null) {
            subscribeToServiceStateChanges(service);
            subscribeToServicesLogInProcessNotifications(service);
        }
    }

    private void subscribeToServiceStateChanges(Service service) {
        subscriptions.add(service.weakSubscribeToStateChanges(new Service.StateChangesObserver() {
            @Override
            public void loggedIn() {
                Connected.set(true);
            }
            @Override
            public void loggedOut() {
                Connected.set(false);
            }
        }));
    }

    private void subscribeToServicesLogInProcessNotifications(Service service) {
        // Login start and finish drive the loading flag, while success and failure set Connected,
        // alongside the state-change observer.
        subscriptions.add(service.weakSubscribeToLogInProcessNotifications(new Service.LogInProcessObserver() {
            @Override
            public void logInStarted() {
                setStreamingInProgress(true);
            }

            @Override
            public void logInSuccess(SuccessDetails details) {
                Connected.set(true);
            }

            @Override
            public void logInFailure(FailureDetails details) {
                Connected.set(false);
            }

            @Override
            public void logInFinished() {
                setStreamingInProgress(false);
            }
        }));
    }

    /**
     * Folders are checked first; for files the MIME type picks the trace, report or generic icon.
     */
    private static int getIconForNode(Node node) {
        if (node.isFolder()) {
            return R.drawable.file_list_folder;
        } else {
            MimeType type = node.getName().mimeType;
            //noinspection ConstantConditions
            if (type.equals(MimeTypes.SOR_FILE)) {
                return R.drawable.file_list_trace;
            } else if (type.equals(MimeTypes.REPORT_FILE)) {
                return R.drawable.file_list_report;
            } else {
                return R.drawable.file_list_unknown;
            }
        }
    }

    public FilesystemNodeViewModel getParent() {
        return parent;
    }

    public Node getNode() {
        return node;
    }

    /**
     * Replaces only the node reference; Name, Info and the icons keep the values derived from the
     * previous node.
     */
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * Returns null for node entries, which have no service.
     */
    public Provider getProvider() {
        return service == null ? null : service.getProvider();
    }

    public Service getService() {
        return service;
    }

    /**
     * The loading state is kept in LoadingInProgress; the constructor and the login observers call
     * this.
     */
    public void setStreamingInProgress(boolean enable) {
        AndroidBindingUtils.setIfDiffers(LoadingInProgress, enable);
    }

    public String getName() {
        return Name.get();
    }

    public void setSelected(boolean selected) {
        AndroidBindingUtils.setIfDiffers(Selected, selected);
    }

    public boolean isSelected() {
        return Selected.get();
    }
}
