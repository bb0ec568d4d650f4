/*
 * Shows an info panel for the current document, which must exist and be a SorDocument. The panel's
 * scroll position is saved in onSaveInstanceState and restored in onCreate, so it survives
 * recreation.
 */
package com.rentaria.fiberizer.activities.handheld;

import android.os.Bundle;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.activities.DialogNumberAsker;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.store.StoreUtils;
import com.rentaria.fiberizer.viewmodels.InfoPanelViewModel;

import gueei.binding.v30.app.BindingActivityV30;

public class InfoActivity extends BindingActivityV30 {
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		StoreUtils.saveScrollViewState(this, R.id.info_panell_top_scroll_view, outState);		
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DocumentsList docsList = Application.current().getDocumentsList();
		Document currDoc = docsList.getCurrentDocument();
		// Starting this screen with no current document fails here rather than inside the view
		// model.
		if (currDoc == null) {
			throw new IllegalStateException("InfoActivity was started, but there are no active document");
		}			
		inflateAndBind(R.xml.info_activity_metadata, 
				new InfoPanelViewModel((SorDocument)currDoc, new DialogNumberAsker(this), false)); 
		if (savedInstanceState != null) {
			// Restored only on recreation, after the layout is bound, so the scroll view exists.
			StoreUtils.restoreScrollViewState(this, R.id.info_panell_top_scroll_view, savedInstanceState);
		}
	}
}
