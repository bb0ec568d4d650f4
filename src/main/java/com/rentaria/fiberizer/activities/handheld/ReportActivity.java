/*
 * Shows the application's current document in a report panel bound to the report layout.
 */
package com.rentaria.fiberizer.activities.handheld;

import android.os.Bundle;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.ReportDocument;
import com.rentaria.fiberizer.viewmodels.ReportPanelViewModel;

import gueei.binding.v30.app.BindingActivityV30;

public class ReportActivity extends BindingActivityV30 {

	/**
	 * Fails with IllegalStateException when no document is current. A current document of another
	 * type fails the cast with ClassCastException.
	 */
	ReportDocument getDocument () {
		DocumentsList docsList = Application.current ().getDocumentsList();	
		Document currDoc = docsList.getCurrentDocument();
		if (currDoc == null) {
			throw new IllegalStateException ("SorActivity was started, but there are no active document");
		}
		return (ReportDocument) currDoc;
	}

	@Override 
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		ReportPanelViewModel reportPanelViewModel = new ReportPanelViewModel ();
		// The document is given to the view model before inflateAndBind binds the layout to it.
		reportPanelViewModel.replaceDocument (getDocument ());
		inflateAndBind(R.xml.report_activity_metadata, reportPanelViewModel);
	}	
}
