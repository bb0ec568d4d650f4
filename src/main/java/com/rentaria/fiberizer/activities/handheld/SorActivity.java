/*
 * Displays the application's current SOR document through a view model bound to the SOR layout,
 * with a document-operations helper that performs save and save-as on request. Broadcast commands
 * open the info panel, flip the requested screen orientation and trigger saving. When
 * auto-rotation is on, an orientation sensor listener hands control back to the sensor once the
 * device is physically turned to the requested orientation. On saving instance state, the view
 * model and events-list state go to a global store, and onCreate reads them back on recreation.
 * Leaving with Back goes through the view model, which decides when finish runs.
 */
package com.rentaria.fiberizer.activities.handheld;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlockerWrapper;
import com.rentaria.fiberizer.activities.ActivitiesManager;
import com.rentaria.fiberizer.activities.DocumentOperationsHelper;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.store.GlobalInstancesStateStore;
import com.rentaria.fiberizer.store.StoreUtils;
import com.rentaria.fiberizer.viewmodels.handheld.SorActivityViewModel;
import com.rentaria.gui.RotatingHintDialog;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;
import gueei.binding.v30.app.BindingActivityV30;

public class SorActivity extends BindingActivityV30 {

	private SorActivityViewModel sorActivityViewModel;
	private DocumentOperationsHelper documentOperationsHelper;
	
	/**
	 * Holds the broadcast subscriptions made in onCreate; all of them are dropped in onDestroy.
	 */
	private Subscriptions subscriptions = new Subscriptions ();
	private OrientationEventListener orientationEventListener;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The view model is saved in a process-wide store rather than the bundle. onCreate
		// restores it from there only when a saved bundle exists.
		GlobalInstancesStateStore store = GlobalInstancesStateStore.getInstance();
		store.save(sorActivityViewModel);
		
