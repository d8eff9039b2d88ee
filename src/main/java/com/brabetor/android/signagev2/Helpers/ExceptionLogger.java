/*
 * A static helper that prints an exception's stack trace to standard error.
 */
package com.brabetor.android.signagev2.Helpers;

public class ExceptionLogger {

    public static void logException(Exception ee){
        ee.printStackTrace();
    }

}
