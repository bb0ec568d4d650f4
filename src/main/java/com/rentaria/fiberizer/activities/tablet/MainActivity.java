/*
 * Tablet main screen activity that builds the view models for its document, measurement, report
 * and settings screens, binds them to a layout, and turns application broadcast commands into
 * document operations. onCreate subscribes to broadcasts first. It then builds pieces shared by
 * several screens: one document filesystem view model and one interaction-blocker wrapper. Next it
 * creates the MainActivityViewModel, and only after that points the wrapper at it and creates the
 * DocumentOperationsHelper. Finally it starts and binds the OTDR measurement engine service, whose
 * binder feeds the measurement panel once connected. Pause, resume and destroy pass the lifecycle
 * on to the broadcast receivers, the service binder and the subscriptions.
 */
package com.rentaria.fiberizer.activities.tablet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.fiberizer.UserInteractionBlockerWrapper;
import com.rentaria.fiberizer.activities.ActivitiesManager;
import com.rentaria.fiberizer.activities.CloseOnBackDeferrer;
import com.rentaria.fiberizer.activities.DataSourcesSettingsViewModelFactory;
import com.rentaria.fiberizer.activities.DialogNumberAsker;
import com.rentaria.fiberizer.activities.DialogReportNameAsker;
import com.rentaria.fiberizer.activities.DocumentOperationsHelper;
import com.rentaria.fiberizer.activities.FilesystemViewModelFactory;
import com.rentaria.fiberizer.activities.ServicesAwareActivity;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.viewmodels.CommonToolbarViewModel;
import com.rentaria.fiberizer.viewmodels.DataSourcesSettingsViewModel;
import com.rentaria.fiberizer.viewmodels.DocumentScreenFilesystemViewModel;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;
import com.rentaria.fiberizer.viewmodels.InterfaceSettingsViewModel;
import com.rentaria.fiberizer.viewmodels.ReportInputPanelViewModel;
import com.rentaria.fiberizer.viewmodels.ReportPanelViewModel;
import com.rentaria.fiberizer.viewmodels.SettingsCategoriesViewModel;
import com.rentaria.fiberizer.viewmodels.TracePanelViewModel;
import com.rentaria.fiberizer.viewmodels.measurement.MeasurementPanelViewModel;
import com.rentaria.fiberizer.viewmodels.measurement.MeasurementSettingsViewModel;
import com.rentaria.fiberizer.viewmodels.tablet.FilesystemSorDocumentScreen;
import com.rentaria.fiberizer.viewmodels.tablet.MainActivityViewModel;
import com.rentaria.fiberizer.viewmodels.tablet.MeasurementSorDocumentScreen;
import com.rentaria.fiberizer.viewmodels.tablet.ReportDocumentScreen;
import com.rentaria.fiberizer.viewmodels.tablet.ReportScreen;
import com.rentaria.fiberizer.viewmodels.tablet.SettingsScreen;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.otdrmeasengine.service.OtdrMeasEngineService;
import com.rentaria.utils.common.BluetoothManager;
import com.rentaria.utils.common.BroadcastReceiversManager;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

public class MainActivity extends ServicesAwareActivity {
	/**
	 * On connect, after the base handling, the service's last-measurement data store goes to the
	 * measurement panel; that field is assigned in onCreate before bindService is called.
	 */
	private final OtdrMeasEngineService.DefaultConnection otdrServiceConnection = new OtdrMeasEngineService.DefaultConnection(this) {
		@Override
		public void onOtdrMeasEngineServiceConnected(final OtdrMeasEngineService.LocalBinder localBinder) {
			super.onOtdrMeasEngineServiceConnected(localBinder);
			measurementPanelViewModel.setLastMeasurementDataStore(localBinder.getLastMeasurementDataStore());
		}
	};
	
	/**
	 * Decides what happens to a back press that no screen consumed; see onBackPressed.
	 */
	private final CloseOnBackDeferrer closeOnBackDeferrer = new CloseOnBackDeferrer();
	private MainActivityViewModel mainActivityViewModel;
	private DocumentOperationsHelper documentOperationsHelper;
	private final Subscriptions subscriptions = new Subscriptions();
	/**
	 * One trace panel instance is shared by both the filesystem and the measurement SOR document
	 * screens.
	 */
	private final TracePanelViewModel tracePanelViewModel = new TracePanelViewModel(this, null, new CommonToolbarViewModel(this, null));
	/**
	 * Assigned only inside makeMeasurementSorDocumentScreen during onCreate; the service callback,
	 * onPause and the end of onCreate all read it.
	 */
	private MeasurementPanelViewModel measurementPanelViewModel;
	/**
	 * Also handed to the Bluetooth manager; its receivers are suspended in onPause and resumed in
	 * onResume.
	 */
	private final BroadcastReceiversManager broadcastReceiversManager = new BroadcastReceiversManager(this);
	
