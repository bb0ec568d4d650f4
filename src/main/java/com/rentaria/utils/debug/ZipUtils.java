package com.rentaria.utils.debug;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class ZipUtils {
    /**
     * Writes data as the single entry entryName of a zip archive into out, then closes out.
     */
    public static void zipBytes(byte[] data, String entryName, OutputStream out) throws IOException {
        ZipArchiveOutputStream zipStream = new ZipArchiveOutputStream(out);
        try {
            zipStream.putArchiveEntry(new ZipArchiveEntry(entryName));
            zipStream.write(data);
            zipStream.closeArchiveEntry();
        } finally {
            // Closing writes the zip's trailing directory.
            zipStream.close();
        }
    }
}
