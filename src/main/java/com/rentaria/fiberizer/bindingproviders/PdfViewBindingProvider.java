/*
 * Maps the "documentBuffer" attribute of a PdfView to a PdfViewDocumentBufferAttribute so a model
 * byte buffer can drive the displayed PDF; other views or names return null, meaning the provider
 * does not handle them.
 */
package com.rentaria.fiberizer.bindingproviders;

import android.view.View;

import com.rentaria.fiberizer.attributes.PdfViewDocumentBufferAttribute;
import com.rentaria.gui.PdfView;

import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

public class PdfViewBindingProvider extends BindingProvider {

    public static final String DOCUMENT_BUFFER_ATTRIBUTE = "documentBuffer";

    @SuppressWarnings("unchecked")
    @Override
    public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(View view, String attribute) {
        if (view instanceof PdfView && DOCUMENT_BUFFER_ATTRIBUTE.equals(attribute)) {
            return (ViewAttribute<Tv, ?>) new PdfViewDocumentBufferAttribute((PdfView) view, DOCUMENT_BUFFER_ATTRIBUTE);
        } else {
            return null;
        }
    }
}
