/*
 * Loads a PDF held as a byte buffer in the model into a PdfView, parsing each non-null value into
 * a PDFDoc and setting it on the view.
 */
package com.rentaria.fiberizer.attributes;

import com.rentaria.gui.PdfView;

import gueei.binding.ViewAttribute;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;

public class PdfViewDocumentBufferAttribute extends ViewAttribute<PdfView, Object> {

    public PdfViewDocumentBufferAttribute(PdfView view, String attributeId) {
        super(Object.class, view, attributeId);
    }

    @Override
    protected void doSetAttributeValue(Object newValue) {
        // Null leaves the current document; on a parse or read error the trace is printed and the
        // view is left unchanged.
        if (newValue != null) {
            try {
                PDFDoc document = new PDFDoc(new ByteArrayInputStream((byte[]) newValue));
                getView().setDoc(document);
            } catch (PDFNetException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object get() {
        return null;
    }
}
