/*
 * Holds the bindable display state of one event together with three positions: the original one,
 * the one before the current move, and the current one. Setting a current position decides the
 * moved mark by comparing it with the original. Marking an event as moved or added clears its
 * deleted mark, and clones get their own observables.
 */
package com.rentaria.fiberizer.viewmodels;

import com.rentaria.sor.EventPosition;
import com.rentaria.utils.common.ExceptionsUtils;

import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

public class EventViewModel {
    /**
     * Numeric index, mirrored as text in the Index observable by the constructor and by setIndex.
     */
    private int index;

    public final BooleanObservable Selected = new BooleanObservable(false);
    public final IntegerObservable KindIndex = new IntegerObservable();
    public final StringObservable Index = new StringObservable();
    public final StringObservable Description = new StringObservable();
    public final StringObservable Reflectance = new StringObservable();
    public final StringObservable Distance = new StringObservable();
    public final StringObservable Loss = new StringObservable();
    public final StringObservable Attenuation = new StringObservable();
    public final StringObservable CumulativeLoss = new StringObservable();
    public final BooleanObservable MarkedAsDeleted = new BooleanObservable(false);
    public final BooleanObservable MarkedAsMoved = new BooleanObservable(false);
    public final BooleanObservable MarkedAsAdded = new BooleanObservable(false);
    public final BooleanObservable InMovement = new BooleanObservable(false);

    /**
     * Set at construction and used as the reference for the moved mark.
     */
    private EventPosition originalEventPosition;
    /**
     * Starts as its own instance built from the constructor argument, then is replaced by
     * reference in setEventPositionBeforeMoving.
     */
    private EventPosition eventPositionBeforeMoving;
    private EventPosition currentEventPosition;

    public EventViewModel(EventPosition eventPosition, int index) {
        ExceptionsUtils.throwIfArgumentIsNull(eventPosition, "originalEventPosition");
        // Each of the two positions gets its own new EventPosition instance instead of the
        // caller's object.
        this.originalEventPosition = new EventPosition(eventPosition);
        eventPositionBeforeMoving = new EventPosition(eventPosition);
        this.index = index;
        Index.set(Integer.toString(index));
    }

    /**
     * Selected, InMovement and the current position are not carried over, so the clone starts
     * unselected, not in movement and with no current position.
     */
    @Override
    public EventViewModel clone() throws CloneNotSupportedException {
        // Built anew rather than by Object.clone, which would share the observables.
        EventViewModel clone = new EventViewModel(originalEventPosition, index);

        clone.originalEventPosition = new EventPosition(originalEventPosition);
        clone.eventPositionBeforeMoving = new EventPosition(eventPositionBeforeMoving);
        clone.KindIndex.set(KindIndex.get());
        clone.Index.set(Index.get());
        clone.Description.set(Description.get());
        clone.Reflectance.set(Reflectance.get());
        clone.Distance.set(Distance.get());
        clone.Loss.set(Loss.get());
        clone.Attenuation.set(Attenuation.get());
        clone.CumulativeLoss.set(CumulativeLoss.get());
        clone.MarkedAsDeleted.set(MarkedAsDeleted.get());
        clone.MarkedAsMoved.set(MarkedAsMoved.get());
        clone.MarkedAsAdded.set(MarkedAsAdded.get());

        return clone;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        // For example, setIndex(3) stores 3 and sets Index to "3".
        AndroidBindingUtils.setIfDiffers(Index, Integer.toString(index));
    }

    public void setMarkedAsDeleted(boolean value) {
        AndroidBindingUtils.setIfDiffers(MarkedAsDeleted, value);
    }

    /**
     * Moved and deleted exclude each other only from this side: setting moved clears deleted, but
     * setMarkedAsDeleted(true) leaves moved as it is.
     */
    public void setMarkedAsMoved(boolean value) {
        if (value)
            setMarkedAsDeleted(false);
        AndroidBindingUtils.setIfDiffers(MarkedAsMoved, value);
    }

    /**
     * As with setMarkedAsMoved, an event marked added cannot stay marked deleted.
     */
    public void setMarkedAsAdded(boolean value) {
        if (value)
            setMarkedAsDeleted(false);
        AndroidBindingUtils.setIfDiffers(MarkedAsAdded, value);
    }

    public boolean isMarkedAsDeleted() {
        return MarkedAsDeleted.get().booleanValue();
    }

    public boolean isMarkedAsAdded() {
        return MarkedAsAdded.get().booleanValue();
    }

    public EventPosition getOriginalEventPosition() {
        return originalEventPosition;
    }

    public EventPosition getEventPositionBeforeMoving() {
        return eventPositionBeforeMoving;
    }

    public void setEventPositionBeforeMoving(EventPosition eventPosition) {
        // The assert runs only when assertions are enabled; otherwise a null is stored as is.
        assert eventPosition != null;
        eventPositionBeforeMoving = eventPosition;
    }

    public void setCurrentEventPosition(EventPosition eventPosition) {
        assert eventPosition != null;
        currentEventPosition = eventPosition;
        // The moved mark follows the original position, not the before-moving one. An event moved
        // away and back to about its original place loses the mark, while a real move also clears
        // the deleted mark.
        setMarkedAsMoved(!eventPosition.isApproximatelyEqual(originalEventPosition));
    }

    public void setInMovement(boolean value) {
        AndroidBindingUtils.setIfDiffers(InMovement, value);
    }
}
