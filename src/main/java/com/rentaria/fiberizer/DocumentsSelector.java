/*
 * Lets callers subscribe weakly to changes of the selected document, with each change delivered
 * through onNewDocumentSelected.
 */
package com.rentaria.fiberizer;

import com.rentaria.fiberizer.document.Document;
import com.rentaria.utils.observer.Subscription;

public interface DocumentsSelector {
    public static interface DocumentSelectionObserver {
        void onNewDocumentSelected(Document newDocument);
    };

    Subscription weakSubscribeToDocumentSelection(DocumentSelectionObserver observer);
}
