package com.lorrirex.i3dhidup.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The given millis as an ISO-8601 local date and time, for example 2024-05-01T03:30:00.
     */
    public static String getIsoFormatted(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
