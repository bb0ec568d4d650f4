/*
 * Lists the file-name suffixes the app handles: ".sor.pdf" reports and ".sor" files.
 */
package com.rentaria.fiberizer;

public interface SupportedExtensions {
    String[] extensions = { ".sor.pdf", ".sor" };
}
