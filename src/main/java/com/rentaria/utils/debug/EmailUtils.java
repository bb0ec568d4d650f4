package com.rentaria.utils.debug;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EmailUtils {
    
    /**
     * The timestamp is appended to the attachment name. For example, prefix "log" gives "log"
     * followed by the date and time with milliseconds, then ".zip".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_S");
    
    public static void askUserToSendEmailWithAttachment(Context context, String subject, File attachment) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        Uri attachmentUri = Uri.parse("file://" + attachment);
        intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        context.startActivity(Intent.createChooser(intent, "Send email..."));
    }
    
    /**
     * The zip file is named after attachmentName plus the timestamp, and attachmentName is also
     * passed to zipBytes along with the bytes.
     */
    public static void askUserToSendEmailWithZippedString(Context context, String subject, String attachmentName, String attachment) throws IOException {
        OutputFileInfo outputFileInfo = createWorldReadableFile(context, generateFileName(attachmentName) + ".zip");
        ZipUtils.zipBytes(attachment.getBytes("UTF-8"), attachmentName, outputFileInfo.fileOutputStream);
        askUserToSendEmailWithAttachment(context, subject, outputFileInfo.file);
    }
    
    /**
     * Pairs the File, needed to build the attachment URI, with an already open stream that the zip
     * data is written to.
     */
    private static class OutputFileInfo {
        public OutputFileInfo(File file) throws FileNotFoundException {
            this.file = file;
            this.fileOutputStream = new FileOutputStream(file);
        }
        public OutputFileInfo(File file, FileOutputStream fileOutputStream) {
            this.file = file;
            this.fileOutputStream = fileOutputStream;
        }
        private final File file;
        private final FileOutputStream fileOutputStream;
    }
    
    /**
     * The external storage root is used when mounted. Otherwise the file goes into the app's files
     * directory, opened through openFileOutput so the requested mode applies.
     */
    private static OutputFileInfo createWorldReadableFile(Context context, String fileName) throws FileNotFoundException {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new OutputFileInfo(new File(Environment.getExternalStorageDirectory(), fileName));
        } else {
            FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            File file = new File(context.getFilesDir(), fileName);
            return new OutputFileInfo(file, fileOutputStream);
        }
    }
    
    private static String generateFileName(String prefix) {
        return prefix + DATE_FORMAT.format(new Date());
    }
}
