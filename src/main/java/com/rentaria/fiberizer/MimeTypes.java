/*
 * Shared mime type constants for SOR trace files and generated report files.
 */
package com.rentaria.fiberizer;

import com.rentaria.filesystem.MimeType;

public class MimeTypes {
    public static final MimeType SOR_FILE = new MimeType("application", "x-com-rentaria-sor-file");
    public static final MimeType REPORT_FILE = new MimeType("application", "x-com-rentaria-report-file");
}
