/*
 * Declares two callbacks: one for when no slide exists and one for when a slide becomes available.
 */
package com.brabetor.android.signagev2.Helpers;

public interface Communicator {

    public void noSlide();
    public void slideAvailable();

}
