/*
 * Loading runs once, when the class initializes: SorHandle.load() first, then the sorutils native
 * library, before any native read, deserialize or serialize call.
 */
package com.rentaria.sor;

import java.io.EOFException;
import java.io.FileNotFoundException;

public class SorUtils {

    static {
        SorHandle.load();
        System.loadLibrary("sorutils");
    }

    public native static SorHandle read(String rawFilePath) throws FileNotFoundException, EOFException;
    public native static SorHandle deserialize(byte[] rawData) throws EOFException;
    public native static byte[] serialize(SorHandle sorHandle) throws EOFException;

}
