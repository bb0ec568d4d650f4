/*
 * Loads the native libraries, always the C++ standard library first and then the shared library.
 */
package com.rentaria.jni;

public class LibrariesLoader {

    public static void loadCppStdLib() {
        System.loadLibrary("gnustl_shared");
    }

    public static void loadCommonLibraries() {
        loadCppStdLib();
        System.loadLibrary("shared");
    }
}
