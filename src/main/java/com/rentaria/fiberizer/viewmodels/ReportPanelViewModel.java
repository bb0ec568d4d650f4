/*
 * Exposes a report document's data through a bindable observable that holds null until
 * replaceDocument stores the document's data.
 */
package com.rentaria.fiberizer.viewmodels;

import com.rentaria.fiberizer.document.ReportDocument;

import gueei.binding.observables.ObjectObservable;

public class ReportPanelViewModel
{
    final public ObjectObservable DocumentBuffer = new ObjectObservable(null);

    public void replaceDocument(ReportDocument doc) {
        DocumentBuffer.set(doc.getData());
    }
}
