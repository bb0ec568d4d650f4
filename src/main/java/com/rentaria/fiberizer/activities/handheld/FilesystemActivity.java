/*
 * File browser screen that opens documents chosen in the file system or delivered by a
 * measurement, and routes to other screens. onCreate builds the filesystem view model and a
 * DocumentOperationsHelper over the shared services container, binds the layout, and subscribes to
 * broadcast commands. It then restores saved state and starts and binds the measurement engine
 * service. Incoming file or measurement data goes to the helper, whose completion callback starts
 * the matching document screen. Resume and pause are passed to the service binder once it is
 * connected, and onDestroy unbinds the service and drops all subscriptions.
 */
package com.rentaria.fiberizer.activities.handheld;

import android.content.Intent;
import android.os.Bundle;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.MimeTypes;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.activities.ActivitiesManager;
import com.rentaria.fiberizer.activities.CloseOnBackDeferrer;
import com.rentaria.fiberizer.activities.DocumentOperationsHelper;
import com.rentaria.fiberizer.activities.FilesystemViewModelFactory;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.store.StatefullObject;
import com.rentaria.fiberizer.store.StoreUtils;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;
import com.rentaria.filesystem.MimeType;
import com.rentaria.otdrmeasengine.service.OtdrMeasEngineService;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;
import gueei.binding.v30.app.BindingActivityV30;

public class FilesystemActivity extends BindingActivityV30 {
	private FilesystemViewModel filesystemViewModel;
	private DocumentOperationsHelper documentOperationsHelper;
	private Subscriptions subscriptions = new Subscriptions();
	
	/**
	 * Tracks whether the measurement engine service is bound and exposes its local binder, which
	 * is null until the connection is made.
	 */
	private final OtdrMeasEngineService.DefaultConnection otdrServiceConnection 
		= new OtdrMeasEngineService.DefaultConnection(this);
	
	private final CloseOnBackDeferrer closeOnBackDeferrer 
		= new CloseOnBackDeferrer();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The view model and the list position are saved separately, and onCreate restores them in
		// that order.
		StoreUtils.save(outState, filesystemViewModel);
		StoreUtils.saveListViewState(this, R.id.filesystem_navigating_list, outState);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filesystemViewModel = FilesystemViewModelFactory.makeDocumentScreenFilesystemViewModel(this, null,
				Application.current().getServicesContainer());
		documentOperationsHelper = new DocumentOperationsHelper(this, 
				filesystemViewModel, Application.current().getServicesContainer());
		inflateAndBind(R.xml.filesystem_activity_metadata, filesystemViewModel);
		subscribeToBroadcastCommands();
		if (savedInstanceState != null) {
			// The list position is applied only in the restore-finished callback, once the view
			// model's state is back.
			StoreUtils.restore(savedInstanceState, filesystemViewModel, new StatefullObject.RestoreFinishedCallback() {
				@Override
				public void onRestoreFinished() {
					StoreUtils.restoreListViewState(FilesystemActivity.this, R.id.filesystem_navigating_list, savedInstanceState);
				}
			});
		}
		// Binding with flags 0 does not create the service, so the service is started explicitly
		// first.
		OtdrMeasEngineService.start(this);
        bindService(new Intent(this, OtdrMeasEngineService.class), otdrServiceConnection, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unbindService is called only while the connection reports itself bound.
		if (otdrServiceConnection.isBound()) { 
        	unbindService(otdrServiceConnection);
        }
		subscriptions.unsubscribeAll();
	}

