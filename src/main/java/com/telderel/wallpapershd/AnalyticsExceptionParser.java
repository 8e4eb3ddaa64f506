/*
 * Builds the crash description sent to Google Analytics from the device model, API level and build
 * fingerprint, followed by the thread name and the full stack trace.
 */
package com.telderel.wallpapershd;

import android.content.Context;
import android.os.Build;

import com.google.analytics.tracking.android.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AnalyticsExceptionParser implements ExceptionParser {
    /**
     * The context is not used.
     */
    public AnalyticsExceptionParser(Context appContext){
    }

    @Override
    public String getDescription(String pThread, Throwable pException){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Printing into a StringWriter captures the whole trace, including causes, as text.
        pException.printStackTrace(pw);
        String stackTrace = sw.toString();
        return "model=" + Build.MODEL + "    API:"+Build.VERSION.SDK_INT
                + "    fingerprint="+Build.FINGERPRINT
                + "    Thread: " + pThread + "    Exception: \n      "   +
                stackTrace;
    }	
}
