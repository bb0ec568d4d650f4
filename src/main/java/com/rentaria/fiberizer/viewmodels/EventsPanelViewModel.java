/*
 * Presents the events of a SOR trace as a bindable list with summary info entries, and lets the
 * user navigate, delete, add and move events. Every edit is written straight into the SorHandle
 * through SorInfo, while each EventViewModel carries added, deleted and moved flags plus saved
 * positions so that edits can later be applied or reverted. Three modes (navigating, list editing,
 * event editing) are held in boolean observables and switched by switchNavigatingMode. Marker
 * drags arrive as EventMoved broadcasts and move the selected event. The code relies on
 * Events.get(i) describing handle event i, with EventIndex as the shared selection.
 */
package com.rentaria.fiberizer.viewmodels;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.sor.EventPosition;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.SorParameter;
import com.rentaria.sor.SorParameterProvider;
import com.rentaria.sor.StringFormatter;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.Observable;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;

import java.util.ArrayList;
import java.util.List;

/**
 * back() consumes the press in each of the three modes by running that mode's exit path, and
 * returns false only when no mode flag is set.
 */
public class EventsPanelViewModel implements Backable {
    /**
     * Summary rows shown in InfoEntries, in this order; buildInfosArray makes one row per entry.
     */
    private static SorParameterProvider.Parameter[] infoParameters = new SorParameterProvider.Parameter[]
            {SorParameterProvider.Parameter.TRACE_LENGTH, SorParameterProvider.Parameter.TRACE_ORL,
                    SorParameterProvider.Parameter.TRACE_LOSS};

    /**
     * Used by deleteEventsIf to choose which event view models are removed from both the handle
     * and the Events list.
     */
    interface EventsDeletionPredicate {
        boolean shouldBeDeleted(EventViewModel event);
    }

    /**
     * The handle read and written by every SorInfo call here; it is set only by setSorHandle, and
     * only with a non-null handle.
     */
    public final Observable<SorHandle> SorData = new Observable<SorHandle>(SorHandle.class);
    public final ArrayListObservable<NameValueListItemViewModel> InfoEntries = new ArrayListObservable<NameValueListItemViewModel>(NameValueListItemViewModel.class);
    /**
     * Positions in this list must match event indices in the handle, because commands pass list
     * positions straight to SorInfo; rebuildEventIndexes renumbers the items after inserts and
     * deletes.
     */
    public final ArrayListObservable<EventViewModel> Events = new ArrayListObservable<EventViewModel>(EventViewModel.class);
    /**
     * Selected event position in Events, or -1 for none; set by showEventOnPlot and after a copy.
     * Commands in event editing read Events at this index and require a selection.
     */
    public final IntegerObservable EventIndex = new IntegerObservable(-1);

    /**
     * Evaluated once per instance, so the toolbar shows only on tablets.
     */
    public final int ToolbarVisibility = Application.current().isTablet() ? View.VISIBLE : View.GONE;

    /**
     * Exactly one of these three flags is true after each switchNavigatingMode call; the panel
     * starts in navigating mode.
     */
    public final BooleanObservable NavigatingModeActive = new BooleanObservable(true);
    public final BooleanObservable ListEditingModeActive = new BooleanObservable(false);
    public final BooleanObservable EventEditingModeActive = new BooleanObservable(false);