		// The events list may be absent from the inflated layout, so its list state is saved only
		// when the view is found.
		if (findViewById(R.id.events_list) != null) {
			Bundle eventsListBundle = new Bundle ();
			StoreUtils.saveListViewState(this, R.id.events_list, eventsListBundle);
			store.save(R.id.events_list, eventsListBundle);
		}
	}
	
	private static final String ROTATING_HINT_WAS_SHOWN_PREFERENCE = "ROTATING_HINT_WAS_SHOWN_PREFERENCE";
	
	private void showRotatingHintIfRequired () {
		// The flag lives in this activity's private preferences, so the hint appears only the
		// first time unless that data is cleared.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean rotatingHintWasShown = prefs.getBoolean(ROTATING_HINT_WAS_SHOWN_PREFERENCE, false);
		
		if (!rotatingHintWasShown) {
			RotatingHintDialog.show(this);
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean(ROTATING_HINT_WAS_SHOWN_PREFERENCE, true);
			prefsEditor.commit();
		}
	}
	
	@Override 
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		DocumentsList docsList = Application.current ().getDocumentsList();	
		Document currDoc = docsList.getCurrentDocument();
		if (currDoc == null) {
			// Without a current document the activity cannot be built, and a document of another
			// type fails the SorDocument cast below.
			throw new IllegalStateException ("SorActivity was started, but there are no active document");
		}
		
		
		subscribeToBroadcastCommands();
		
		// The helper needs an interaction blocker before the view model exists, so it gets this
		// wrapper. Once the view model is built, it is plugged in as the real blocker.
		final UserInteractionBlockerWrapper userInteractionBlockerWrapper = new UserInteractionBlockerWrapper ();
		this.documentOperationsHelper = new DocumentOperationsHelper (this, userInteractionBlockerWrapper, Application.current().getServicesContainer());
		
		this.sorActivityViewModel = new SorActivityViewModel (this, (SorDocument) currDoc, documentOperationsHelper);
		userInteractionBlockerWrapper.setActualInteractionBlocker(this.sorActivityViewModel);		
		inflateAndBind(R.xml.sor_activity_metadata, this.sorActivityViewModel);
		
		if (savedInstanceState != null) {
			GlobalInstancesStateStore store = GlobalInstancesStateStore.getInstance();
			
			store.restore(this.sorActivityViewModel, null);		
			
			if (findViewById(R.id.events_list) != null) {			
				Bundle eventsListBundle = (Bundle) store.restore(R.id.events_list);
				if (eventsListBundle != null) {
					StoreUtils.restoreListViewState (this, R.id.events_list, eventsListBundle);
				}
			}		
		}
		
		showRotatingHintIfRequired();
		
		orientationEventListener = new OrientationEventListener (this) {
			
			
			// Counts 316–359 and 0–45 degrees (upright) and 136–225 degrees (upside down) as
			// portrait. For example, 20 and 180 are portrait, while 90 and 270 are not.
			private boolean isPortraitOrientation (int rotation) {
				return ((rotation > 360 - 45) && (rotation <= 359)) || ((rotation >= 0) && (rotation <= 45)) ||
						((rotation > 90 + 45) && (rotation <= 180 + 45));
			}
			
			private boolean isAutoRotationEnabled () {
				// Reads the system auto-rotate setting; 1 means on, and a missing value counts as
				// off.
				return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
			}		

			@Override
			public void onOrientationChanged(int rotation) {
			
				//Когда устройство повернуто в запрошенную ориентацию, возвращаем управление ориентацией датчику
				if (isAutoRotationEnabled()) {
					if (rotation != ORIENTATION_UNKNOWN) {
						// Example: with portrait requested and the device read at 10 degrees, both
						// sides are true, so the lock is released. At 90 degrees they differ and
						// the lock stays.
						if (isPortraitOrientation(rotation) == (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {							
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
				    }
				}
				
			}
		};
	}
    
	@Override
	public void onResume () {
		super.onResume ();
		orientationEventListener.enable();
	}
	
	@Override
	public void onPause () {
		// Disabled before the superclass pause so sensor callbacks stop while the activity is
		// paused; onResume enables it again.
		orientationEventListener.disable();
		super.onPause ();
	}

	@Override
	protected void onDestroy () {
		super.onDestroy ();
		subscriptions.unsubscribeAll();
	}
	
	private void subscribeToBroadcastCommands () {
		subscriptions.add(BroadcastCommands.ShowInfoPanel.subscribe(new EventSubscriber () {
			@Override
			public void onEventTriggered(String event, Object publisher, Bundle data) {
				ActivitiesManager.Handheld.startSorInfoActivity(SorActivity.this);
			}
		}));
		
		subscriptions.add(BroadcastCommands.RotateScreen.subscribe(new EventSubscriber () {
			@Override
			public void onEventTriggered(String event, Object publisher, Bundle data) {
				
				// Requests whichever orientation is not current: landscape when the configuration
				// reports portrait, portrait otherwise. The orientation listener later releases
				// this lock.
				int currOrientation = getResources ().getConfiguration().orientation;
				setRequestedOrientation (currOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}));
		
		
		subscriptions.add (BroadcastCommands.SaveCurrentDocument.subscribe (new EventSubscriber () {
			@Override
			public void onEventTriggered(String event, Object publisher, Bundle data) {
				// A plain save needs no follow-up on completion, so the callback is empty.
				documentOperationsHelper.askHowAndSaveCurrDocument(new DocumentOperationsHelper.SavingResultCallback () {
					@Override
					public void onSavingComplete() {
					}
				});
			}
		}));
		
		subscriptions.add (BroadcastCommands.SaveAsCurrentDocument.subscribe (new EventSubscriber () {
			@Override
			public void onEventTriggered(String event, Object publisher, Bundle data) {
				documentOperationsHelper.askHowAndSaveAsCurrDocument(new DocumentOperationsHelper.SavingResultCallback () {					
					@Override
					public void onSavingComplete() {
						//Уведомим все заинтересованные стороны о том, что произошло сохранение в новый документ
						BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);						
					}					
				});
			}
		}));
	}
	
	@Override
	public void onBackPressed() {
		// finish runs only if the view model invokes the leave callback, so the view model can
		// keep the user on this screen.
		sorActivityViewModel.tryLeave(new SorActivityViewModel.LeaveCallback () {					
			@Override
			public void leave() {
				finish ();
			}
		});
	}
}
