/*
 * Backs a toolbar. Its commands broadcast panel and save requests. Its boolean observables track
 * events-editing mode and whether a current document exists and has modifications. Broadcast
 * subscriptions keep the modification flag in step by comparing each event's "Url" extra with
 * currDocument.getUrlWithIds(). updateCurrDocument resets both document flags whenever the caller
 * switches documents. Save As reads the current document from the application's DocumentsList
 * rather than from currDocument.
 */
package com.rentaria.fiberizer.viewmodels;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.activities.DialogSaveAsNameAsker;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;

public class CommonToolbarViewModel {
	private Context context;

	public final BooleanObservable EventsEditingMode = new BooleanObservable(false);
	public final BooleanObservable CurrentSorDocumentHasModifications = new BooleanObservable(false);
	public final BooleanObservable CurrentSorDocumentExists = new BooleanObservable(false);

	private Document currDocument;
			
	/**
	 * Inside these anonymous commands, this refers to the Command object, so the Command is what
	 * each broadcast carries as its sender.
	 */
	public Command ShowInfoPanel_2 = new Command() {
		@Override
		public void Invoke(View view, Object... objects) {
			BroadcastCommands.ShowInfoPanel.send(this);						
		}			
	};
	
	public Command ShowEventsPanel_2 = new Command() {
		@Override
		public void Invoke(View view, Object... objects) {
			BroadcastCommands.ShowEventsPanel.send(this);
		}			
	};
	
	public Command SaveSorDocument = new Command() {
		@Override
		public void Invoke(View view, Object... objects) {
			BroadcastCommands.SaveCurrentDocument.send(this);			
		}
	};
					
	public Command SaveAsSorDocument = new Command() {
		@Override
		public void Invoke(View view, Object... objects) {
			askFileNameSaveAs();
		}
	};	
	
	/**
	 * Holds the handles of the weak subscriptions for as long as the view model lives.
	 */
	private Subscriptions subscriptions = new Subscriptions();	
	private TracePanelViewModel.FileNameAsker fileNameAsker;
	
	public CommonToolbarViewModel(Context context, SorDocument initialDocument) {
		ExceptionsUtils.throwIfArgumentIsNull(context, "context");
		this.context = context;
		// Subscriptions are registered before the first document is applied. fileNameAsker is
		// assigned last and is first used when SaveAsSorDocument runs.
		subscribeToBroadcastCommands();
		updateCurrDocument(initialDocument);
		fileNameAsker = new DialogSaveAsNameAsker(this.context);
	}	
	
	/**
	 * A null document clears both flags. A dirty document sets both to true, and a clean one sets
	 * only CurrentSorDocumentExists.
	 */
	public void updateCurrDocument(Document document) {
		currDocument = document;
		CurrentSorDocumentHasModifications.set(currDocument != null && currDocument.isDirty());
		CurrentSorDocumentExists.set(currDocument != null);
	}	
	
	private void subscribeToBroadcastCommands() {
		subscriptions.add(BroadcastCommands.EventEditingStarted.weakSubscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				EventsEditingMode.set(true);					
			}
		}));	
		
		subscriptions.add(BroadcastCommands.EventEditingFinished.weakSubscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				EventsEditingMode.set(false);			
			}
		}));	
				
		subscriptions.add(BroadcastCommands.FileModified.weakSubscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				// Events for other documents are ignored, and nothing changes while no document is
				// current.
				if(currDocument != null)					
					if(data.getString("Url").equals(currDocument.getUrlWithIds())) {
						CurrentSorDocumentHasModifications.set(true);
				}				
			}				
		}));				
												
		// A commit or revert of the current document's URL clears the modification flag that
		// FileModified set.
		subscriptions.add(BroadcastCommands.FileCommitedOrReverted.weakSubscribe(new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				if(currDocument != null)
					if(data.getString("Url").equals(currDocument.getUrlWithIds()))
						CurrentSorDocumentHasModifications.set(false);								
			}				
		}));		
		}
		
	private Document GetCurrentDocument() {
		DocumentsList docsList = Application.current().getDocumentsList();			
		return docsList.getCurrentDocument();
	}
	
	private void askFileNameSaveAs() {
		Document currDoc = GetCurrentDocument();
		// The prompt starts from the name without its extension. The document is fetched again
		// when the answer arrives, so the new name goes to whichever document is current at that
		// moment. SaveAsCurrentDocument is sent after the rename.
		fileNameAsker.askForString(currDoc.getNameWithoutExtension(), new TracePanelViewModel.FileNameAsker.Callback() {
			@Override
			public void onUserStringReceived(String fileName) {
				Document currDoc = GetCurrentDocument();
				currDoc.setName(fileName);
				BroadcastCommands.SaveAsCurrentDocument.send(this);
			}
		});	
	}
}