    /**
     * Expects the tapped EventViewModel as the first argument and does nothing when no arguments
     * are passed.
     */
    public final Command ShowEvent_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (args.length > 0) {
                final EventViewModel event = (EventViewModel) args[0];
                showEventOnPlot(event);
            }
        }
    };

    public final Command GoBack_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            goBack();
        }
    };

    public final Command GoToListEditingMode = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // The broadcast goes out before the mode flags change, so listeners learn that editing
            // began before the list-editing UI appears.
            BroadcastCommands.EventEditingStarted.send(this);
            switchNavigatingMode(NavigatingMode.ListEditingMode);
        }
    };

    public final Command CancelListEditingAndGoBack = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            cancelListEditingAndGoBack();
        }
    };

    /**
     * Clears the deleted mark and restores the event's original position, which undoes every move
     * of it, not only the last one; the added mark is left as it is.
     */
    public final Command UndoEventModifications = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            final EventViewModel eventViewModel = getSelectedEventViewModel();
            if (eventViewModel != null) {
                eventViewModel.setMarkedAsDeleted(false);
                cancelAllEventMovings(eventViewModel);
                showEventOnPlot(eventViewModel);
            }
        }
    };

    /**
     * Only marks the event; the handle keeps it until ApplyEventsModificationsAndGoBack runs
     * deleteEventsIf.
     */
    public final Command DeleteEvent = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            final EventViewModel eventViewModel = getSelectedEventViewModel();
            if (eventViewModel != null) {
                eventViewModel.setMarkedAsDeleted(true);
            }
        }
    };

    /**
     * Commits the list edits: marked events are removed and the list is rebuilt from the handle,
     * so the new view models start without flags.
     */
    public final Command ApplyEventsModificationsAndGoBack = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            applyEventsModificationsAndRebuildEventsList();
            BroadcastCommands.EventEditingFinished.send(this);
            switchNavigatingMode(NavigatingMode.NavigatingMode);
        }
    };

    /**
     * Reverts the event at EventIndex, not the one passed in args[0], and then selects args[0];
     * nothing happens without arguments.
     */
    public final Command CancelEventEditingAndShowEvent = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (args.length > 0) {
                final EventViewModel eventViewModelToBeReverted = Events.get(EventIndex.get());
                cancelCurrentEventMoving(eventViewModelToBeReverted);
                showEventOnPlot((EventViewModel) args[0]);

                eventViewModelToBeReverted.setInMovement(false);
                switchNavigatingMode(NavigatingMode.ListEditingMode);
            }
        }
    };

    public final Command CancelEventEditingAndGoBack = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            cancelEventEditingAndGoBack();
        }
    };

    /**
     * Keeps the dragged position already written to the handle, refreshes the view model's text
     * from it and returns to list editing.
     */
    public final Command ApplyEventEditing = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            final EventViewModel eventViewModel = Events.get(EventIndex.get());
            updateEventViewModel(eventViewModel.getIndex(), SorData.get(), eventViewModel);
            eventViewModel.setInMovement(false);
            switchNavigatingMode(NavigatingMode.ListEditingMode);
        }
    };

    /**
     * Saves the dragged position, restores the edited event to where it was before the drag, then
     * inserts a copy of a neighbouring event at the dragged position.
     */
    public final Command ApplyEventEditingAndSaveItAsNewEvent = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            final EventViewModel oldEvent = Events.get(EventIndex.get());
            final EventPosition oldEventPosition = getEventPosition(oldEvent.getIndex(), SorData.get());
            cancelCurrentEventMoving(oldEvent);
            oldEvent.setInMovement(false);

            // Picks the last event that lies before the dragged center as the template; -1 comes
            // back only when the handle has no events.
            final int copySourceEventIndex = findCopySourceEventIndex(oldEventPosition.center);
            if (copySourceEventIndex == -1) {
                throw new IllegalStateException(
                        "we created event by copying but findCopySourceIndex returns that there is no events");
            }

            // The index returned by copyEvent is also used as the list position, so the copy lands
            // where the handle put it.
            final int newEventIndex = SorInfo.copyEvent(SorData.get(), copySourceEventIndex);
            assert newEventIndex != -1;

            if (newEventIndex != -1) {
                setEventPosition(newEventIndex, SorData.get(), oldEventPosition);

                final EventViewModel newEvent = buildEventViewModel(newEventIndex, SorData.get());
                newEvent.setMarkedAsAdded(true);

                // Inserting at the handle's index keeps the list aligned; rebuildEventIndexes then
                // shifts the indices of all later view models by one.
                Events.add(newEventIndex, newEvent);
                rebuildEventIndexes();
                EventIndex.set(newEventIndex);

                showEventOnPlot(Events.get(newEventIndex));
            }

            switchNavigatingMode(NavigatingMode.ListEditingMode);
        }
    };

    /**
     * Holds the EventMoved subscription made in subscribeToBroadcastCommands.
     */
    private Subscriptions subscriptions = new Subscriptions();

    private SorDocument sorDocument;

    /**
     * A null document throws at once; the handle is loaded before subscribing, so the first
     * EventMoved already finds Events filled.
     */
    public EventsPanelViewModel(SorDocument sorDocument) {
        ExceptionsUtils.throwIfArgumentIsNull(sorDocument, "sorDocument");

        this.sorDocument = sorDocument;
        setSorHandle(sorDocument.getSorHandle());
        subscribeToBroadcastCommands();
    }

    /**
     * Selection, EventIndex and the ShowEvent broadcast are updated in that order and all carry
     * the same index.
     */
    private void showEventOnPlot(EventViewModel eventViewModel) {
        selectSingleEvent(eventViewModel);
        EventIndex.set(eventViewModel.getIndex());
        BroadcastCommands.ShowEvent.send(this, eventViewModel.getIndex());
    }

    /**
     * Works on a copy so the chosen item can be removed from it; every other event is unselected
     * and the chosen one selected, each value set only where it differs.
     */
    private void selectSingleEvent(EventViewModel eventToBeSelected) {
        final List<EventViewModel> eventsToBeUnselected = new ArrayList<EventViewModel>(Events);
        eventsToBeUnselected.remove(eventToBeSelected);
        for (EventViewModel vm : eventsToBeUnselected) {
            AndroidBindingUtils.setIfDiffers(vm.Selected, false);
        }
        AndroidBindingUtils.setIfDiffers(eventToBeSelected.Selected, true);
    }

    private void goBack() {
        BroadcastCommands.GoBack.send(this);
    }

    /**
     * Deletes from the handle at eventIndex - deletedNum, because each earlier deletion shifts
     * later handle indices down by one. Example: events 0..4 with 1 and 3 matching: 1 is deleted
     * at index 1, then snapshot item 3 is deleted at handle index 2. A deletion counts only if the
     * handle's event count drops; otherwise the view model stays in Events and deletedNum is
     * unchanged.
     */
    private void deleteEventsIf(EventsDeletionPredicate predicate) {
        int deletedNum = 0;
        // iterate over a snapshot, since Events shrinks while deleting
        final List<EventViewModel> eventsSnapshot = new ArrayList<EventViewModel>(Events);
        for (int eventIndex = 0; eventIndex < eventsSnapshot.size(); ++eventIndex) {
            final EventViewModel eventViewModel = eventsSnapshot.get(eventIndex);
            if (predicate.shouldBeDeleted(eventViewModel)) {
                // only count events that were actually removed from the trace
                final int eventsNumBeforeDeletion = SorInfo.getEventsCount(SorData.get());
                SorInfo.deleteEvent(SorData.get(), eventIndex - deletedNum);
                final boolean eventWasDeleted = eventsNumBeforeDeletion > SorInfo.getEventsCount(SorData.get());
                if (eventWasDeleted) {
                    ++deletedNum;
                    Events.remove(eventViewModel);
                }
            }
        }
        rebuildEventIndexes();
    }

    /**
     * Order matters: added events are removed first so the remaining list matches the original
     * events one to one, then each remaining event gets its original position back by its list
     * index.
     */
    private void cancelListEditingAndGoBack() {
        // reset deleted flags
        for (EventViewModel event : Events) {
            event.setMarkedAsDeleted(false);
        }

        // delete added events
        deleteEventsIf(new EventsDeletionPredicate() {
            @Override
            public boolean shouldBeDeleted(EventViewModel eventViewModel) {
                return eventViewModel.isMarkedAsAdded();
            }
        });

        // cancel event movings for moved events
        for (int eventIndex = 0; eventIndex < Events.size(); ++eventIndex) {
            setEventPosition(eventIndex, SorData.get(), Events.get(eventIndex).getOriginalEventPosition());
        }

        // rebuild events array
        Events.clear();
        // Fresh view models drop all added, deleted and moved flags.
        Events.addAll(buildEventsViewModels(SorData.get()));

        BroadcastCommands.EventEditingFinished.send(this);
        switchNavigatingMode(NavigatingMode.NavigatingMode);
    }

    /**
     * Returns null when nothing is selected.
     */
    private EventViewModel getSelectedEventViewModel() {
        return EventIndex.get() == -1 ? null : Events.get(EventIndex.get());
    }

    /**
     * True as soon as any event has an added, deleted or moved flag set.
     */
    private boolean sorHandleWasModified() {
        boolean sorHandleHasModifications = false;
        for (EventViewModel eventViewModel : Events) {
            if (eventViewModel.MarkedAsAdded.get() ||
                    eventViewModel.MarkedAsDeleted.get() ||
                    eventViewModel.MarkedAsMoved.get()) {
                sorHandleHasModifications = true;
                break;
            }
        }
        return sorHandleHasModifications;
    }

    private void applyEventsModificationsAndRebuildEventsList() {
        // check whether sorHandle was modified
        final boolean sorHandleHasModifications = sorHandleWasModified();

        // delete events
        deleteEventsIf(new EventsDeletionPredicate() {
            @Override
            public boolean shouldBeDeleted(EventViewModel eventViewModel) {
                return eventViewModel.isMarkedAsDeleted();
            }
        });

        // rebuild all events
        Events.clear();
        Events.addAll(buildEventsViewModels(SorData.get()));

        // The document is marked modified only when some event was added, deleted or moved.
        if (sorHandleHasModifications) {
            sorDocument.notifyModified();
        }
    }

    /**
     * Restores only the position saved when this drag session began, so moves applied earlier in
     * list editing remain.
     */
    private void cancelEventEditingAndGoBack() {
        final EventViewModel eventViewModelToBeReverted = Events.get(EventIndex.get());
        cancelCurrentEventMoving(eventViewModelToBeReverted);

        showEventOnPlot(eventViewModelToBeReverted);

        eventViewModelToBeReverted.setInMovement(false);
        switchNavigatingMode(NavigatingMode.ListEditingMode);
    }

    /**
     * Scans from the last event backwards and returns the first whose distance is strictly less
     * than eventDistance. Example: distances 0, 1.2, 3.5, 7.0 and eventDistance 4.0 give 2; if no
     * distance is smaller, 0 is returned.
     */
    private int findCopySourceEventIndex(double eventDistance) {
        final int eventsNum = SorInfo.getEventsCount(SorData.get());

        if (eventsNum == 0) {
            return -1;
        }

        for (int eventIndex = eventsNum - 1; eventIndex >= 0; --eventIndex) {
            final double currEventDistance = SorInfo.getEventDistance(SorData.get(), eventIndex);
            if (currEventDistance < eventDistance) {
                return eventIndex;
            }
        }

        return 0;
    }

    /**
     * Subscribes weakly; the Subscriptions field keeps the returned subscription.
     */
    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.EventMoved.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String event, Object publisher, Bundle data) {
                // The first drag in list editing with a selection switches to event editing and
                // saves the position before the move; because the mode is now event editing, the
                // same drag is applied by the next block.
                final boolean eventSelected = EventIndex.get() >= 0;

                if (ListEditingModeActive.get() && eventSelected) {
                    switchNavigatingMode(NavigatingMode.EventEditingMode);

                    final EventViewModel eventViewModel = Events.get(EventIndex.get());
                    eventViewModel.setEventPositionBeforeMoving(getEventPosition(EventIndex.get(), SorData.get()));
                    eventViewModel.setInMovement(true);
                }

                if (EventEditingModeActive.get()) {
                    // The bundle carries the five marker positions under these keys, in the
                    // argument order that moveCurrentEvent expects.
                    moveCurrentEvent(
                            data.getFloat("LeftArmOuter"),
                            data.getFloat("LeftArmInner"),
                            data.getFloat("Center"),
                            data.getFloat("RightArmInner"),
                            data.getFloat("RightArmOuter"));
                }
            }
        }));
    }

    /**
     * Goes back to the position the view model was built with, unlike cancelCurrentEventMoving,
     * which goes back to the position saved at the start of the drag.
     */
    private void cancelAllEventMovings(EventViewModel eventViewModel) {
        setEventPosition(eventViewModel.getIndex(), SorData.get(), eventViewModel.getOriginalEventPosition());
        updateEventViewModel(EventIndex.get(), SorData.get(), eventViewModel);
    }

    private void cancelCurrentEventMoving(EventViewModel eventViewModel) {
        setEventPosition(eventViewModel.getIndex(), SorData.get(), eventViewModel.getEventPositionBeforeMoving());
        updateEventViewModel(eventViewModel.getIndex(), SorData.get(), eventViewModel);
    }

    /**
     * Writes the dragged positions into the handle for the selected event and refreshes its
     * displayed values; with no selection it does nothing.
     */
    private void moveCurrentEvent(
            float leftArmOuter,
            float leftArmInner,
            float center,
            float rightArmInner,
            float rightArmOuter) {

        if (EventIndex.get() != -1) {
            final EventViewModel eventViewModelToBeModified = Events.get(EventIndex.get());
            SorInfo.setEventDistanceAndMarkers(
                    SorData.get(),
                    EventIndex.get(),
                    leftArmOuter,
                    leftArmInner,
                    center,
                    rightArmInner,
                    rightArmOuter);

            updateEventViewModel(EventIndex.get(), SorData.get(), eventViewModelToBeModified);
        }
    }

    /**
     * Sets each view model's index to its list position; the assertion checks that the list and
     * the handle hold the same number of events.
     */
    private void rebuildEventIndexes() {
        assert Events.size() == SorInfo.getEventsCount(SorData.get());
        for (int newEventIndex = 0; newEventIndex < Events.size(); ++newEventIndex) {
            final EventViewModel eventViewModel = Events.get(newEventIndex);
            eventViewModel.setIndex(newEventIndex);
        }
    }

    private enum NavigatingMode {
        NavigatingMode, // events panel is ready to navigating between events
        ListEditingMode, // user can delete/undo delete/add events
        EventEditingMode // user can edit event by moving marker`s
    }

    /**
     * Clears all three flags and then sets the target; if the target was already active, its flag
     * briefly becomes false and then true again.
     */
    private void switchNavigatingMode(NavigatingMode navigatingMode) {
        // reset properties
        AndroidBindingUtils.setIfDiffers(NavigatingModeActive, false);
        AndroidBindingUtils.setIfDiffers(ListEditingModeActive, false);
        AndroidBindingUtils.setIfDiffers(EventEditingModeActive, false);

        // set target mode
        switch (navigatingMode) {
            case NavigatingMode:
                NavigatingModeActive.set(true);
                break;

            case ListEditingMode:
                ListEditingModeActive.set(true);
                break;

            case EventEditingMode:
                EventEditingModeActive.set(true);
                break;

            default:
                assert false;
                break;
        }
    }

    @Override
    public boolean back() {
        if (NavigatingModeActive.get()) {
            goBack();
        } else if (ListEditingModeActive.get()) {
            cancelListEditingAndGoBack();
        } else if (EventEditingModeActive.get()) {
            cancelEventEditingAndGoBack();
        } else {
            return false;
        }

        return true;
    }

    /**
     * A null handle is ignored and the current data is kept; otherwise the info rows and events
     * are replaced in full.
     */
    private void setSorHandle(SorHandle sorHandle) {
        if (sorHandle != null) {
            SorData.set(sorHandle);
            InfoEntries.clear();
            InfoEntries.addAll(buildInfosArray(sorHandle));
            Events.clear();
            Events.addAll(buildEventsViewModels(sorHandle));
        }
    }

    /**
     * Each value is followed by a space and its unit when a unit exists, for example value 3 and
     * unit "dB" give "3 dB"; with no unit only the value is shown.
     */
    private static ArrayList<NameValueListItemViewModel> buildInfosArray(SorHandle sorHandle) {
        assert sorHandle != null;
        final SorParameterProvider sorParameterProvider = new SorParameterProvider(
                sorHandle,
                Application.current(),
                Application.current().getStringFormatter());

        final ArrayList<NameValueListItemViewModel> parameters =
                new ArrayList<NameValueListItemViewModel>(infoParameters.length);

        for (SorParameterProvider.Parameter parameter : infoParameters) {
            final SorParameter parameterValue = sorParameterProvider.getParameter(parameter);
            final String valueWithUnit = String.valueOf(parameterValue.value)
                    + (parameterValue.unit == null ? "" : " " + parameterValue.unit);
            parameters.add(
                    new NameValueListItemViewModel(parameterValue.name, valueWithUnit));
        }

        return parameters;
    }

    /**
     * Makes one view model per handle event, so list positions equal handle indices.
     */
    private static ArrayList<EventViewModel> buildEventsViewModels(SorHandle sorHandle) {
        assert sorHandle != null;
        final int eventsCount = SorInfo.getEventsCount(sorHandle);
        final ArrayList<EventViewModel> events = new ArrayList<EventViewModel>(eventsCount);
        for (int eventIndex = 0; eventIndex < eventsCount; ++eventIndex) {
            final EventViewModel event = buildEventViewModel(eventIndex, sorHandle);
            events.add(event);
        }

        return events;
    }

    /**
     * The center is the event's distance, and the arms are its four markers, each cast to float.
     */
    private static EventPosition getEventPosition(int eventIndex, SorHandle sorHandle) {
        assert sorHandle != null;
        final float eventDist = (float) SorInfo.getEventDistance(sorHandle, eventIndex);
        final SorInfo.EventMarkers eventMarkers = SorInfo.getEventMarkers(sorHandle, eventIndex);
        return new EventPosition(
                (float) eventMarkers.getLeftOuter(),
                (float) eventMarkers.getLeftInner(),
                eventDist,
                (float) eventMarkers.getRightInner(),
                (float) eventMarkers.getRightOuter());
    }

    private static void setEventPosition(int eventIndex, SorHandle sorHandle, EventPosition position) {
        assert sorHandle != null;
        SorInfo.setEventDistanceAndMarkers(
                sorHandle,
                eventIndex,
                position.leftArmOuter,
                position.leftArmInner,
                position.center,
                position.rightArmInner,
                position.rightArmOuter);
    }

    /**
     * Refreshes the display fields and current position from the handle at eventIndex. The
     * description rules are checked in order, so with one event, index 0 gets begin of fiber and
     * not end; events of other kinds get an empty description. Reflectance is shown only for
     * REFLECTANCE and END_R events.
     */
    private static void updateEventViewModel(int eventIndex, SorHandle sorHandle, EventViewModel eventViewModel) {
        assert sorHandle != null;

        final Context context = Application.current();
        final StringFormatter stringFormatter = Application.current().getStringFormatter();

        // set kind
        final SorInfo.EventKind kind = SorInfo.getEventKind(sorHandle, eventIndex);
        AndroidBindingUtils.setIfDiffers(eventViewModel.KindIndex, kind.getIndex());

        // set description
        String description = "";
        boolean lastEvent = SorInfo.getEventsCount(sorHandle) == eventIndex + 1;
        if (eventIndex == 0) {
            description = context.getString(R.string.begin_of_fiber);
        } else if (lastEvent) {
            description = context.getString(R.string.end_of_fiber);
        } else if (kind == SorInfo.EventKind.REFLECTANCE) {
            description = context.getString(R.string.reflectance);
        } else if (kind == SorInfo.EventKind.SPLICE_1 || kind == SorInfo.EventKind.SPLICE_2) {
            description = context.getString(R.string.splice_event_type);
        }
        AndroidBindingUtils.setIfDiffers(eventViewModel.Description, description);

        // set distance
        AndroidBindingUtils.setIfDiffers(
                eventViewModel.Distance,
                stringFormatter.formatLengthKmWithUnit(
                        SorInfo.getEventDistance(sorHandle, eventIndex)));

        // set reflectance
        AndroidBindingUtils.setIfDiffers(
                eventViewModel.Reflectance,
                kind == SorInfo.EventKind.REFLECTANCE || kind == SorInfo.EventKind.END_R ?
                        stringFormatter.formatLevelDbWithUnit(
                                SorInfo.getEventReflectance(sorHandle, eventIndex)) :
                        "");

        // set Loss
        AndroidBindingUtils.setIfDiffers(
                eventViewModel.Loss,
                stringFormatter.formatLevelDbWithUnit(
                        SorInfo.getEventLoss(sorHandle, eventIndex)));

        // set Attenuation
        AndroidBindingUtils.setIfDiffers(
                eventViewModel.Attenuation,
                stringFormatter.formatLevelPerLengthDbKmWithUnit(
                        SorInfo.getEventAttenuation(sorHandle, eventIndex)));

        // set CumulativeLoss
        AndroidBindingUtils.setIfDiffers(
                eventViewModel.CumulativeLoss,
                stringFormatter.formatLevelDbWithUnit(
                        SorInfo.getEventCumulativeLoss(sorHandle, eventIndex)));

        // set event position
        eventViewModel.setCurrentEventPosition(getEventPosition(eventIndex, sorHandle));
    }

    /**
     * Builds the view model from the handle's current position and index, then fills its display
     * fields through updateEventViewModel.
     */
    private static EventViewModel buildEventViewModel(int eventIndex, SorHandle sorHandle) {
        assert sorHandle != null;
        final EventViewModel eventViewModel = new EventViewModel(getEventPosition(eventIndex, sorHandle), eventIndex);
        updateEventViewModel(eventIndex, sorHandle, eventViewModel);
        return eventViewModel;
    }
}
