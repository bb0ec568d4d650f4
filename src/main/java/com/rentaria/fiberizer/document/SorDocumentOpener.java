/*
 * Declares the SorDocumentOpener type in the document package; it has no members.
 */
package com.rentaria.fiberizer.document;

public class SorDocumentOpener {
}
