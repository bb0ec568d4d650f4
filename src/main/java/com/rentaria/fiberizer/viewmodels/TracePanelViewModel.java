/*
 * Holds the observable state and commands that a trace panel binds to: the current trace handle,
 * the title, the marker mode, the positions of the two-marker and five-marker layers, and the
 * editing and modification flags. Broadcast commands drive most changes. Subscriptions made in the
 * constructor are kept in subscriptions. A shown event's markers are turned into normalized
 * coordinates by eventToMarkersPos, and SendEventMovedEvents maps moved markers back to trace
 * lengths. Only the marker mode and the two marker positions survive a save and restore through a
 * Bundle.
 */
package com.rentaria.fiberizer.viewmodels;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.activities.DialogSaveAsNameAsker;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.store.StatefullObject;
import com.rentaria.gui.TraceView.MarkersMode;
import com.rentaria.gui.marker.MarkersPosition;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.SorInfo.EventMarkers;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.DependentObservable;
import gueei.binding.Observable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

/**
 * Implements StatefullObject so that the marker mode and positions can be written to and read back
 * from a Bundle.
 */
public class TracePanelViewModel implements StatefullObject {
	/**
	 * Asks for a string without blocking; the answer arrives later through Callback. The
	 * constructor plugs in DialogSaveAsNameAsker.
	 */
	public interface FileNameAsker {
		public interface Callback {
			void onUserStringReceived(String userString);
		}
		
		void askForString(String defaultName, Callback callback);
	}
	
	/**
	 * Null while no document is loaded. It is set again with the same handle on FileModified so
	 * that bound views redraw.
	 */
	public final Observable<SorHandle> SorData = new Observable<SorHandle>(SorHandle.class);	
	/**
	 * Stays null until a ShowEvent broadcast arrives. SendEventMovedEvents sends -1 in that case.
	 */
	public final IntegerObservable EventIndex = new IntegerObservable();
	
	public final Observable<CommonToolbarViewModel> AdditionalButtons = 
			new Observable<CommonToolbarViewModel>(CommonToolbarViewModel.class);
	
	public final StringObservable Title = new StringObservable();

	/**
	 * Starts at NONE in the constructor and is changed by toggleMarkersMode or by
	 * EventEditingStarted.
	 */
	public final Observable<MarkersMode> MarkersMode_2 = new Observable<MarkersMode>(MarkersMode.class);
	public final BooleanObservable CurrentSorDocumentHasModifications = new BooleanObservable(false);
	
	/**
	 * Lists MarkersMode_2 as its dependency, so it is recalculated on each mode change.
	 * FiveMarkersShown works the same way.
	 */
	public final DependentObservable<Boolean> TwoMarkersShown = 
			new DependentObservable<Boolean>(Boolean.class, MarkersMode_2) {
		@Override
		public Boolean calculateValue(Object... args) throws Exception {
			return MarkersMode_2.get() == MarkersMode.TWO_MARKERS;
		}	
	};
	
	public final DependentObservable<Boolean> FiveMarkersShown = 
			new DependentObservable<Boolean>(Boolean.class, MarkersMode_2) {
		@Override
		public Boolean calculateValue(Object... args) throws Exception {
			return MarkersMode_2.get() == MarkersMode.FIVE_MARKERS;
		}
	};
	
	/**
	 * Both layers receive the same positions on ShowEvent. Each stays null until an event is shown
	 * and is saved as null in that case.
	 */
	public final Observable<MarkersPosition> FiveMarkerLayerMarkersPosition = new Observable<>(MarkersPosition.class);
	public final Observable<MarkersPosition> TwoMarkersLayerMarkersPosition = new Observable<>(MarkersPosition.class);
	public final BooleanObservable EventsEditingMode = new BooleanObservable(false);
	
