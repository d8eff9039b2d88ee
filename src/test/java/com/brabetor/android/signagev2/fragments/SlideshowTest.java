/*
 * Saves products straight into the local store with the host's daily helper, starts MainActivity
 * and watches its slider. It checks the pages the ViewPager turns to by itself and what each
 * shows, and how long a page stays. It reads which products were picked from SliderFragment's
 * static productsReIndexed list, by reflection. It also checks the no-data animation and the
 * removal of files that no record names. Page changes are asynchronous, so they are awaited.
 */
package com.brabetor.android.signagev2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabetor.android.signagev2.MainActivity;
import com.brabetor.android.signagev2.R;
import com.brabetor.android.signagev2.SignageHost;
import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.SignageAudio;
import com.brabetor.android.signagev2.global.Global;
import com.brabetor.android.signagev2.service.SyncService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The slider plays the stored products that are inside their schedule window. */
public class SlideshowTest extends SignageHost {

    /**
     * ISO dates (yyyy-MM-dd), fixed once when the class loads.
     */
    static final String TODAY = LocalDate.now().toString();
    static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

    /**
     * Stays null until a test builds the activity, so the cleanup skips tests that failed before
     * that point.
     */
    private ActivityController<MainActivity> main;

    @After
    public void closeSlides() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * The adapter hands back the fragment it already holds for the current position, so this is
     * the page on screen, not a new one.
     */
    private View page(ViewPager pager) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /**
     * Fields that a slide hides are checked by alpha 0, not by visibility.
     */
    private static float alpha(View page, int id) {
        return page.findViewById(id).getAlpha();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheScheduledSlidesEachForItsDelay() throws Exception {
        // Past is ONETIME for yesterday and never plays. So the pages run Coffee 0, Promo 1, Sale
        // 2, Coffee 3, Promo 4, Sale 5; had Past played, page 3 would be Past.
        Product coffee = daily("Coffee", 101, "SIGNAGE_IMAGE", "coffee.png");
        coffee.setContent("<b>Fresh coffee</b> all day");
        coffee.setUnitPrice("12");
        coffee.save();
        Product promo = daily("Promo", 102, "SIGNAGE_VIDEO", "promo.mp4");
        promo.setUnitPrice("0");
        // A null text and a price of "0" both leave the video's content and price hidden.
        promo.setContent(null);
        promo.save();
        Product sale = daily("Sale", 201, "SIGNAGE_IMAGE", "coffee.png");
        sale.setContent("<i>Half price</i>");
        sale.setUnitPrice("25.50");
        // With the title off, the checks below find the price and content hidden as well.
        sale.setShowTitle(false);
        sale.save();
        Product past = daily("Past", 301, "SIGNAGE_IMAGE", "coffee.png");
        past.setFrequency("ONETIME");
        past.setDate(YESTERDAY);
        past.save();
        bindableMusic();

        main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = main.get().findViewById(R.id.pager);
        await(() -> pager.getCurrentItem() == 1);
        View video = page(pager);
        assertNotNull(video.findViewById(R.id.videoProduct));
        assertEquals(0f, alpha(video, R.id.textProductContent), 0f);
        assertEquals(0f, alpha(video, R.id.textProductPrice), 0f);

        await(() -> pager.getCurrentItem() == 2);
        View untitled = page(pager);
        assertEquals(0f, alpha(untitled, android.R.id.text1), 0f);
        assertEquals(0f, alpha(untitled, R.id.textProductContent), 0f);
        assertEquals(0f, alpha(untitled, R.id.textProductPrice), 0f);

        await(() -> pager.getCurrentItem() == 3);
        View coffeeAgain = page(pager);
        assertEquals("Coffee", text(coffeeAgain, android.R.id.text1));
        // The HTML is shown as plain text without its tags, and the price gets the " AED" suffix.
        assertEquals("Fresh coffee all day", text(coffeeAgain, R.id.textProductContent));
        assertEquals("12 AED", text(coffeeAgain, R.id.textProductPrice));
        assertEquals(1f, alpha(coffeeAgain, R.id.textProductPrice), 0f);
        assertNotNull(((ImageView) coffeeAgain.findViewById(R.id.imgProductImg)).getDrawable());

        // Timed on the second round, once the pages are warm: a video stays its length (1 s) + 2 s,
        // an image its delay (1 s).
        await(() -> pager.getCurrentItem() == 4);
        long since = System.nanoTime();
        await(() -> pager.getCurrentItem() == 5);
        // Page 4 is Promo, the video, and page 5 is Sale, an image. The nanoTime differences are
        // divided down to milliseconds.
        long videoShown = (System.nanoTime() - since) / 1_000_000;
        since = System.nanoTime();
        await(() -> pager.getCurrentItem() == 6);
        long imageShown = (System.nanoTime() - since) / 1_000_000;
        // The ranges leave room for scheduling delays around the expected 3000 ms and 1000 ms.
        assertTrue("video shown " + videoShown + " ms", videoShown >= 2500 && videoShown < 4500);
        assertTrue("image shown " + imageShown + " ms", imageShown >= 600 && imageShown < 2500);
    }

    @Test
    public void onlyProductsInsideTheirScheduleWindowPlay() throws Exception {
        LocalTime now = LocalTime.now();
        // Picks a window certain not to hold the current time: 13:00-14:00 before noon,
        // 01:00-02:00 from noon on. At 15:20, for example, the product gets 01:00-02:00.
        String[] elsewhen = now.getHour() < 12 ? new String[] {"13:00:00", "14:00:00"} : new String[] {"01:00:00", "02:00:00"};
        daily("every day", 1, "SIGNAGE_IMAGE", "coffee.png");
        Product otherHours = daily("other hours", 2, "SIGNAGE_IMAGE", "coffee.png");
        otherHours.setStartTime(elsewhen[0]);
        otherHours.setEndTime(elsewhen[1]);
        otherHours.save();
        Product ended = daily("ended", 3, "SIGNAGE_IMAGE", "coffee.png");
        ended.setToDate(YESTERDAY);
        ended.save();
        Product notYet = daily("not yet", 4, "SIGNAGE_IMAGE", "coffee.png");
        notYet.setFromDate(LocalDate.now().plusDays(1).toString());
        notYet.save();
        for (String[] once : new String[][] {{"today", TODAY}, {"yesterday", YESTERDAY}}) {
            Product product = daily("once " + once[0], 5, "SIGNAGE_IMAGE", "coffee.png");
            product.setFrequency("ONETIME");
            product.setDate(once[1]);
            product.save();
        }
        bindableMusic();

        main = Robolectric.buildActivity(MainActivity.class).setup();

        // The list is static, hence get(null).
        Field playing = SliderFragment.class.getDeclaredField("productsReIndexed");
        playing.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (Product product : (List<Product>) playing.get(null)) {
            names.add(product.getName());
        }
        // Of the six products, only these two fall inside their windows. The others are outside
        // their hours, ended yesterday, start tomorrow, or ran once yesterday.
        assertEquals(Arrays.asList("every day", "once today"), names);
    }

    @Test
    public void theNoDataAnimationShowsOnceTheLastProductLeavesItsWindow() throws Exception {
        Product coffee = daily("Coffee", 101, "SIGNAGE_IMAGE", "coffee.png");
        bindableMusic();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View animation = main.get().findViewById(R.id.anim);

        // The change comes after the slides have started, and the slider picks it up with no new
        // activity.
        coffee.setToDate(YESTERDAY);
        coffee.save();

        await(() -> animation.getVisibility() == View.VISIBLE);
    }

    @Test
    public void noProductShowsTheNoDataAnimationAndSyncMessagesTheLoadingOneWithTheirText() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        Field animationType = MainActivity.class.getDeclaredField("animationType");
        animationType.setAccessible(true);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

        // Stands in for the sync service's progress broadcast; no sync actually runs.
        broadcasts.sendBroadcast(new Intent(SyncService.SERVICE_RESULT).putExtra(SyncService.SERVICE_MESSAGE, "Downloaded 2 files"));
        await(() -> "Downloaded 2 files".equals(((TextView) activity.findViewById(R.id.message)).getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anim).getVisibility());
        // The animation type is 2 while the text shows, and 1 once "Completed" arrives and the
        // text is cleared.
        assertEquals(2, animationType.get(activity));

        broadcasts.sendBroadcast(new Intent(SyncService.SERVICE_RESULT).putExtra(SyncService.SERVICE_MESSAGE, "Completed"));
        await(() -> Integer.valueOf(1).equals(animationTypeOf(activity, animationType)));
        assertEquals("", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anim).getVisibility());
        // The image for the new type is set later, so its drawable is awaited too.
        await(() -> ((ImageView) activity.findViewById(R.id.anim)).getDrawable() != null);
    }

    /**
     * Lets a field read sit inside an await condition by turning the checked
     * IllegalAccessException into an AssertionError that fails the test.
     */
    private static Object animationTypeOf(MainActivity activity, Field animationType) {
        try {
            return animationType.get(activity);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void filesNoRecordNamesAreDeletedOnceAfterEachSync() throws Exception {
        daily("Coffee", 101, "SIGNAGE_IMAGE", "coffee.png");
        SignageAudio audio = new SignageAudio();
        audio.setServerId(11);
        audio.setAudioName("calm.wav");
        audio.save();
        Files.write(app.getFileStreamPath("calm.wav").toPath(), new byte[10]);
        // old.png has no record naming it and calm.wav has one, so only old.png is removed when
        // the activity starts.
        Files.write(app.getFileStreamPath("old.png").toPath(), new byte[10]);
        bindableMusic();

        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(new HashSet<>(Arrays.asList("coffee.png", "calm.wav")), new HashSet<>(Arrays.asList(app.getFilesDir().list())));
        // Records that the clean-up ran; as the later check shows, a start with this set deletes
        // nothing.
        assertTrue(Global.getSyncDetails().getDeletedUnusedFiles());
        main.pause().stop().destroy();

        // Until the next sync ends, nothing more is deleted.
        Files.write(app.getFileStreamPath("new.png").toPath(), new byte[10]);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(app.getFileStreamPath("new.png").exists());
    }
}
