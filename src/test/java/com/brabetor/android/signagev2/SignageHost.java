package com.brabetor.android.signagev2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.brabetor.android.signagev2.domain.AppSettings;
import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.ProductImage;
import com.brabetor.android.signagev2.domain.ProductVideo;
import com.brabetor.android.signagev2.domain.Signage;
import com.brabetor.android.signagev2.domain.SignageAudio;
import com.brabetor.android.signagev2.fragments.SliderFragment;
import com.brabetor.android.signagev2.global.Global;
import com.brabetor.android.signagev2.service.MusicService;
import com.orm.SugarContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.function.BooleanSupplier;

import signagestub.SignageServer;

/**
 * What the device gives the app before it starts, done the way a host does it: the signage
 * server stand-in on this machine, the wall clock, an ANDROID_ID, the data directory, Sugar set
 * up as LoginActivity does, and the app's static state fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignageHost {

    protected static final String ANDROID_ID = "a1b2c3d4";
    protected Application app;
    protected SignageServer server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's clock starts in 1970; the schedule windows are read against the real date.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        setStatic(Global.class, "appSettings", null);
        setStatic(Global.class, "syncDetails", null);
        setStatic(SliderFragment.class, "currentSlideIndex", 0);
        // On a device the path the slides read files under is the app's files directory.
        Path files = Paths.get(Environment.getDataDirectory().getPath(), "data", app.getPackageName(), "files");
        Files.createDirectories(files.getParent());
        Files.deleteIfExists(files);
        Files.createSymbolicLink(files, app.getFilesDir().toPath());
        SugarContext.init(app);
        server = new SignageServer(Paths.get(System.getProperty("signage.data"))).start(80, 20002);
    }

    @After
    public void stopHost() {
        server.stop();
        SugarContext.terminate();
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The device as attached: registered with the server under its name, and stored. */
    protected AppSettings attached(String name, boolean approved) throws Exception {
        URL url = new URL("http://admin.signage.example:20002/service/ecom/api/signage/public/connectToDevice");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"name\":\"" + name + "\",\"deviceId\":\"" + ANDROID_ID + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().readAllBytes();
        if (approved) {
            server.approve(name);
        }
        AppSettings settings = Global.getAppSettings();
        settings.setDeviceId(ANDROID_ID);
        settings.setDeviceName(name);
        settings.setApproved(approved);
        settings.save();
        return settings;
    }

    /** The rows of stubs/data/schedule.json: two signages, three products, their media and audios. */
    protected static void assertExampleScheduleStored() {
        assertEquals(2, Signage.count(Signage.class));
        assertEquals(3, Product.count(Product.class));
        assertEquals(2, ProductImage.count(ProductImage.class));
        assertEquals(1, ProductVideo.count(ProductVideo.class));
        assertEquals(2, SignageAudio.count(SignageAudio.class));
    }

    /** The stand-in restarted on the example schedule with one text in it replaced. */
    protected void serveSchedule(String text, String replacement) throws Exception {
        Path served = Paths.get(System.getProperty("signage.data"));
        Path data = Files.createTempDirectory("signage");
        Files.copy(served.resolve("devices.txt"), data.resolve("devices.txt"));
        Files.write(data.resolve("schedule.json"), Files.readString(served.resolve("schedule.json")).replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = new SignageServer(data).start(80, 20002);
    }

    /** The music service, as the host hands it to the slider that binds it. */
    protected MusicService bindableMusic() {
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
        return music;
    }

    /** A product of signage 11 scheduled every day, all day, with its media file in place. */
    protected static Product daily(String name, int serverId, String type, String media) throws Exception {
        Product product = new Product();
        product.setName(name);
        product.setServerId(serverId);
        product.setSignageId(11);
        product.setType(type);
        product.setDelay(1);
        product.setShowTitle(true);
        product.setContent("");
        product.setFrequency("RECCURING");
        product.setFromDate("2020-01-01");
        product.setToDate("2099-12-31");
        product.setStartTime("00:00:00");
        product.setEndTime("23:59:59");
        product.save();
        String folder = type.equals("SIGNAGE_VIDEO") ? "videos/7/" : "images/7/";
        Files.copy(Paths.get(System.getProperty("signage.data"), folder + media),
                Paths.get(RuntimeEnvironment.getApplication().getFilesDir().getPath(), media), StandardCopyOption.REPLACE_EXISTING);
        if (type.equals("SIGNAGE_VIDEO")) {
            ProductVideo video = new ProductVideo();
            video.setServerId(serverId);
            video.setUrl(media);
            video.setLength(1);
            video.save();
        } else {
            ProductImage image = new ProductImage();
            image.setServerId(serverId);
            image.setImgName(media);
            image.save();
        }
        return product;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