	/**
	 * Toggles the mode: pressing it in FIVE_MARKERS goes back to NONE, and pressing it in NONE or
	 * TWO_MARKERS switches to FIVE_MARKERS.
	 */
	public final Command ShowFiveMarkers = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			toggleMarkersMode(MarkersMode.FIVE_MARKERS);
		}	
		
	};
	
	public final Command ShowTwoMarkers = new Command() {
		@Override
		public void Invoke(View view, Object...args) {
			toggleMarkersMode(MarkersMode.TWO_MARKERS);			
		}
	};
	
	public final Command BringMarkersToView = new Command() {
		@Override
		public void Invoke(View view, Object...args) {
		}
	};
	
	public final Command ResetPanAndZoom = new Command() {
		@Override
		public void Invoke(View view, Object...args) {
		}
	};
	
	public final Command SendEventMovedEvents = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			// The caller must pass a MarkersPosition as the first argument; any other type fails
			// the cast.
			MarkersPosition markersPos = (MarkersPosition) args[0];
			SorHandle sorData = SorData.get();			
			
			float sorLenOffset = (float) SorInfo.getMinLength(sorData);
			float sorLenRange = ((float) SorInfo.getMaxLength(sorData)) - sorLenOffset; 
			
			// Each normalized x is mapped back to a trace length: offset + x * range. With min
			// 1000 and max 11000, x = 0.25 gives 1000 + 0.25 * 10000 = 3500. Values go out as left
			// outer, left inner, center, right inner, right outer, the same order
			// eventToMarkersPos builds them. The index is the shown event's, -1 while none is shown.
			BroadcastCommands.EventMoved.send(this, EventIndex.get() == null ? -1 : EventIndex.get(),
					sorLenOffset + markersPos.leftArm.first.x * sorLenRange,
					sorLenOffset + markersPos.leftArm.second.x * sorLenRange,
					sorLenOffset + markersPos.center.x * sorLenRange,
					sorLenOffset + markersPos.rightArm.first.x * sorLenRange,
					sorLenOffset + markersPos.rightArm.second.x * sorLenRange
			);
		}
	};
	
	public Command SaveSorDocument = new Command() {
		@Override
		public void Invoke(View view, Object...args) {
			// The publisher passed here is the Command itself. This view model does no saving of
			// its own.
			BroadcastCommands.SaveCurrentDocument.send(this);
		}	
	};
	
	public Command SaveAsDocument = new Command() {
		@Override
		public void Invoke(View view, Object...args) {
			// Takes the document from the application's list, not the one given to the
			// constructor.
			Document currDoc = GetCurrentDocument();
			
			fileNameAsker.askForString(currDoc.getNameWithoutExtension(), new FileNameAsker.Callback() {
				
				@Override
				public void onUserStringReceived(String fileName) {
					// Looked up again when the answer arrives, so the name goes to whichever
					// document is current at that moment.
					Document currDoc = GetCurrentDocument();
					currDoc.setName(fileName);
					// Inside the callback, this is the Callback object, so that object is sent as
					// the publisher.
					BroadcastCommands.SaveAsCurrentDocument.send(this);
				}
			});
		}
	};
	
	/**
	 * context must be non-null; doc may be null, which leaves the panel empty.
	 */
	public TracePanelViewModel(Context context, SorDocument doc, CommonToolbarViewModel commonToolbar) {
		ExceptionsUtils.throwIfArgumentIsNull(context, "context");
		this.context = context;
		this.fileNameAsker = new DialogSaveAsNameAsker(this.context);
		
		
		// Must be non-null before saveInstanceState runs, because that method calls toString on
		// it.
		this.MarkersMode_2.set(MarkersMode.NONE);
		this.AdditionalButtons.set(commonToolbar);
		
		// Runs after AdditionalButtons is set, so the toolbar also receives the document.
		replaceCurrDocument(doc);		
		subscribeToBroadcastCommands();
	}	
	
	private Document GetCurrentDocument() {
		DocumentsList docsList = Application.current().getDocumentsList();
		return docsList.getCurrentDocument();
	}
	
	/**
	 * Choosing the active mode switches markers off; choosing any other mode switches to it.
	 */
	private void toggleMarkersMode(MarkersMode markersMode) {
		MarkersMode currMarkersMode = this.MarkersMode_2.get();
		this.MarkersMode_2.set(currMarkersMode == markersMode ? MarkersMode.NONE : markersMode);
	}
	
	/**
	 * A null document clears the handle, sets an empty title and marks the panel as unmodified.
	 */
	public void replaceCurrDocument(SorDocument doc)  {
		SorData.set(doc == null ?
				null :
				doc.getSorHandle()
		);
		
		Title.set(doc == null ? "" : doc.getName());				
		
		this.CurrentSorDocumentHasModifications.set(doc != null && doc.isDirty());
		
		CommonToolbarViewModel commonToolbar = this.AdditionalButtons.get();
		if (commonToolbar != null) commonToolbar.updateCurrDocument(doc);				
	}
	
	private void subscribeToBroadcastCommands() {

		
		subscriptions.add(BroadcastCommands.ShowEvent.weakSubscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				// The event index is read from the "Index" key, and Bundle.getInt yields 0 when
				// that key is absent.
				int eventIndex = data.getInt("Index");
				
				TracePanelViewModel.this.EventIndex.set(eventIndex);				
				// eventToMarkersPos needs a loaded SorData, so a ShowEvent with no document breaks
				// its assumptions.
				MarkersPosition newMarkersPosition = TracePanelViewModel.this.eventToMarkersPos(eventIndex);				
				
				TracePanelViewModel.this.FiveMarkerLayerMarkersPosition.set(newMarkersPosition);
				TracePanelViewModel.this.TwoMarkersLayerMarkersPosition.set(newMarkersPosition);
			}
		}));
		
		subscriptions.add(BroadcastCommands.EventEditingStarted.weakSubscribe(new EventSubscriber() {			
			@Override
			public void onEventTriggered(String eventName, Object publisher,
					Bundle data) {
				// Sets the mode directly rather than toggling, so a repeated start keeps five
				// markers shown.
				TracePanelViewModel.this.MarkersMode_2.set(MarkersMode.FIVE_MARKERS);
				TracePanelViewModel.this.EventsEditingMode.set(true);
			}
		}));
		
		subscriptions.add(BroadcastCommands.EventEditingFinished.weakSubscribe(new EventSubscriber() {			
			@Override
			public void onEventTriggered(String eventName, Object publisher,
					Bundle data) {
				// Leaves the marker mode as editing left it.
				TracePanelViewModel.this.EventsEditingMode.set(false);
			}
		}));
		
		subscriptions.add(BroadcastCommands.FileModified.weakSubscribe(new EventSubscriber() {
			
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				// re-set the same handle so observers pick up the modified trace
				SorData.set(SorData.get());
				CurrentSorDocumentHasModifications.set(true);
			}
		}));
		
		subscriptions.add(BroadcastCommands.FileCommitedOrReverted.weakSubscribe(new EventSubscriber() {			
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				TracePanelViewModel.this.CurrentSorDocumentHasModifications.set(false);				
			}
		}));
		
		subscriptions.add(BroadcastCommands.FileNameModified.weakSubscribe(new EventSubscriber() {			
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				// Bundle.getString yields null if "Name" is missing.
				TracePanelViewModel.this.Title.set(data.getString("Name"));				
			}
		}));				
	}
	
	// Maps the event's markers to normalized trace coordinates (x from the start, y from the top).
	private MarkersPosition eventToMarkersPos(int eventIndex) {
		assert eventIndex >= 0;
		
		SorHandle sorHandle = SorData.get();
		assert sorHandle != null;
		double sorMinLength = SorInfo.getMinLength(sorHandle);
		double sorMaxLength = SorInfo.getMaxLength(sorHandle);
		double sorLengthRange = sorMaxLength - sorMinLength;
		
		double sorMinLevel = SorInfo.getMinLevel(sorHandle);
		double sorMaxLevel = SorInfo.getMaxLevel(sorHandle);
		// The y value is flipped so that 0 is the top. With levels from 0 to 30, level 30 gives 0,
		// level 0 gives 1 and level 15 gives 0.5.
		double sorLevelRange = sorMaxLevel - sorMinLevel;
		
		EventMarkers eventMarkers = SorInfo.getEventMarkers(sorHandle, eventIndex);
		PointF left1Point = new PointF(
				(float) ((eventMarkers.getLeftOuter() - sorMinLength) / sorLengthRange),
				(float) ((sorMaxLevel - SorInfo.lengthToLevel(sorHandle, eventMarkers.getLeftOuter())) / sorLevelRange));
		
		PointF left2Point = new PointF(
				(float) ((eventMarkers.getLeftInner() - sorMinLength) / sorLengthRange),
				(float) ((sorMaxLevel - SorInfo.lengthToLevel(sorHandle, eventMarkers.getLeftInner())) / sorLevelRange));
		
		// The center marker uses the event's own distance, not one of its marker values.
		double eventLength = SorInfo.getEventDistance(sorHandle, eventIndex);
		float eventDist = (float) ((eventLength - sorMinLength) / sorLengthRange);
		PointF centralPoint = new PointF(
				eventDist, 
				(float) ((sorMaxLevel - SorInfo.lengthToLevel(sorHandle, eventLength)) / sorLevelRange));
		
		PointF right1Point = new PointF(
				(float) ((eventMarkers.getRightInner() - sorMinLength) / sorLengthRange),
				(float) ((sorMaxLevel - SorInfo.lengthToLevel(sorHandle, eventMarkers.getRightInner())) / sorLevelRange));
		
		
		PointF right2Point = new PointF(
				(float) ((eventMarkers.getRightOuter() - sorMinLength) / sorLengthRange),
				(float) ((sorMaxLevel - SorInfo.lengthToLevel(sorHandle, eventMarkers.getRightOuter())) / sorLevelRange));
		
		// Pairs are ordered outer then inner on the left and inner then outer on the right;
		// SendEventMovedEvents reads them in that order.
		return new MarkersPosition(Pair.create(left1Point, left2Point), centralPoint, Pair.create(right1Point, right2Point));
	}
	
	@Override
	public Parcelable saveInstanceState() {		
		Bundle bundle = new Bundle();
		
		// Stored as a string that restoreInstanceState parses with valueOf, so it must match an
		// enum constant name.
		bundle.putString(MARKERS_MODE_INSTANCE_STATE_PARAM, MarkersMode_2.get().toString());
		bundle.putSerializable(FIVE_MARKERS_MODE_MARKERS_POS_INSTANCE_STATE_PARAM, FiveMarkerLayerMarkersPosition.get());
		bundle.putSerializable(TWO_MARKERS_MODE_MARKERS_POS_INSTANCE_STATE_PARAM, TwoMarkersLayerMarkersPosition.get());
		
		return bundle;
	}
	
	@Override
	public void restoreInstanceState(Parcelable bundle, RestoreFinishedCallback cb) {
		Bundle castedBundle = (Bundle) bundle;
		
		// Both values may come back null if no event was shown before saving.
		FiveMarkerLayerMarkersPosition.set((MarkersPosition)castedBundle.getSerializable(FIVE_MARKERS_MODE_MARKERS_POS_INSTANCE_STATE_PARAM));
		TwoMarkersLayerMarkersPosition.set((MarkersPosition)castedBundle.getSerializable(TWO_MARKERS_MODE_MARKERS_POS_INSTANCE_STATE_PARAM));
		
		// This goes through toggleMarkersMode starting from the NONE set by the constructor, so a
		// saved FIVE_MARKERS or TWO_MARKERS becomes current and a saved NONE stays NONE.
		toggleMarkersMode(MarkersMode.valueOf(castedBundle.getString(MARKERS_MODE_INSTANCE_STATE_PARAM)));
	}
	
	/**
	 * Holds every broadcast subscription made in subscribeToBroadcastCommands, so they stay
	 * registered while this object exists.
	 */
	private Subscriptions subscriptions = new Subscriptions();
	private Context context;
	private TracePanelViewModel.FileNameAsker fileNameAsker;
	private static final String MARKERS_MODE_INSTANCE_STATE_PARAM = "MARKERS_MODE_INSTANCE_STATE_PARAM";
	private static final String FIVE_MARKERS_MODE_MARKERS_POS_INSTANCE_STATE_PARAM = "FIVE_MARKERS_MODE_MARKERS_POS_INSTANCE_STATE_PARAM";
	private static final String TWO_MARKERS_MODE_MARKERS_POS_INSTANCE_STATE_PARAM = "TWO_MARKERS_MODE_MARKERS_POS_INSTANCE_STATE_PARAM";
}
