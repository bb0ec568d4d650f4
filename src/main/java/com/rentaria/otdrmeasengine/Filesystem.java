/*
 * Lays out the measurement engine's private directory tree: a root under the app data directory
 * holding etc and log subdirectories, plus a library directory taken from ContextUtils. The
 * constructor only works out these paths. prepare builds the tree on disk: first the root, then
 * the bundled "OtdrMeasEngine/etc" assets extracted into etc, then the log directory. Progress
 * during extraction goes through a PrepareProgressHelper to the caller's listener as a fraction
 * from 0 to 1.
 */
package com.rentaria.otdrmeasengine;

import android.content.Context;

import com.rentaria.utils.common.AssetsUtils;
import com.rentaria.utils.common.ContextUtils;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Filesystem {

    private static final String DATA_ROOT = "OtdrMeasEngine";
    private static final String ETC_ASSETS_DIR = DATA_ROOT + "/etc";
    private static final String ETC_DATA_DIR = "etc";
    private static final String LOG_DATA_DIR = "log";

    private final Context context;
    private final File rootDir;
    private File etcDir;
    private File logDir;
    private File libDir;

    public Filesystem(Context context) throws IOException {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;

        ContextUtils contextUtils = new ContextUtils(context);

        rootDir = new File(contextUtils.getDataDir(), DATA_ROOT);
        etcDir = new File(rootDir, ETC_DATA_DIR);
        logDir = new File(rootDir, LOG_DATA_DIR);
        libDir = contextUtils.getLibDir();
    }

    public void prepare(final PrepareListener listener) throws IOException {
        ExceptionsUtils.throwIfArgumentIsNull(listener, "listener");
        final PrepareProgressHelper prepareProgressHelper = new PrepareProgressHelper(listener);
        // The root is set up first because etc and log both live inside it.
        FileUtils.forceCreateEmptyDir(rootDir);

        AssetsUtils assetsUtils = new AssetsUtils(context.getAssets());

        // Each directory announces its file count before its files are extracted, which lets the
        // helper spread the remaining progress over the new total.
        assetsUtils.extract(ETC_ASSETS_DIR, etcDir, new AssetsUtils.ExtractionListener() {
            @Override
            public void onFileExtracted() {
                prepareProgressHelper.onFileDone();
            }

            @Override
            public void onDirExtracting(int totalFileCount) {
                prepareProgressHelper.addFilesToDo(totalFileCount);
            }
        });

        FileUtils.forceCreateEmptyDir(logDir);
    }

    public File getEtcDir() {
        return etcDir;
    }

    public File getLibDir() {
        return libDir;
    }

    public File getLogDir() {
        return logDir;
    }

    /**
     * Returns the "no log found" text when reflect.log is missing or cannot be read.
     */
    public String getLog() {
        String log = "no log found";

        try {
            log = readTextFile(new File(logDir, "reflect.log"));
        } catch (IOException e) {
            // ignore
        }

        return log;
    }

    /**
     * Reads the whole file in 4096-character chunks using FileReader's default charset, and closes
     * the reader even when a read fails.
     */
    public static String readTextFile(File textFile) throws IOException {
        FileReader reader = new FileReader(textFile);
        char[] readBuffer = new char[4096];
        StringBuilder textData = new StringBuilder();

        try {
            while(true) {
                int charactersRead = reader.read(readBuffer);

                if (charactersRead == -1) {
                    break;
                }

                textData.append(readBuffer, 0, charactersRead);
            }
        } finally {
            reader.close();
        }

        return textData.toString();
    }

    /**
     * Called once for each extracted file with the overall progress so far.
     */
    public static interface PrepareListener {
        void onProgress(float value);
    }

    /**
     * Turns file counts into a progress value that climbs from 0 and reaches 1 once every
     * announced file is done.
     */
    private class PrepareProgressHelper {

        private final PrepareListener listener;

        private int totalFileCount = 0;
        private int doneFileCount = 0;
        private float progress = 0;
        private float fileStep;

        public PrepareProgressHelper(PrepareListener listener) {
            ExceptionsUtils.throwIfArgumentIsNull(listener, "listener");
            this.listener = listener;
        }

        public void addFilesToDo(int count) {
            totalFileCount += count;
            // Spreads the remaining share over the files not done yet. Example: 4 files gives a
            // step of 0.25; after 2 are done (0.5), adding 2 more gives 0.5 / 4 = 0.125.
            fileStep = (1 - this.progress) / (totalFileCount - doneFileCount);
        }

        /**
         * Each finished file adds the current step, so progress grows evenly until the next
         * addFilesToDo changes the step.
         */
        public void onFileDone() {
            doneFileCount++;
            this.progress += fileStep;
            listener.onProgress(this.progress);
        }
    }
}
