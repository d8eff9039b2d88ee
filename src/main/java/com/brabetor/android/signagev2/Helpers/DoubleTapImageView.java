/*
 * An ImageView whose long press opens SettingsActivity and finishes the host Activity. Touches go
 * to a GestureDetector, and the result of onTouchEvent depends on the detector. Because onDown
 * returns true, the view keeps receiving the gesture's later events, so the long press can be
 * detected. Double taps are accepted but do nothing.
 */
package com.brabetor.android.signagev2.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brabetor.android.signagev2.SettingsActivity;

public class DoubleTapImageView extends ImageView {


    GestureDetector gestureDetector;
    String imageName;
    DoubleTapImageView doubleTapImageView;
    Context context;

    public DoubleTapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
        // The tag is read once, in the constructor, so only a tag set through XML attributes is
        // captured; later setTag calls do not update it.
        imageName = (String) getTag();
        doubleTapImageView = this;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            Intent intent = new Intent(context, SettingsActivity.class);
            context.startActivity(intent);
            ((Activity) context).finish();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }
    }
}
