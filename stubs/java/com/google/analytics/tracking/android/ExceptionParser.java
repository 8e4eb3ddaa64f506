/*
 * Stand-in for the analytics SDK's ExceptionParser interface (the SDK is not served here): the one
 * method the app implements. Nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
