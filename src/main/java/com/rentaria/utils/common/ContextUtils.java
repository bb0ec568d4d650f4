/*
 * Derives paths inside the application's private data directory, taken from the Context's
 * ApplicationInfo.
 */
package com.rentaria.utils.common;

import android.content.Context;

import java.io.File;

public class ContextUtils {
    
    private final Context context;
    
    public ContextUtils(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;
    }
    
    /**
     * Returns the "lib" subdirectory of that data directory, for example dataDir/lib.
     */
    public File getLibDir() {
        return new File(context.getApplicationInfo().dataDir, "lib");
    }
    
    public File getDataDir() {
        return new File(context.getApplicationInfo().dataDir);
    }
}
