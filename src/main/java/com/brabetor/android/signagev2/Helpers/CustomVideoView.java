/*
 * A VideoView that opens SettingsActivity and finishes the host Activity on a long press, and can
 * start playback after a delay. Every touch goes to a GestureDetector and is consumed. A delayed
 * start hides the view, starts playback, shows the view again, then notifies the listener set by
 * listenDelayEvent, if there is one. The pause override hides the view before pausing. Both
 * swallow IllegalStateException.
 */
package com.brabetor.android.signagev2.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.brabetor.android.signagev2.SettingsActivity;

public class CustomVideoView extends VideoView {

    GestureDetector gestureDetector;
    Context context;
    CustomDelayEvents customDelayEvents;

    public CustomVideoView(Context context) {
        super(context);
        this.context = context;
        listenGesture();
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        listenGesture();
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        listenGesture();
    }

    private void listenGesture() {

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {

                Intent intent = new Intent(context, SettingsActivity.class);
                getContext().startActivity(intent);
                ((Activity) context).finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);


        // Returning true for every event lets the detector receive the whole gesture after the
        // down event, which it needs to report a long press.
        return true;
    }

    public void startWithDelay(long delay){
        // A main-looper handler runs the runnable on the UI thread, whichever thread calls this.
        Handler handler =  new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    setVisibility(View.GONE);
                    CustomVideoView.this.start();
                    setVisibility(View.VISIBLE);
                    // This is reached only if start did not throw.
                    if(customDelayEvents!=null)customDelayEvents.afterDelay(CustomVideoView.this);
                }catch (IllegalStateException ignored){}

            }
        }, delay);

    }

    @Override
    public void pause() {
        try {
            setVisibility(View.GONE);
            super.pause();
        }catch (IllegalStateException ignored){}

    }

    public void listenDelayEvent(CustomDelayEvents cev){
        this.customDelayEvents = cev;
    }

    public interface CustomDelayEvents{
        public void afterDelay(CustomVideoView cvv);
    }
}
