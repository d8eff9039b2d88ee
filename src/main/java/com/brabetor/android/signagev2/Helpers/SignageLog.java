/*
 * Declares SignageLog, an empty class with no fields or methods.
 */
package com.brabetor.android.signagev2.Helpers;

public class SignageLog {
}
