/*
 * Runs an endless product slideshow in a ViewPager while a bound background service plays the
 * audio linked to the shown products. A worker thread (SignageThread) counts an ever-growing slide
 * index, sleeps for each slide's delay or video length, and posts each index to a main-thread
 * Handler that moves the pager. Each time the index returns to a multiple of the product count,
 * the worker reloads the products scheduled for now from the database and refreshes the audio
 * list. The static productsReIndexed, productCount and currentSlideIndex are shared by the worker
 * thread and the UI thread. onCreateView must load products before it starts music or fills the
 * adapter, because both read the lists that load builds.
 */
package com.brabetor.android.signagev2.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import com.brabetor.android.signagev2.Helpers.Communicator;
import com.brabetor.android.signagev2.R;
import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.ProductImage;
import com.brabetor.android.signagev2.domain.ProductVideo;
import com.brabetor.android.signagev2.domain.SignageAudio;
import com.brabetor.android.signagev2.domain.SyncDetails;
import com.brabetor.android.signagev2.global.Global;
import com.brabetor.android.signagev2.service.MusicService;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class SliderFragment extends Fragment {

    /**
     * Host activity cast in onCreateView; a ClassCastException is thrown there if the activity
     * does not implement the interface.
     */
    AnimationTogglingInvoker animationTogglingInvoker;
    Communicator communicator;
    ImageView animationView;
    Handler handler;
    Activity parentActivity;
    Thread thread;
    /**
     * False by default, so startSliderThread does nothing unless setPlaySlider(true) was called
     * before onCreateView or onResume.
     */
    boolean playSlider = false;
    /**
     * Cleared in onStop and set again in onResume; while false the handler leaves the pager where
     * it is.
     */
    boolean showSignage = true;

    public void setPlaySlider(Boolean playSlider) {
        this.playSlider = playSlider;
    }

    /**
     * Static and refilled in place by updateProductList, so the handler, page listener and worker
     * all read the same list object; volatile covers only the reference, not the contents.
     */
    private static volatile List<Product> productsReIndexed;
    /**
     * Never below 1, so the worker's modulo stays defined when no product is scheduled.
     */
    private static volatile int productCount = 1;
    /**
     * Index the next worker thread starts from; it is written when a worker loop exits.
     */
    private static volatile int currentSlideIndex;
    /**
     * Remembers whether the no-slide view is showing, so show and hide run once per change rather
     * than on every message.
     */
    private boolean noSlideFound = false;
    private ViewPager mPager;

    private MusicService mServ;
    private boolean mIsBound = false;
    private List<SignageAudio> signageAudios;

    public SliderFragment() {

    }

    /**
     * Binding completes asynchronously; mServ stays null until onServiceConnected, which is why
     * every use of mServ checks for null.
     */
    void doBindService() {
        getActivity().bindService(new Intent(getActivity(), MusicService.class), scon, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            getActivity().unbindService(scon);
            mIsBound = false;
        }
    }

    /**
     * Caches the MusicService instance from its binder, and drops it when the service disconnects.
     */
    private ServiceConnection scon = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            mServ = ((MusicService.ServiceBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            mServ = null;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the activity does not implement Communicator.
        communicator = (Communicator) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        animationTogglingInvoker = (AnimationTogglingInvoker) getActivity();

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_signage_slider, container, false);

        animationView = rootView.findViewById(R.id.no_slide);

        // Must precede startMusicService and setProducts: it fills productsReIndexed and
        // signageAudios, which both read.
        updateProductList();

        doBindService();

        startMusicService();

        parentActivity = getActivity();

        mPager = rootView.findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
        mPagerAdapter.setProducts(productsReIndexed);


        // Installed before the adapter is set so every page change uses the fixed 1500 ms scroll.
        assignScrollerToViewPager();

        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPager.setAdapter(mPagerAdapter);
        // ViewPager treats a limit below 1 as 1, so one page on each side is still kept.
        mPager.setOffscreenPageLimit(0);

        setViewPagerListener();

        startSliderThread();
        return rootView;
    }

    /**
     * new Handler() binds to the looper of the calling thread, the main thread here, so page moves
     * sent from the worker run on the UI thread.
     */
    private void startSliderThread() {
        if (playSlider) {
            handler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);

                    if (productsReIndexed.size() == 0) {
                        if (!noSlideFound) {
                            noSlideFound = true;

                            showAnimation();
                        }
                    } else {
                        if (noSlideFound) {
                            noSlideFound = false;
                            hideAnimation();
                        }
                    }

                    if (showSignage && playSlider) {
                        // arg2 is 1 only on messages sent right after the worker reloaded
                        // products; only then does the adapter get the refreshed list, and because
                        // getItemPosition returns POSITION_NONE, every page is rebuilt.
                        if (msg.arg2 == 1) {
                            mPagerAdapter.setProducts(productsReIndexed);
                        }
                        Log.e("===========bef", mPager.getCurrentItem() + "");
                        // arg1 is the raw growing index and the adapter maps it by modulo, e.g.
                        // index 4 with 3 products shows product 1. Index 0 jumps without
                        // animation; every other index scrolls smoothly.
                        mPager.setCurrentItem(msg.arg1, msg.arg1 != 0);
                        Log.e("===========aft", mPager.getCurrentItem() + "");
                    }
                }
            };
            thread = new Thread(new SignageThread());
            thread.start();
        }
    }

    private void setViewPagerListener() {

        final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

                if (mServ == null) {
                    return;
                }
                try {
                    // Pager positions grow without bound, so the position is reduced modulo the
                    // list size. Video slides pause music and every other type resumes it; with an
                    // empty list nothing changes.
                    if (!productsReIndexed.isEmpty() && "SIGNAGE_VIDEO".equals(productsReIndexed.get(i % productsReIndexed.size()).getType())) {
                        mServ.pauseMusic();
                    } else if (!productsReIndexed.isEmpty()) {
                        mServ.resumeMusic();
                    }
                } catch (IndexOutOfBoundsException e) {
                    mServ.pauseMusic();
                }
            }
        };

        mPager.addOnPageChangeListener(onPageChangeListener);
        // Posted so it runs after the pager has been set up; the listener is not called for the
        // page shown first, so position 0 is reported by hand.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                if (!productsReIndexed.isEmpty()) {
                    onPageChangeListener.onPageSelected(0);
                } else {
                    // With no products the host activity shows its animation for index 1 with
                    // empty text.
                    animationTogglingInvoker.showAnimation(1, "");
                }
            }
        });
    }

    private ScreenSlidePagerAdapter mPagerAdapter;

    /**
     * Reflection swaps ViewPager's private mScroller field for a ViewPagerScroller; any failure is
     * logged and the default scroller stays in place.
     */
    private void assignScrollerToViewPager() {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(mPager.getContext());
            mScroller.set(mPager, scroller);
        } catch (Exception e) {
            Log.e("brabetor-signage", "Error of change scroller ", e);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The interrupt ends the SignageThread loop, including during a sleep; nulling the field
        // lets onResume start a fresh thread.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread = null;
        }
        if (mServ != null) {
            mServ.pauseMusic();
        }
        showSignage = false;
    }

    private void startMusicService() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MusicService.class);
        // Audio names go to the service as the "urls" extra; the service is started only when at
        // least one audio exists, although binding happens regardless.
        String[] music = new String[signageAudios.size()];
        for (int i = 0; i < signageAudios.size(); i++) {
            music[i] = signageAudios.get(i).getAudioName();
        }
        if (music.length > 0) {
            intent.putExtra("urls", music);
            getActivity().startService(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showSignage = true;
        // On return with a saved nonzero index, the next index is sent at once so the pager
        // advances one slide.
        if (handler != null && currentSlideIndex != 0) {
            currentSlideIndex++;
            Message message = Message.obtain();
            message.arg1 = currentSlideIndex;
            handler.sendMessage(message);
        }
        if (thread == null) {
            startSliderThread();
        }
        if (mServ != null) {
            mServ.resumeMusic();
        }
    }

    /**
     * Called from the worker thread, so the Communicator callbacks run off the main thread.
     */
    private void checkSlideAvail() {
        if (!productsReIndexed.isEmpty()) {
            communicator.slideAvailable();
        } else {
            communicator.noSlide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Keeps only products whose schedule covers the current time, collecting their signage ids for
     * the audio lookup, then swaps the list in and refreshes audio and stored files.
     */
    private void updateProductList() {

        Set<String> musicServerIds = new HashSet<>();

        // Getting current date
        Time time = new Time();
        time.setToNow();

        long masterStartTime = 0, masterEndTime = 0;
        long fromDate = 0, toDate = 0;

        List<Product> productsNew = new ArrayList<>();

        String queryProduct = "Select * from Product";

        List<Product> productsTemp = Product.findWithQuery(Product.class, queryProduct);
        for (Product p : productsTemp) {
            // Reset for each product, so one with an unknown frequency or an unparsable date keeps
            // masterEndTime 0, fails the end-time check below and is dropped.
            masterStartTime = masterEndTime = fromDate = toDate = 0;

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getDefault());

            try {
                // ONETIME: the daily window and the date range are the same span, from the start
                // time to the end time on the product's own date.
                if ("ONETIME".equals(p.getFrequency())) {

                    masterStartTime = format.parse(p.getDate() + " " + p.getStartTime()).getTime();
                    fromDate = masterStartTime;
                    masterEndTime = format.parse(p.getDate() + " " + p.getEndTime()).getTime();
                    toDate = masterEndTime;

                } else if ("RECCURING".equals(p.getFrequency())) {

                    // RECCURING: the daily window is today's date with the product's times, and
                    // Time's month is zero-based, hence the +1. A 09:00 to 17:00 product inside
                    // its from/to range passes at 12:00 and fails at 18:00.
                    masterStartTime = format.parse(time.year + "-" + (time.month + 1) + "-" + time.monthDay + " " + p.getStartTime()).getTime();
                    masterEndTime = format.parse(time.year + "-" + (time.month + 1) + "-" + time.monthDay + " " + p.getEndTime()).getTime();

                    fromDate = format.parse(p.getFromDate() + " " + p.getStartTime()).getTime();
                    toDate = format.parse(p.getToDate() + " " + p.getEndTime()).getTime();

                    // All recurring types share the same daily window test.
                    if ("DAILY".equals(p.getReccuringType())) {
                        //as is
                    } else if ("WEEKLY".equals(p.getReccuringType())) {
                        //as is
                    } else if ("MONTHLY".equals(p.getReccuringType())) {
                        //as is
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            long millis = time.toMillis(false);
            if (masterStartTime <= millis && masterEndTime >= millis && fromDate <= millis && toDate >= millis) {
                musicServerIds.add(Integer.toString(p.getSignageId()));
                productsNew.add(p);
            }
        }

        // Refilling the existing list keeps the object the other readers hold; only the first call
        // assigns a new list.
        if (productsReIndexed != null) {
            productsReIndexed.clear();
            productsReIndexed.addAll(productsNew);
        } else {
            productsReIndexed = productsNew;
        }

        // With zero products the count is 1, e.g. the worker's modulo becomes i % 1 = 0.
        productCount = Math.max(1, productsReIndexed.size());

        checkMusicUpdate(musicServerIds);

        deleteUnusedFiles();

    }

    /**
     * Looks up audio rows for each scheduled signage id and compares them with the current list by
     * position, so the same audios in another order count as a change. A change replaces the list
     * and, when the service is bound and connected, pushes the new file names to it.
     */
    private void checkMusicUpdate(Set<String> musicServerIds) {
        List<SignageAudio> signageAudiosNew = new ArrayList<>();
        for (String id : musicServerIds) {
            signageAudiosNew.addAll(SignageAudio.find(SignageAudio.class, "SERVER_ID=?", id));
        }

        boolean changed = false;
        // On a first or empty load, a change is reported only if some audio was found.
        if (signageAudios == null || signageAudios.isEmpty()) {
            signageAudios = new ArrayList<>();
            changed = !signageAudiosNew.isEmpty();
        } else {
            if (signageAudios.size() == signageAudiosNew.size()) {
                for (int i = 0; i < signageAudiosNew.size(); i++) {
                    if(!signageAudiosNew.get(i).equals(signageAudios.get(i))) {
                        changed = true;
                    }
                }
            } else {
                changed = true;
            }

        }

        if(changed) {
            signageAudios = signageAudiosNew;
            if(mServ != null && mIsBound) {
                String[] music = new String[signageAudios.size()];
                for (int i = 0; i < signageAudios.size(); i++) {
                    music[i] = signageAudios.get(i).getAudioName();
                }
                mServ.filesChanged(music);
            }
        }
    }

    /**
     * Deletes app-private files named by no product image, product video or audio row. It runs
     * only while the sync flag is unset.
     */
    private void deleteUnusedFiles() {
        SyncDetails syncDetails = Global.getSyncDetails();

        if (syncDetails.getDeletedUnusedFiles()) {
            return;
        }

        try {
            List<String> storedFiles = new LinkedList<>();

            // listFiles can return null and getActivity can be null; the resulting
            // NullPointerException is swallowed below.
            for (File file : getActivity().getFilesDir().listFiles()) {
                if (file.isFile()) {
                    storedFiles.add(file.getName());
                }
            }

            List<Product> products = Product.listAll(Product.class);
            for (Product product : products) {
                for (ProductImage productImage : product.getProductImages()) {
                    storedFiles.remove(productImage.getImgName());
                }
                for (ProductVideo productVideo : product.getVideoUrl()) {
                    storedFiles.remove(productVideo.getUrl());
                }
            }

            List<SignageAudio> audios = SignageAudio.listAll(SignageAudio.class);

            for (SignageAudio audio : audios) {
                storedFiles.remove(audio.getAudioName());
            }

            for (String fileToBeDeleted : storedFiles) {
                File file = getActivity().getFileStreamPath(fileToBeDeleted);
                if (file != null) {
                    file.delete();
                }
            }

        } catch (NullPointerException ignored) {
        } finally {
            // Set even when the scan threw, so a failed scan is not retried while the flag stays
            // set.
            syncDetails.setDeletedUnusedFiles(true);
            syncDetails.save();
        }
    }

    @Override
    public void onDestroy() {

        // Unbinds first, then calls the service's onDestroy directly and stops it; the worker
        // thread is interrupted last.
        doUnbindService();
        if (mServ != null) {
            mServ.onDestroy();
        }
        getActivity().stopService(new Intent(getActivity(), MusicService.class));
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread = null;
        }
        super.onDestroy();
    }

    /**
     * Worker loop: sends one page index per slide, sleeps for that slide's duration, and reloads
     * products whenever the index wraps past the product count.
     */
    class SignageThread implements Runnable {

        private boolean started;

        public SignageThread() {
            started = false;
        }

        @Override
        public void run() {
            // Starts from the saved index so a restarted thread continues where the last one
            // stopped.
            int i = currentSlideIndex;
            while (!Thread.interrupted()) {

                Message message = Message.obtain();
                message.arg1 = i;
                if (handler != null) {
                    if (message != null) {

                        // The first pass skips the reload because onCreateView already loaded.
                        // Example with 3 products from index 0: 0, 1 and 2 are sent plainly, then
                        // 3 reloads and is sent with arg2 = 1.
                        if (started && (i % productCount == 0)) {
                            updateProductList();
                            checkSlideAvail();
                            message.arg2 = 1;
                        } else {
                            started = true;
                        }
                        handler.sendMessage(message);
                        try {
                            try {
                                // Sleep is in seconds: a video slide waits its first video's
                                // length plus 2, or 0 with no video; any other slide waits its
                                // delay, or 0 with no images. A 30 s video gives 32000 ms.
                                int currentProductIndex = i % productCount;
                                if (productsReIndexed.get(currentProductIndex).getVideoUrl() != null && !productsReIndexed.get(currentProductIndex).getVideoUrl().isEmpty()) {
                                    Log.e("===============", productsReIndexed.get(currentProductIndex).getVideoUrl().get(0).getLength() + "");
                                }

                                double sleepTime = 10;
                                if (productsReIndexed.size() > 0) {
                                    if ("SIGNAGE_VIDEO".equals(productsReIndexed.get(currentProductIndex).getType())) {
                                        sleepTime = !productsReIndexed.get(currentProductIndex).getVideoUrl().isEmpty() ?
                                                (productsReIndexed.get(currentProductIndex).getVideoUrl().get(0).getLength() + 2.0) : 0.0;
                                    } else {
                                        sleepTime = productsReIndexed.get(currentProductIndex).getProductImages().isEmpty() ?
                                                0 : productsReIndexed.get(currentProductIndex).getDelay();
                                    }
                                }

                                Thread.sleep((long) (sleepTime * 1000));
                            } catch (IndexOutOfBoundsException outOfBounds) {
                                Thread.sleep(2000);
                            }
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                }
                // Wraps to 0 after Integer.MAX_VALUE instead of overflowing to a negative index,
                // keeping the modulo non-negative.
                if (i == Integer.MAX_VALUE) {
                    i = -1;
                }
                i++;
            }

            // Read by the next worker thread and by onResume.
            currentSlideIndex = i;
        }
    }

    /**
     * A pager adapter that cycles endlessly through the products.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Private copy filled by setProducts, so in-place changes to productsReIndexed reach pages
         * only on the next setProducts call.
         */
        List<Product> products;
        /**
         * At least 1 so the modulo in getItem is defined for an empty list.
         */
        private int size;
        private FragmentManager mFragmentManager;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Maps the endless position onto a product index; only position 0 is flagged as the
            // first page.
            return ScreenSlidePageFragment.create(position % size, products, position == 0);
        }

        public ScreenSlidePageFragment getFragment(int position) {
            return ScreenSlidePageFragment.create(position % size, products, position == 0);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        /**
         * Copies the given products, then notifies the pager so every page is rebuilt.
         */
        public void setProducts(List<Product> products) {
            if (this.products == null) {
                this.products = new ArrayList<>();
            }
            this.products.clear();
            this.products.addAll(products);
            size = Math.max(1, products.size());
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A count of Integer.MAX_VALUE lets the pager keep moving forward.
            return Integer.MAX_VALUE;
        }
    }


    //animation switching
    public class ViewPagerScroller extends Scroller {
        /**
         * Replaces any requested scroll duration, so every page change takes 1500 ms.
         */
        private int mScrollDuration = 1500;

        public ViewPagerScroller(Context context) {
            super(context);
        }

        public ViewPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {

            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }
    }

    /**
     * Shows or hides the no-slide view; the handler calls these only when the product list turns
     * empty or non-empty.
     */
    public void showAnimation() {
        animationView.setVisibility(View.VISIBLE);
    }

    public void hideAnimation() {
        animationView.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host activity, which onCreateView casts to this type.
     */
    public interface AnimationTogglingInvoker {
        public void showAnimation(int index, String text);

        public void hideAnimation();
    }

    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.0f;
        private static final float MIN_ALPHA = 0.5f;

        /**
         * The translation cancels the pager's own offset, so pages stay in place and cross-fade.
         * Alpha is 1 minus the distance, floored at 0.2, e.g. position 0.5 gives 0.5 and 0.9 gives
         * 0.2; off-screen pages are hidden.
         */
        public void transformPage(View view, float position) {
            view.setTranslationX(view.getWidth() * -position);

            if (position <= -1.0F || position >= 1.0F) {
                view.setAlpha(0.0F);
            } else if (position == 0.0F) {
                view.setAlpha(1.0F);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                view.setAlpha(Math.max(1.0F - Math.abs(position), 0.2F));
            }
        }
    }
}
