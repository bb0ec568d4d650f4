/*
 * Stream helpers for copying, reading a stream fully into bytes or text, and closing quietly. None
 * of the copy or read methods close the streams they are given.
 */
package com.rentaria.utils.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils {
    
    public static void copyStreams(InputStream source, OutputStream destination) throws IOException {
        copyStreams(source, destination, 1024);
    }
    
    /**
     * Each write passes exactly as many bytes as read returned, so a short final read is not
     * padded. Copying stops only at end of stream (-1).
     */
    public static void copyStreams(InputStream source, OutputStream destination, int bufferSize) throws IOException {
        ExceptionsUtils.throwIfArgumentIsNull(source, "source");
        ExceptionsUtils.throwIfArgumentIsNull(destination, "destination");
        if (bufferSize < 1)
            throw new IllegalArgumentException("bufferSize should be > 0");
        
        byte[] chunk = new byte[bufferSize];
        while (true) {
            int read = source.read(chunk);
            if (read == -1)
                break;
            destination.write(chunk, 0, read);
        }
    }
    
    public static byte[] readWholeStreamData(InputStream source) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        while ((read = source.read(chunk)) > 0) {
            outputStream.write(chunk, 0, read);
        }
        return outputStream.toByteArray();
    }

    /**
     * Line terminators are replaced by the platform line separator, and one is appended after
     * every line. For example, input "a\r\nb" becomes "a\nb\n" where the separator is "\n". Bytes
     * are decoded with the default charset.
     */
    public static String readWholeStreamDataAsString(InputStream source) throws IOException {

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(source));
        StringBuilder log = new StringBuilder();
        String line;
        String endLine = System.getProperty("line.separator");
        while ((line = bufferedReader.readLine()) != null) {
            log.append(line);
            log.append(endLine);
        }
        return log.toString();
    }

    public static void closeIfPossible(Closeable stream) {
        if (stream != null)
            try {
                stream.close();
            } catch (IOException e) {}
    }
}
