/*
 * Holds process-wide state for the signage app as statics on the Application subclass: fixed
 * server endpoints and a log tag, the selected signage id, a background-sync flag and an in-memory
 * list of interested product server ids. AppSettings and SyncDetails are each kept as a single
 * persisted record, loaded lazily on first access and then cached in a static field. logout resets
 * the device fields on the cached settings record and deletes all stored products, images, videos
 * and audio, so it expects getAppSettings to have run first.
 */
package com.brabetor.android.signagev2.global;

import android.app.Application;

import com.brabetor.android.signagev2.domain.AppSettings;
import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.ProductImage;
import com.brabetor.android.signagev2.domain.ProductVideo;
import com.brabetor.android.signagev2.domain.SignageAudio;
import com.brabetor.android.signagev2.domain.SyncDetails;

import java.util.ArrayList;
import java.util.List;

public class Global extends Application {

    public static final String SIGNAGE_ECOM_URL = "http://admin.signage-vendor.example:20002/service/ecom/api/signage/";
    public static final String SIGNAGE_LOG_URL = SIGNAGE_ECOM_URL + "public/log";
    public static final String URL_AUTH_ACCESS_TOKEN = "http://admin.signage-vendor.example/service/oauth/check_token?token=YOUR_ACCESS_TOKEN";
    public static final String URL_AUTH_TOKEN = "http://admin.signage-vendor.example/service/getToken";
    public static final String URL_AUTH_REFRESH = "http://admin.signage-vendor.example/service/getTokenByRefreshToken";
    public static final String URL_COMM_EMAIL = "http://admin.signage-vendor.example/service/api-1/communication/products";
    public static final String URL_CUSTOMER = "http://admin.signage-vendor.example/service/signageUser";
    public static final String TOKEN_VERIFY = "http://admin.signage-vendor.example:8081/auth/oauth/check_token?token=";
    public static final String URL_SERVER = "http://admin.signage-vendor.example/service";
    public static final String URL_IMAGE = "http://admin.signage-vendor.example/images/";
    public static final String URL_VIDEO = "http://admin.signage-vendor.example/videos/";
    public static final String URL_VIDEO_THUMBNAIL = "http://admin.signage-vendor.example/videos/thumbnail/";
    public static final String URL_SIGNAGE = "http://admin.signage-vendor.example/service/api-1/signage";
    public static final String URL_AUDIO = "http://admin.signage-vendor.example/audios/";
    public static final String URL_SCHEDULE = "http://admin.signage-vendor.example/service/api-1/schedule/public/page";
    public static final String IMG_PATH = "/data/com.brabetor.android.signagev2/files/";
    public static final String TAG = "vendor-signage";
    /**
     * Defaults to 0 until set and lives only in memory, so a process restart loses the selection.
     */
    private static int selectedSignageId;
    //interested products
    private static List<Long> mailProductsInterested = new ArrayList<>();

    public static void setSelectedSignageId(int selectedSignageId) {
        Global.selectedSignageId = selectedSignageId;
    }

    public static int getSelectedSignageId() {
        return Global.selectedSignageId;
    }

    static AppSettings appSettings;

    /**
     * Returns the first stored AppSettings row, creating and saving an empty one when none is
     * stored, and caches it so later calls skip the database. Any exception is printed and the
     * cached value is returned as it stands, which is null if the first load failed.
     */
    public static AppSettings getAppSettings() {
        try {
            if (appSettings == null) {


                // A new record is created only when the listing is non-null and empty; reading row
                // 0 again afterwards makes the cached object the stored instance rather than the
                // unsaved copy.
                if (AppSettings.listAll(AppSettings.class) != null && AppSettings.listAll(AppSettings.class).size() <= 0) {
                    appSettings = new AppSettings();
                    appSettings.save();
                }

                appSettings = AppSettings.listAll(AppSettings.class).get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appSettings;
    }

    static SyncDetails syncDetails;

    /**
     * Same lazy single-record pattern as getAppSettings, except that a null listing also leads to
     * a new record being created.
     */
    public static SyncDetails getSyncDetails() {
        try {
            if (syncDetails == null) {


                if (SyncDetails.listAll(SyncDetails.class) == null || SyncDetails.listAll(SyncDetails.class).size() <= 0) {
                    syncDetails = new SyncDetails();
                    syncDetails.save();
                }

                syncDetails = SyncDetails.listAll(SyncDetails.class).get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return syncDetails;
    }

    /**
     * Read and written without synchronization; getSyncInBackground and isSyncInBackground return
     * the same value.
     */
    private static boolean syncInBackground = false;


    public static boolean getSyncInBackground() {
        return syncInBackground;
    }

    public static boolean isSyncInBackground() {
        return syncInBackground;
    }

    public static void setSyncInBackground(boolean syncInBackground) {
        Global.syncInBackground = syncInBackground;
    }

    static List<Integer> mInterestedProductServerId = new ArrayList<>();

    /**
     * Duplicates are kept, since nothing checks whether the id is already in the list.
     */
    public static void addInterestedProducts(int productServerId) {

        mInterestedProductServerId.add(productServerId);
    }

    /**
     * Returns the live list, so changes made by a caller change the shared state.
     */
    public static List<Integer> getInterestedProductServerId() {
        return mInterestedProductServerId;
    }

    /**
     * Swaps in a fresh list instead of clearing, so a list obtained earlier from
     * getInterestedProductServerId keeps its old ids.
     */
    public static void removeAllInterestedProductServerId() {
        mInterestedProductServerId = new ArrayList<>();
    }

    /**
     * Uses the cached appSettings field directly, so getAppSettings must have loaded it before
     * this runs; the device name, id, last sync date and approval are reset and saved before the
     * cached media rows are removed.
     */
    public static void logout() {
        appSettings.setDeviceName(null);
        appSettings.setDeviceId(null);
        appSettings.setLastSyncDate(null);
        appSettings.setApproved(false);
        appSettings.save();

        Product.deleteAll(Product.class);
        ProductImage.deleteAll(ProductImage.class);
        ProductVideo.deleteAll(ProductVideo.class);
        SignageAudio.deleteAll(SignageAudio.class);

    }
}
