/*
 * Holds the extension strings for SOR files and their PDF reports; the private constructor blocks
 * instantiation.
 */
package com.rentaria.filesystem;

public final class Constants {
    public static final String SOR_FILE_EXTENSION = "sor";
    public static final String REPORT_FILE_EXTENSION = "sor.pdf";

    private Constants() { }
}