	/**
	 * When the Application's documents list already holds a current document, the list may notify
	 * about it and FileAccepted is broadcast with its URL with ids; with no current document
	 * nothing is sent.
	 */
	private void notifyAboutAlreadyOpenedDocument() {
		DocumentsList docsList = Application.current().getDocumentsList();
		Document currDoc = docsList.getCurrentDocument();
		if(currDoc != null) {
			docsList.notifyAboutDocumentPresenceIfRequired();
			BroadcastCommands.FileAccepted.send(this, currDoc.getUrlWithIds());
		}
	}
	
	/**
	 * Every subscription goes into subscriptions so onDestroy can drop them all at once; the
	 * handlers use documentOperationsHelper, which onCreate assigns after this call.
	 */
	private void subscribeToBroadcastCommands() {
		subscriptions.add(BroadcastCommands.FileReaded.subscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				// The file payload is read from the bundle keys "Data", "Path", "MimeType" and
				// "MimeSubtype"; the two MIME parts are joined into one MimeType below.
				byte[] document = data.getByteArray("Data");
				String path = data.getString("Path");
				String mimeType = data.getString("MimeType");
				String mimeSubtype = data.getString("MimeSubtype");
				
				Document currDocument = Application.current().getDocumentsList().getCurrentDocument();
				// Only a current document with unsaved changes takes the ask-first path, which
				// passes its name for the prompt; a clean document or no document leads straight
				// to opening the new one.
				if(currDocument != null && currDocument.isDirty()) {
					documentOperationsHelper.askAboutCurrentDocumentAndOpenNew(document, path,
							new MimeType(mimeType, mimeSubtype), currDocument.getName(), null);
				} else {
					documentOperationsHelper.openNewDocument(document, path, new MimeType(mimeType, mimeSubtype), null);
				}
			}
		}));

		subscriptions.add(BroadcastCommands.MeasurementDataReady.subscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				// Measurement results are always opened as SOR documents, with the path taken from
				// the "UrlWithIds" key instead of "Path".
				byte[] document = data.getByteArray("Data");
				String path = data.getString("UrlWithIds");

				Document currDocument = Application.current().getDocumentsList().getCurrentDocument();
				if(currDocument != null && currDocument.isDirty()) {
					documentOperationsHelper.askAboutCurrentDocumentAndOpenNew(document, path,
							SorDocument.MIME_TYPE, currDocument.getName(), null);
				} else {
					documentOperationsHelper.openNewDocument(document, path, SorDocument.MIME_TYPE, null);
				}
			}
		}));

		subscriptions.add(BroadcastCommands.SaveCurrentDocument.subscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				// The completion callback is empty because a plain save needs no follow-up here.
				documentOperationsHelper.askHowAndSaveCurrDocument(new DocumentOperationsHelper.SavingResultCallback() {
					@Override
					public void onSavingComplete() {
					}
				});
			}
		}));

		subscriptions.add(BroadcastCommands.SaveAsCurrentDocument.subscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				documentOperationsHelper.askHowAndSaveAsCurrDocument(new DocumentOperationsHelper.SavingResultCallback() {
					@Override
					public void onSavingComplete() {
						// A save-as can create a new file, so filesystem views are told that a
						// node was added once saving completes.
						BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);
					}
				});
			}
		}));

		subscriptions.add(BroadcastCommands.ShowMessage.subscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				// The message bundle is shown as a toast on this activity.
				BroadcastCommands.ShowMessage.showMessageUsingToast(MainActivity.this, data);
			}
		}));

		subscriptions.add(BroadcastCommands.ShowWebPage.subscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				// The "Url" string is parsed into a Uri and opened through the browser activity.
				Uri uri = Uri.parse(data.getString("Url"));
				ActivitiesManager.startBrowserActivity(MainActivity.this, uri);
			}
		}));
	}
	
	/**
	 * Shares docFSVM with the report document screen and the trace panel with the measurement
	 * screen.
	 */
	private FilesystemSorDocumentScreen makeFilesystemSorDocumentScreen(DocumentScreenFilesystemViewModel docFSVM) {
		return new FilesystemSorDocumentScreen(docFSVM, tracePanelViewModel, new DialogNumberAsker(this));
	}
	
	private MeasurementSorDocumentScreen makeMeasurementSorDocumentScreen(UserInteractionBlocker userInteractionBlocker) {
		// A Bluetooth manager is built only when the device supports Bluetooth; otherwise the
		// panel receives null.
		measurementPanelViewModel = new MeasurementPanelViewModel(this, userInteractionBlocker, 
				BluetoothManager.isBluetoothSupported() ? new BluetoothManager(broadcastReceiversManager) : null);
		return new MeasurementSorDocumentScreen(measurementPanelViewModel, tracePanelViewModel, new DialogNumberAsker(this));
	}
	
	private ReportDocumentScreen makeReportDocumentScreen(DocumentScreenFilesystemViewModel docFSVM) {
		return new ReportDocumentScreen(docFSVM, new ReportPanelViewModel());
	}
	
	private ReportScreen makeReportScreen(UserInteractionBlocker interactionBlocker, 
			ServicesContainer servicesContainer) {
		// The reports screen gets its own filesystem view model from the factory, separate from
		// the document screens' docFSVM.
		FilesystemViewModel reportFSVM = FilesystemViewModelFactory.makeReportsScreenFilesystemViewModel(
				this, interactionBlocker, servicesContainer);
		ReportInputPanelViewModel reportInputPanelVM = new ReportInputPanelViewModel(servicesContainer, 
				new DialogReportNameAsker(this), interactionBlocker);
		return new ReportScreen(reportFSVM, reportInputPanelVM);
	}
	
	private SettingsScreen makeSettingsScreen(ServicesContainer servicesContainer) {
		// Interface settings are kept in the private shared-preferences file "LayoutTypeSettings";
		// data-source settings use the "OData" login/password store.
		InterfaceSettingsViewModel interfaceSettingsViewModel =
				new InterfaceSettingsViewModel(getSharedPreferences("LayoutTypeSettings", Context.MODE_PRIVATE));
		DataSourcesSettingsViewModel dataSourcesSettingsViewModel = 
				DataSourcesSettingsViewModelFactory.makeDataSourcesSettingsViewModel(this, servicesContainer, 
						Application.current().getLoginPasswordStore("OData"));
		MeasurementSettingsViewModel measurementSettingsViewModel = new MeasurementSettingsViewModel(this);
		return new SettingsScreen(new SettingsCategoriesViewModel(), interfaceSettingsViewModel, 
				dataSourcesSettingsViewModel, measurementSettingsViewModel);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		subscribeToBroadcastCommands();
	
		ServicesContainer servicesContainer = getServicesContainer();
		
		// The wrapper lets screens receive a blocker before MainActivityViewModel exists; its real
		// target is set right after that view model is built.
		UserInteractionBlockerWrapper interactionBlockerWrapper = new UserInteractionBlockerWrapper();
		DocumentScreenFilesystemViewModel docFSVM = FilesystemViewModelFactory.makeDocumentScreenFilesystemViewModel(
				this, interactionBlockerWrapper, servicesContainer);
		// Building the measurement screen here also assigns measurementPanelViewModel, which
		// restorePreferences at the end of onCreate depends on.
		mainActivityViewModel = new MainActivityViewModel(
				makeFilesystemSorDocumentScreen(docFSVM),
				makeMeasurementSorDocumentScreen(interactionBlockerWrapper),
				makeReportDocumentScreen(docFSVM),
				makeReportScreen(interactionBlockerWrapper, servicesContainer),
				makeSettingsScreen(servicesContainer),
				Application.current().getDocumentsList());
		// Without this step the screens would hold a wrapper with no actual blocker behind it.
		interactionBlockerWrapper.setActualInteractionBlocker(mainActivityViewModel);
		
		documentOperationsHelper = new DocumentOperationsHelper(this, mainActivityViewModel, getServicesContainer());
		
		inflateAndBind(R.xml.main_activity_tablet_metadata, mainActivityViewModel);
		
		// Runs once the screens, the binding and the operations helper all exist, so a document
		// carried over in the Application's list is announced to a ready UI.
		notifyAboutAlreadyOpenedDocument();
		// The service is started explicitly and then bound with flags 0, so the binding does not
		// create it and the service does not depend on this binding to run.
		OtdrMeasEngineService.start(this);
		bindService(new Intent(this, OtdrMeasEngineService.class), otdrServiceConnection, 0);
		
		// Mirrors savePreferences in onPause, restoring the measurement panel's saved state on
		// each creation.
		measurementPanelViewModel.restorePreferences(this);
	}
	
	@Override
	protected ServicesContainer getServicesContainer() {
		return Application.current().getServicesContainer();
	}

	@Override
	protected UserInteractionBlocker getUserInteractionBlocker() {
		// The main view model acts as the blocker; it is null until onCreate assigns it.
		return mainActivityViewModel;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unsubscribing stops broadcast handlers that reference this activity; unbinding is
		// guarded because Android throws when unbinding a connection that is not bound.
		subscriptions.unsubscribeAll();
		if(otdrServiceConnection.isBound()) {
			unbindService(otdrServiceConnection);
		}
	}
	
	@Override
	public void onBackPressed() {
		// back() reports whether a screen consumed the press; only when it did not does the
		// deferrer decide, and the system back runs solely through its callback.
		if(!mainActivityViewModel.back()) {
			closeOnBackDeferrer.handleBackPressing(this, new CloseOnBackDeferrer.DeferredBackCallback() {
				@Override
				public void back() {
					MainActivity.super.onBackPressed();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		broadcastReceiversManager.suspendReceivers();
		// Preferences are saved on every pause, matching the restore in onCreate.
		measurementPanelViewModel.savePreferences(this);
		// The binder is null until the service connects, so pause and resume are forwarded only
		// once a connection exists.
		if(otdrServiceConnection.getLocalBinder() != null) {
			otdrServiceConnection.getLocalBinder().onActivityPaused();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Receivers suspended in onPause are resumed here before the service hears about the
		// resume.
		broadcastReceiversManager.resumeReceivers();
		if(otdrServiceConnection.getLocalBinder() != null) {
			otdrServiceConnection.getLocalBinder().onActivityResumed();
		}
	}
}
