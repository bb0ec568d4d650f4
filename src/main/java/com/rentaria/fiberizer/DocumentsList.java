/*
 * Holds the one current document and tells weakly subscribed observers each time it is set.
 * Documents can be set ready-made or built from bytes by DocumentsFactory first, so a failed
 * deserialization throws before the set and leaves the current document as it was.
 */
package com.rentaria.fiberizer;

import com.rentaria.fiberizer.document.Document;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.observer.Subscription;
import com.rentaria.utils.observer.WeakObservable;

public final class DocumentsList implements DocumentsSelector {

    private Document currDoc;
    private final WeakObservable<DocumentSelectionObserver> weakObservable = new WeakObservable<DocumentSelectionObserver>();
    private final DocumentsFactory docsFactory = new DocumentsFactory();

    public Document getCurrentDocument() {
        return currDoc;
    }

    public void deserializeAndSetCurrentDocument(byte[] data, String urlWithIds, MimeType mimeType) throws DeserializationException {
        deserializeAndSetCurrentDocument(data, Locator.makeFromUrlWithIds(urlWithIds), mimeType);
    }

    public void deserializeAndSetCurrentDocument(byte[] data, Locator locator, MimeType mimeType) throws DeserializationException {
        setCurrentDocument(docsFactory.makeDocument(data, locator, mimeType));
    }

    /**
     * Observers are notified even when doc is null or the same as before, so they must handle
     * both.
     */
    public void setCurrentDocument(Document doc) {
        currDoc = doc;

        notifyDocumentSelectionObservers(doc);
    }

    @Override
    public Subscription weakSubscribeToDocumentSelection(DocumentSelectionObserver observer) {
        return weakObservable.weakSubscribe(observer);
    }

    /**
     * Sends the current document again to all live observers, for example ones that subscribed
     * after it was set; does nothing while no document is set.
     */
    public void notifyAboutDocumentPresenceIfRequired() {
        if (currDoc != null) {
            notifyDocumentSelectionObservers(currDoc);
        }
    }

    private void notifyDocumentSelectionObservers(final Document newDocument) {
        weakObservable.forEachObserver(new WeakObservable.ForEachCallback<DocumentSelectionObserver>() {
            @Override
            public void onIteration(DocumentSelectionObserver documentSelectionObserver) {
                documentSelectionObserver.onNewDocumentSelected(newDocument);
            }
        });
    }


}
