/*
 * Turns raw file bytes into a document object chosen by mime type. SOR data is deserialized into a
 * SorDocument, report data is wrapped unchanged in a ReportDocument, and each document keeps the
 * locator it came from.
 */
package com.rentaria.fiberizer;

import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.ReportDocument;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorUtils;
import com.rentaria.utils.common.ExceptionsUtils;

import java.io.EOFException;

public class DocumentsFactory {
    /**
     * Null or empty data, a null locator and a null type are all rejected before dispatch; a mime
     * type that matches neither document type throws IllegalArgumentException.
     */
    public Document makeDocument(byte[] data, Locator locator, MimeType mimeType) throws DeserializationException {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(data, "data");
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        ExceptionsUtils.throwIfArgumentIsNull(mimeType, "type");

        Document result;

        if (mimeType.equals(SorDocument.MIME_TYPE)) {
            result = makeSorDocument(data, locator);
        } else if (mimeType.equals(ReportDocument.MIME_TYPE)) {
            result = makeReportDocument(data, locator);
        } else
            throw new IllegalArgumentException("unknown mime type");

        // documents coming straight from a measurement are not saved yet
        if ("com-rentaria-measurement".equals(locator.getScheme())) {
            result.setDirty(true);
        }

        return result;
    }

    /**
     * An EOFException from deserialization, as truncated data would give, is rethrown as the
     * checked DeserializationException with the cause kept.
     */
    private SorDocument makeSorDocument(byte[] data, Locator locator) throws DeserializationException {
        try {
            SorHandle sor = SorUtils.deserialize(data);

            return new SorDocument(sor, locator);
        } catch (EOFException e) {
            throw new DeserializationException("error during sor document deserialization", e);
        }
    }

    private ReportDocument makeReportDocument(byte[] data, Locator locator) {
        return new ReportDocument(data, locator);
    }
}
