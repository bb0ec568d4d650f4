/*
 * Runs the logcat command as a child process, either to clear the log buffer or to capture its
 * current contents. Each call checks the process exit code and, when it is non-zero, throws
 * IOException carrying the process's stderr text.
 */
package com.rentaria.utils.debug;

import com.rentaria.utils.common.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatUtils {

    private static final String DUMP_AND_EXIT_KEY = "-d";
    private static final String FORMAT_KEY = "-v";
    private static final String FORMAT_LONG_KEY = "long";
    private static final String END_LINE = System.getProperty("line.separator");

    public static void clearLogcat() throws IOException {

        Process process = Runtime.getRuntime().exec(getClearLogcatParams());
        if (waitFor(process) != 0)
            throw new IOException("Failed to clear logs: " + getErrorMessage(process));
    }

    /**
     * Reports success as a boolean instead of throwing, for callers where a failed clear does not
     * matter.
     */
    public static boolean tryClearLogcat() {
        boolean cleared = false;
        try {
            clearLogcat();
            cleared = true;
        } catch (IOException e) {
            // ignore. just return false
        }
        return cleared;
    }

    /**
     * "-v long -d" dumps the current buffer in long format and exits instead of following new
     * output. Stdout is read to its end before the exit code is checked.
     */
    public static String getLogcat() throws IOException {

        Process process = Runtime.getRuntime().exec(getLogcatParams());
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        // Each line read is followed by the platform line separator, so the result ends with a
        // separator whenever there is any output.
        StringBuilder log = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            log.append(line);
            log.append(END_LINE);
        }
        if (waitFor(process) != 0)
            throw new IOException("Failed to get logs: " + getErrorMessage(process));
        return log.toString();
    }

    /**
     * An interrupt does not end the wait: the loop calls waitFor again, so this method returns
     * only with the process's exit code.
     */
    private static int waitFor(Process process) {
        while(true) {
            try {
                return process.waitFor();
            } catch (InterruptedException e) {
                continue;
            }
        }
    }

    private static String[] getClearLogcatParams() {
        return new String[] { "logcat", "-c" };
    }

    private static String[] getLogcatParams() {
        return new String[] { "logcat", FORMAT_KEY, FORMAT_LONG_KEY, DUMP_AND_EXIT_KEY };
    }

    /**
     * Reads all of stderr as text; if that read fails, the message stays "Unknown error".
     */
    private static String getErrorMessage(Process process) {
        String message = "Unknown error";
        try {
            message = StreamUtils.readWholeStreamDataAsString(process.getErrorStream());
        } catch (IOException e) {
            // ignore. we will return "Unknown error"
        }
        return message;
    }
}
