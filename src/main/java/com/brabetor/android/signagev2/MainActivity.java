/*
 * Full-screen signage player that shows the product slider when local Product records exist, and
 * an animation with a message when they do not. onCreate tries the slider once and starts
 * SyncService, unless it was opened from settings with the "settings" extra. Between onStart and
 * onStop, two local broadcast receivers listen for the service's result and error actions. When a
 * "Completed" result arrives while no slider is running, the slider is tried again, and each
 * completed sync with a stored Signage program also logs a Firebase event. SliderFragment calls
 * back through noSlide and slideAvailable, and connectivity changes show or hide a no-internet
 * image.
 */
package com.brabetor.android.signagev2;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brabetor.android.signagev2.Helpers.Communicator;
import com.brabetor.android.signagev2.Helpers.ConnectivityReceiver;
import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.Signage;
import com.brabetor.android.signagev2.fragments.SliderFragment;
import com.brabetor.android.signagev2.service.SyncService;

import java.io.File;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity implements
        SliderFragment.AnimationTogglingInvoker, ConnectivityReceiver.ConnectivityReceiverListener, Communicator {

    FragmentManager fragmentManager;
    private CharSequence mTitle;
    /**
     * Set by startSlide: true once products were found and the fragment was committed. While it is
     * true, sync broadcasts no longer change the animation overlay.
     */
    private boolean isRunning = false;
    /**
     * Last animation type shown (1 for anim.gif, 2 for loading.gif), null until the first call; it
     * is compared so that repeated messages of the same type do not reload the gif.
     */
    private Integer animationType = null;
    private Context context;
    private String programId;
    private BroadcastReceiver broadcastErrorReceiver;

    private ImageView noInternetImageView;
    ImageView animationView;
    TextView messageView;

    private BroadcastReceiver broadcastReceiver;
    private String androidId;
    String MENU_PAUSE = "PAUSE";
    String MENU_PLAY = "PLAY";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake for unattended playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();

        animationView = findViewById(R.id.anim);
        messageView = findViewById(R.id.message);
        noInternetImageView = findViewById(R.id.no_internet);
        // Called after the views are found, because showSnack uses noInternetImageView.
        checkConnection();
        fragmentManager = getFragmentManager();
        // One fragment instance is used for the first attempt and for every later retry from the
        // broadcast receiver.
        final SliderFragment fragment = new SliderFragment();
        fragment.setPlaySlider(true);

        // SettingsActivity passes true when returning via Back, which stops the sync service from
        // being started again.
        boolean settings = this.getIntent().getBooleanExtra("settings", false);
        // The result is ignored here, so with no products nothing is shown until a broadcast or a
        // fragment callback arrives.
        startSlide(fragment);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (!settings) {
            Intent syncServiceIntent = new Intent(context, SyncService.class);
            context.startService(syncServiceIntent);
        }

        // Reads SyncService.SERVICE_MESSAGE from SERVICE_RESULT broadcasts. While no slider runs,
        // "Completed" retries startSlide and shows animation type 1 if there is still nothing to
        // play, or hides the overlay if there is; any other message shows type 2 with that text.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(SyncService.SERVICE_MESSAGE);
                if (!isRunning) {
                    if ("Completed".equals(message)) {
                        if (!startSlide(fragment)) {
                            showAnimation(1, "");
                        } else {
                            hideAnimation();
                        }
                    } else {
                        showAnimation(2, message);
                    }
                }

                // Runs for every broadcast, even after the slider has started.
                androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                List<Signage> signage = Signage.listAll(Signage.class);
                // The program id comes from the first stored Signage record; for example, program
                // 42 and an ANDROID_ID of "abc" log the event "sync_42_abc".
                if (signage != null && signage.size() > 0) {
                    programId = String.valueOf(signage.get(0).getProgramId());

                    if ("Completed".equals(message)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("tilte", "Synced");
                        bundle.putString("androidId", androidId);
                        bundle.putString("date", String.valueOf(new Date().getTime()));
                        mFirebaseAnalytics.logEvent("sync_" + programId+"_"+androidId, bundle);
                    }
                }
            }
        };

        // Registered for SERVICE_ERROR_RESULT, but its body is empty, so error broadcasts change
        // nothing on screen.
        broadcastErrorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

    }

    /**
     * Show animation in main activity
     *
     * @param type:    Define the type whether its loading animation or nodata animation
     * @param message: Message its display as inteligibble text
     */
    @Override
    public void showAnimation(final int type, final String message) {

        // Posts the work to the UI thread, so callers such as the fragment callbacks need not be
        // on it.
        runOnUiThread(new Runnable() {
            public void run() {
                animationView.setVisibility(View.VISIBLE);
                // The gif is loaded only when the type changes; the message text below is updated
                // on every call.
                if ((animationType == null || !animationType.equals(type))) {
                    animationType = type;
                    Uri url = null;
                    switch (type) {
                        case 1:
                            url = Uri.fromFile(new File("//android_asset/anim.gif"));
                            break;
                        case 2:
                            url = Uri.fromFile(new File("//android_asset/loading.gif"));
                            break;

                    }
                    Glide.with(context).load(url).into(animationView);
                }

                messageView.setText(message);
            }
        });
    }

    @Override
    public void hideAnimation() {
        runOnUiThread(new Runnable() {
            public void run() {
                animationView.setVisibility(View.GONE);
                // Glide.clear stops any pending load and releases the gif held by the view.
                Glide.clear(animationView);
                messageView.setText("");
            }
        });

    }


    /**
     * Method to start slide
     * @return : return the bolean value while slide is running or not
     */
    private boolean startSlide(SliderFragment fragment) {
        // Any row in the Product table is enough for the slider to be started.
        List<Product> products = Product.findWithQuery(Product.class, "Select * from Product");
        if (products != null && !products.isEmpty()) {

            if (null != fragment) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Replace swaps in the same fragment instance under the SliderFragment class tag
                // each time a retry succeeds.
                fragmentTransaction.replace(R.id.frame_container, fragment, SliderFragment.class.toString()).commit();
            } else {
                Log.e("MainActivity", "Error in creating fragment");
            }
            isRunning = true;
        } else {
            isRunning = false;
        }
        return isRunning;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts sent while the activity is
        // stopped are not delivered to it.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(broadcastReceiver, new IntentFilter(SyncService.SERVICE_RESULT));
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(broadcastErrorReceiver, new IntentFilter(SyncService.SERVICE_ERROR_RESULT));


    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(broadcastErrorReceiver);

        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }

    //Checks for connection
    private void checkConnection() {
        // One-time check at creation; later changes arrive through onNetworkConnectionChanged once
        // onResume registers this listener.
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }


    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    // Shows the no-internet indicator while offline
    private void showSnack(boolean isConnected) {
        // The image is visible only while offline.
        noInternetImageView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
    }


    /**
     * Called by the slider fragment when there is no slide to show
     */
    @Override
    public void noSlide() {
        // Shows the type 1 animation with no message text.
        showAnimation(1, "");
    }

    @Override
    public void slideAvailable() {
        // Called by the slider when slides exist; clears the overlay and its message.
        hideAnimation();
    }
}
