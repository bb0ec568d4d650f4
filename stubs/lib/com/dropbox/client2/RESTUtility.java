// Stands in for the Dropbox SDK v1 (no registry serves it): the date format of entries' modification times.
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
    }

    static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    public static Date parseDate(String date) {
        try {
            return dateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
