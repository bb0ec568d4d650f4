/*
 * View model for a screen showing a SorDocument. It holds a trace panel and an events panel built
 * from the same document. It exposes an InterfaceBlocked flag that UserInteractionBlocker callers
 * toggle, and two commands that forward broadcasts. Instance state is saved and restored through
 * the trace panel alone. tryLeave lets the caller leave at once when the document is clean;
 * otherwise it defers leaving until the helper's ask-and-leave flow reports that saving is
 * complete.
 */
package com.rentaria.fiberizer.viewmodels.handheld;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.fiberizer.activities.DocumentOperationsHelper;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.store.StatefullObject;
import com.rentaria.fiberizer.viewmodels.EventsPanelViewModel;
import com.rentaria.fiberizer.viewmodels.TracePanelViewModel;
import com.rentaria.utils.common.ExceptionsUtils;

import gueei.binding.Command;
import gueei.binding.Observable;
import gueei.binding.observables.BooleanObservable;

public class SorActivityViewModel implements StatefullObject, UserInteractionBlocker {
    public final Observable<TracePanelViewModel> TracePanel;
    public final Observable<EventsPanelViewModel> EventsPanel;

    private final SorDocument sorDocument;
    private final DocumentOperationsHelper documentOperationsHelper;

    /**
     * All three arguments are required. A null one is rejected before any field is assigned.
     */
    public SorActivityViewModel(Context context, final SorDocument doc,
                                DocumentOperationsHelper documentOperationsHelper) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context cannot be null");
        ExceptionsUtils.throwIfArgumentIsNull(doc, "doc cannot be null");
        ExceptionsUtils.throwIfArgumentIsNull(documentOperationsHelper, "documentOperationsHelper cannot be null");

        this.context = context;
        sorDocument = doc;
        this.documentOperationsHelper = documentOperationsHelper;
        // Both panels are built eagerly from the same document and wrapped in Observables for
        // binding. The trace panel receives null as its third argument.
        TracePanel = new Observable<TracePanelViewModel>(TracePanelViewModel.class,
                new TracePanelViewModel(context, doc, null));
        EventsPanel = new Observable<EventsPanelViewModel>(EventsPanelViewModel.class,
                new EventsPanelViewModel(doc));
    }

    /**
     * Only the trace panel's state is returned, so the events panel keeps nothing across a save
     * and restore.
     */
    @Override
    public Parcelable saveInstanceState() {
        return TracePanel.get().saveInstanceState();
    }

    @Override
    public void restoreInstanceState(final Parcelable state,
                                     final RestoreFinishedCallback callback) {
        TracePanel.get().restoreInstanceState(state, callback);
    }

    public interface LeaveCallback {
        public void leave();
    }

    /**
     * When the document is not dirty, leave() runs synchronously. Otherwise it runs only from
     * onSavingComplete, so if the helper never reports completion, the caller stays on the screen.
     */
    public void tryLeave(final LeaveCallback leaveCallback) {
        if (!sorDocument.isDirty()) {
            leaveCallback.leave();
            return;
        }

        documentOperationsHelper.askAboutCurrentDocumentAndLeave(sorDocument.getName(), new DocumentOperationsHelper.SavingResultCallback() {
            @Override
            public void onSavingComplete() {
                leaveCallback.leave();
            }
        });
    }

    final private Context context;
    /**
     * Starts false. blockInteraction and unblockInteraction only set it, with no nesting count, so
     * a single unblock clears any number of earlier blocks.
     */
    public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);

    @Override
    public void blockInteraction() {
        InterfaceBlocked.set(true);
    }

    @Override
    public void unblockInteraction() {
        InterfaceBlocked.set(false);
    }

    /**
     * Ignores the view and arguments and broadcasts ShowInfoPanel with this command object as the
     * sender.
     */
    public final Command ShowInfoPanel_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.ShowInfoPanel.send(this);
        }
    };

    /**
     * Same pattern as ShowInfoPanel_2, sending the RotateScreen broadcast instead.
     */
    public final Command RotateScreen_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.RotateScreen.send(this);
        }
    };
}