	@Override
	public void onBackPressed() {
		// If back() returns false, the view model did not consume the press. closeOnBackDeferrer
		// then decides whether to run the callback, which shows the measurement screen and
		// finishes this activity.
		if (!filesystemViewModel.back()) {
			closeOnBackDeferrer.handleBackPressing(this, new CloseOnBackDeferrer.DeferredBackCallback() {
				@Override
				public void back() {
					ActivitiesManager.Handheld.showMeasurementActivityForExit(FilesystemActivity.this);
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {		
		super.onResume();
		// The listing is reloaded each time the screen returns to the foreground.
		filesystemViewModel.refreshFolderView();
		// The binder is null until the service connection completes, so a resume before that skips
		// the notification.
		if (otdrServiceConnection.getLocalBinder() != null) {
			otdrServiceConnection.getLocalBinder().onActivityResumed();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (otdrServiceConnection.getLocalBinder() != null) {
			otdrServiceConnection.getLocalBinder().onActivityPaused();
		}
	}

	private void subscribeToBroadcastCommands() {
		subscriptions.add(
			BroadcastCommands.FileReaded.subscribe(new EventSubscriber() {
				@Override
				public void onEventTriggered(String eventName, Object publisher, Bundle bundle) {
					// Reads the file bytes, path, MIME type and subtype from the bundle, and opens
					// them as a new document.
					byte [] data = bundle.getByteArray("Data");
					String url = bundle.getString("Path");
					String mimeType = bundle.getString("MimeType");
					String mimeSubtype = bundle.getString("MimeSubtype");
					
					DocumentOperationsHelper.OpeningResultCallback openingResultCallback = new DocumentOperationsHelper.OpeningResultCallback() {
						@Override
						public void onOpeningComplete() {
							DocumentsList docsList = Application.current().getDocumentsList();
							Document currDoc = docsList.getCurrentDocument();					
							// After opening, the current document's type picks the screen: SOR
							// files go to the SOR screen, reports go to the report screen, and any
							// other type throws.
							if(currDoc.getMimeType().equals(MimeTypes.SOR_FILE)) {
								ActivitiesManager.Handheld.startSorActivity(FilesystemActivity.this);
							} else if (currDoc.getMimeType().equals(MimeTypes.REPORT_FILE)) {
								ActivitiesManager.Handheld.startReportActivity(FilesystemActivity.this);
							} else {
								throw new IllegalStateException("unsupported file type");
							}
						}				
					};
					
					documentOperationsHelper
						.openNewDocument(data, url, new MimeType(mimeType, mimeSubtype), 
								openingResultCallback);
				}
			})
		);

		subscriptions.add(
			BroadcastCommands.MeasurementDataReady.subscribe(new EventSubscriber() {				
				@Override
				public void onEventTriggered(String eventName, Object publisher, Bundle data) {
					byte [] buffer = data.getByteArray("Data");
					String urlWithIds = data.getString("UrlWithIds");
					
					DocumentOperationsHelper.OpeningResultCallback openingResultCallback = new DocumentOperationsHelper.OpeningResultCallback() {
						@Override
						public void onOpeningComplete() {
							ActivitiesManager.Handheld.startSorActivity(FilesystemActivity.this);
						}				
					};
					
					// Measurement data is always opened as a SOR document under the given URL with
					// ids, then shown on the SOR screen.
					documentOperationsHelper.openNewDocument(
							buffer, urlWithIds, SorDocument.MIME_TYPE, openingResultCallback);
				}
			})
		);
		
		// The remaining subscriptions only navigate to other screens or show a toast message.
		subscriptions.add(
			BroadcastCommands.ShowDataSourcesSettings.subscribe(new EventSubscriber() {			
				@Override
				public void onEventTriggered(String eventName, Object publisher, Bundle data) {
					ActivitiesManager.Handheld.startDataSourcesSettingsActivity(FilesystemActivity.this);
				}
			}));
	
		subscriptions.add(
			BroadcastCommands.ShowInterfaceSettings.subscribe(new EventSubscriber() {			
				@Override
				public void onEventTriggered(String eventName, Object publisher, Bundle data) {
					ActivitiesManager.Handheld.showInterfaceSettingsActivity(FilesystemActivity.this);
				}
			}));
		
		subscriptions.add(
			BroadcastCommands.ShowMeasurementSettings.subscribe(new EventSubscriber() {				
				@Override
				public void onEventTriggered(String eventName,
						Object publisher, Bundle data) {
					ActivitiesManager.Handheld.showMeasurementSettingsActivity(FilesystemActivity.this);				    
				}
			}));
		
		subscriptions.add(
			BroadcastCommands.ShowMeasurementActivity.subscribe(new EventSubscriber() {
				@Override
				public void onEventTriggered(String eventName, Object publisher, Bundle bundle) {
					ActivitiesManager.Handheld.showMeasurementActivity(FilesystemActivity.this);
				}
			}));
		
		subscriptions.add(
			BroadcastCommands.ShowMessage.subscribe(new EventSubscriber() {				
				@Override
				public void onEventTriggered(String eventName, Object publisher, Bundle data) {
					BroadcastCommands.ShowMessage.showMessageUsingToast(FilesystemActivity.this, data);					
				}
			})
		);
	}
}
