/*
 * Runs a background sync that replaces the locally stored signage schedule with the server's copy
 * and downloads its media files into app-private storage. Each start command arms a repeating
 * alarm, refreshes the device id and name from the global settings and, when a network and a
 * device id exist, runs an approval check. When that check passes, the service posts a device log
 * and then pulls the schedule. The pull clears and rebuilds the Signage, Product, ProductImage,
 * SignageAudio and ProductVideo tables in one database transaction while fetching each image,
 * video, thumbnail and audio file. Progress and outcome are reported through one status
 * notification and through local broadcasts, and bound clients get the service instance itself
 * through MyBinder.
 */
package com.brabetor.android.signagev2.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.brabetor.android.signagev2.Helpers.MD5Checksum;
import com.brabetor.android.signagev2.Helpers.Security;
import com.brabetor.android.signagev2.R;
import com.brabetor.android.signagev2.domain.AppSettings;
import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.ProductImage;
import com.brabetor.android.signagev2.domain.ProductVideo;
import com.brabetor.android.signagev2.domain.Signage;
import com.brabetor.android.signagev2.domain.SignageAudio;
import com.brabetor.android.signagev2.domain.SyncDetails;
import com.brabetor.android.signagev2.global.Global;
import com.orm.SugarRecord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends Service {

    /**
     * SERVICE_RESULT broadcasts carry status text under SERVICE_MESSAGE, and SERVICE_ERROR_RESULT
     * broadcasts carry the failed-approval text under SERVICE_ERROR_MESSAGE. All of them go
     * through LocalBroadcastManager, so a receiver must register there to see them.
     */
    public static final String SERVICE_MESSAGE = "com.brabetor.signagev2.message";
    public static final String SERVICE_ERROR_MESSAGE = "com.brabetor.signagev2.errorMessage";
    public static final String SERVICE_ERROR_RESULT = "com.brabetor.signagev2.errorResult";
    public static final String SERVICE_RESULT = "com.brabetor.signagev2.result";

    public static final int GET = 1;
    public static final int POST = 2;
    /**
     * deviceId and name are refreshed on each start command and read later by the background
     * tasks. A start that finds no settings keeps the values from the previous start.
     */
    private String deviceId;
    private String name;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Size of the copy buffer in download; each read moves at most this many bytes into the output
     * file.
     */
    private static final int BUFSIZE = 8096;
    public NotificationManager mNotifyManager;
    public NotificationCompat.Builder mBuilder;
    boolean mAllowRebind;
    int mStartMode;
    /**
     * Local binder; a client in the same process casts it to MyBinder and calls getService to
     * reach this instance directly.
     */
    IBinder mBinder = new MyBinder();
    /**
     * Body of the latest schedule fetch. It is a service field, so it outlives each PullAsyncTask,
     * and it is what the pull's doInBackground returns.
     */
    String response = null;
    /**
     * Every notify and cancel uses this one id, so each update replaces the same status entry
     * instead of adding a new one.
     */
    int id = 1;
    /**
     * Per-instance flag, so a recreated service instance arms the alarm again.
     */
    boolean isScheduled = false;

    public SyncService() {
    }

    @Override
    public void onCreate() {
        // Builds the single notification that the pull task keeps updating. onCreate runs before
        // any onStartCommand, so the builder exists before any task touches it.
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Signage Syncing")
                .setContentText("Download in progress")
                .setSmallIcon(R.mipmap.ic_launcher);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Schedule a repeating sync every 15 minutes, once per service instance
        if (intent != null && !isScheduled) {
            // A sticky restart can deliver a null intent, which leaves nothing to wrap, so
            // scheduling is skipped in that case.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 15);
            // The alarm re-fires this same intent, so each tick returns through onStartCommand and
            // starts another sync. An equal intent with request code 0 resolves to the same
            // PendingIntent, and setRepeating replaces any alarm already set for it.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager service = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            service.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
            isScheduled = true;
        }
        // Without settings, deviceId and name keep their earlier values; if they were never set,
        // checkAccessToken does nothing.
        AppSettings appSettings = Global.getAppSettings();
        if (appSettings != null) {
            this.deviceId = appSettings.getDeviceId();
            this.name = appSettings.getDeviceName();
        }

        checkAccessToken();
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        super.onUnbind(intent);
        // mAllowRebind is never assigned in this class, so this returns false and onRebind is not
        // called for later binds.
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is no longer used and is being destroyed
    }

    /**
     * Gatekeeper for a sync run. It needs only a non-null active network, a looser test than
     * isNetworkAvailable, plus a non-empty device id; otherwise no broadcast or request happens.
     */
    private void checkAccessToken() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;
        if (isConnected && !TextUtils.isEmpty(deviceId)) {

            sendResultMessage("Syncing...");
            new CheckAccessToken().execute();
        }
    }

    public void startSynching() {
    }

    public class SignageLog extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {
            Map<String, Object> log = new HashMap<>();
            try {
                // If the package lookup fails, the details entry is left out and the log is still
                // sent.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int version = pInfo.versionCode;
                String versionName = pInfo.versionName;
                String details = "Version : " + versionName + ", Version code : " + version
                        + ",  ManuFacturer :" + Build.MANUFACTURER + ", Board : " + Build.BOARD + ", Display : " + Build.DISPLAY;
                log.put("details", details);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            try {
                // A null SyncDetails makes getUser throw below; the catch swallows it and nothing
                // is posted.
                SyncDetails syncDetails = Global.getSyncDetails();

                // The log identifies the device by the platform's secure id, not by the deviceId
                // field used by the other requests.
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                log.put("deviceId", androidId);
                log.put("deviceName", name);
                String activity = "SYNC";
                // The caller may name the activity as the first argument; CheckAccessToken passes
                // none, so those runs log "SYNC".
                if (strings.length > 0) {
                    activity = strings[0];
                }
                log.put("activity", activity);
                log.put("user", syncDetails.getUser());
                JSONObject jsonObject = new JSONObject(log);

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("http://admin.signage.example:20002/service/ecom/api/signage/public/log");
                httpPost.setHeader("Accept", "application/json");
                StringEntity input = new StringEntity(jsonObject.toString(), "UTF8");
                input.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setEntity(input);
                HttpResponse response = httpClient.execute(httpPost);
                System.out.println("Response: " + response.getStatusLine());

                Log.i("LOG : ", response.getStatusLine().toString());
                // The status line is only logged; any failure, from JSON building to the POST
                // itself, ends in the catch without retry.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * With a null message the broadcast still fires, just without the SERVICE_MESSAGE extra.
     */
    private void sendResultMessage(String message) {
        Intent localIntent = new Intent(SERVICE_RESULT);
        if (message != null) {
            localIntent.putExtra(SERVICE_MESSAGE, message);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The error broadcast is dropped when no network is connected, so an offline failure of the
     * approval check stays silent.
     */
    private void sendInvalidTokenErrorMessage(String message) {
        boolean isNetworkAvailable = isNetworkAvailable();
        if (isNetworkAvailable) {
            Intent localIntent = new Intent(SERVICE_ERROR_RESULT);
            if (message != null) {
                localIntent.putExtra(SERVICE_ERROR_MESSAGE, message);
            }

            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Requires an active network that reports itself connected, stricter than the null-only test
     * in checkAccessToken.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Downloads the schedule and media on a worker thread while reporting progress on the UI
     * thread; onPostExecute treats a null result as failure.
     */
    private class PullAsyncTask extends AsyncTask<String, Integer, String> {
        /**
         * Last value passed to publishProgress, saved as the product count when the pull succeeds.
         */
        int count = 0;
        ProgressDialog progress;
        /**
         * Program id of the signage being processed; every media download URL is built from it.
         */
        Long progId;

        @Override
        protected void onPreExecute() {
            // An indeterminate bar shows until the first file is reported.
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());
            sendResultMessage("Started downloading...");

            SyncDetails syncDetails = Global.getSyncDetails();
            if (syncDetails != null) {
                // The flag stays true if the pull fails, because onPostExecute resets it only on
                // success.
                syncDetails.setDeletedUnusedFiles(true);
                syncDetails.save();
            }
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            count = progress[0];
            // Update the notification with the number of downloaded files
            mBuilder.setContentText("Downloaded "+progress[0] + " file" + (progress[0] > 1 ? "s" : ""));
            // The notification is cancelled and re-posted with the same id, so each progress step
            // replaces the previous entry.
            mNotifyManager.cancel(id);
            mNotifyManager.notify(id, mBuilder.build());
            sendResultMessage("Downloaded "+progress[0] + " file" + (progress[0] > 1 ? "s" : ""));
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {

            SyncDetails syncDetails = Global.getSyncDetails();
            // Sync details are recorded only on success; a failed run leaves the previous date and
            // count in place.
            if (syncDetails != null && result != null) {
                syncDetails.setDate(new Date());
                syncDetails.setProductCount(count);
                syncDetails.setDeletedUnusedFiles(false);
                syncDetails.save();
            }
            mBuilder.setProgress(100, 100, false);
            String status = result != null ? "Completed" : "Failed";
            sendResultMessage(status);
            mBuilder.setContentText(status);
            mNotifyManager.cancel(id);
            mNotifyManager.notify(id, mBuilder.build());
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            // With no network, nothing is fetched and the shared response field is returned as it
            // stands: null if no earlier pull set it, otherwise the earlier body, which then
            // counts as success.
            if (isNetworkAvailable()) {
                boolean inTransaction = false;
                // The name is URL-encoded but deviceId is inserted as it stands.
                String url = String.format("%s?deviceId=%s&name=%s", "http://admin.signage.example/service/api-1/schedule/public/page", deviceId, Uri.encode(name));
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    HttpResponse responseGet = Security.getHttpResponse(client, get, null);
                    HttpEntity resEntityGet = responseGet.getEntity();
                    response = EntityUtils.toString(resEntityGet);

                    JSONObject jObj = new JSONObject(response);
                    // A missing "success" or "content" key throws before BEGIN, so the stored
                    // schedule is left untouched and no rollback is needed.
                    JSONObject data = jObj.getJSONObject("success");
                    JSONArray prods = data.getJSONArray("content");

                    // The old rows come back if the new schedule can't be stored whole.
                    SugarRecord.executeQuery("BEGIN");
                    // The flag makes the catch roll back only when BEGIN has run. Files already
                    // written to storage are not undone by a rollback.
                    inTransaction = true;
                    Signage.deleteAll(Signage.class);
                    Product.deleteAll(Product.class);
                    ProductImage.deleteAll(ProductImage.class);
                    SignageAudio.deleteAll(SignageAudio.class);
                    ProductVideo.deleteAll(ProductVideo.class);
                    // Numbering starts at 1 and is posted before incrementing, so the first file
                    // reports 1. For example, two images then one downloaded audio publish 1, 2,
                    // 3, and count ends at 3.
                    int noOfFiles = 1;

                    for (int i = 0; i < prods.length(); i++) {
                        Log.e("signage-sync", prods.getString(i));
                        JSONObject topObject = prods.getJSONObject(i);
                        JSONArray signages = topObject.getJSONArray("signageList");

                        for (int j = 0; j < signages.length(); j++) {

                            JSONObject signageObject = signages.getJSONObject(j);
                            // The same "program" value is read twice: as a long for URLs and as an
                            // int for the stored Signage.
                            progId = signageObject.getLong("program");

                            // Inside this loop, name is the signage name and hides the device-name
                            // field.
                            String name = signageObject.getString("name");
                            int delay = signageObject.getInt("delay");
                            int programId = signageObject.getInt("program");
                            int serverId = signageObject.getInt("id");
                            // showTitle defaults to true when the key is absent; it is copied onto
                            // each product of this signage.
                            boolean showTitle = signageObject.optBoolean("showTitle", true);

                            JSONArray items = signageObject.getJSONArray("items");

                            JSONArray audioUrls = signageObject.getJSONArray("audioUrl");

                            Signage signage = new Signage();
                            signage.setName(name);
                            signage.setDelay(delay);
                            signage.setProgramId(programId);
                            signage.setServerId(serverId);
                            // The count is the number of items, including items whose object type
                            // is not "product", which are never stored.
                            signage.setCount(items.length());
                            signage.save();

                            // A Product is built for each item from the schedule-level timing
                            // fields, but it is saved only when the item's object type is
                            // "product".
                            for (int k = 0; k < items.length(); k++) {
                                Product product = new Product();
                                product.setDelay(signageObject.getInt("delay"));
                                product.setFrequency(topObject.getString("frequency"));
                                product.setFromDate(topObject.getString("fromDate"));
                                product.setToDate(topObject.getString("toDate"));
                                product.setStartTime(topObject.getString("startTime"));
                                product.setEndTime(topObject.getString("endTime"));
                                product.setReccuringType(topObject.getString("reccuringType"));
                                product.setDate(topObject.getString("date"));
                                // The key is read exactly as spelled; if it is absent, stretching
                                // is off.
                                product.setStretch(topObject.optBoolean("iseStretch", false));

                                JSONObject itemObj = items.getJSONObject(k);
                                String objType = itemObj.getString("object");
                                if (objType.equals("product")) {
                                    JSONObject prodVal = itemObj.getJSONObject("product");

                                    product.setName(prodVal.getString("name"));
                                    product.setContent(prodVal.getString("content"));
                                    product.setDescription(prodVal.getString("description"));
                                    product.setUnitPrice(prodVal.getString("unitPrice"));
                                    // Without a version, the product keeps its default version
                                    // value.
                                    if (!prodVal.isNull("version"))
                                        product.setVersion(prodVal.getInt("version"));
                                    product.setType(prodVal.getString("type"));
                                    // Products link to their signage by the server id, not by the
                                    // local row id.
                                    product.setSignageId(signage.getServerId());
                                    product.setShowTitle(showTitle);
                                    int productId = prodVal.getInt("id");
                                    product.setServerId(productId);
                                    // Any type other than SIGNAGE_IMAGE or SIGNAGE_VIDEO is stored
                                    // with no media rows.
                                    if (product.getType().equals("SIGNAGE_IMAGE")) {
                                        JSONArray images = prodVal.getJSONArray("imageUrl");
                                        JSONArray imagesDetail = prodVal.optJSONArray("images");
                                        if (images.length() > 0) {
                                            product.setDelay(signage.getDelay());
                                            for (int imgIdx = 0; imgIdx < images.length(); imgIdx++) {
                                                ProductImage image = new ProductImage();
                                                String imageName = images.getString(imgIdx);
                                                image.setImgName(imageName);
                                                image.setServerId(productId);

                                                String checksum = null;

                                                if (imagesDetail != null && imagesDetail.length() >= imgIdx - 1) {
                                                    JSONObject imageDetail = imagesDetail.optJSONObject(imgIdx);
                                                    if (imageDetail != null) {
                                                        // When no detail object exists, checksum stays null
                                                        // and download falls back to its size test.
                                                        checksum = imageDetail.optString("checksum");
                                                    }
                                                }

                                                // The progress number advances whether or not the
                                                // download succeeded, but only a downloaded image
                                                // gets a row.
                                                boolean downloaded = download("http://admin.signage.example/images/" + progId + "/" + imageName, imageName, FileType.IMAGE, checksum);
                                                publishProgress(noOfFiles++);
                                                if (downloaded) {
                                                    image.save();
                                                }
                                            }
                                        }
                                    } else if (product.getType().equals("SIGNAGE_VIDEO")) {
                                        JSONArray videoArray = prodVal.getJSONArray("videoUrl");
                                        if (videoArray.length() > 0) {
                                            JSONObject videoObj = videoArray.getJSONObject(0);
                                            // The delay is the video length truncated to whole
                                            // units; for example, 12.7 becomes 12.
                                            product.setDelay((int) videoObj.getDouble("length"));
                                            ProductVideo video = new ProductVideo();
                                            video.setLength(videoObj.getDouble("length"));
                                            video.setServerId(productId);
                                            video.setSize(videoObj.getDouble("size"));
                                            String videoUrl = videoObj.getString("url");
                                            String thumbnail = videoObj.getString("thumbnail");
                                            video.setUrl(videoUrl);
                                            video.setThumbnail(thumbnail);
                                            if (download("http://admin.signage.example/videos/" + progId + "/" + videoUrl, videoUrl, FileType.VIDEO, null)) {
                                                video.save();
                                            }
                                            // The video and its thumbnail each take one progress
                                            // step; the thumbnail step only counts when a
                                            // thumbnail name is present, and its download result
                                            // is not checked.
                                            publishProgress(noOfFiles++);
                                            if (thumbnail != null && thumbnail.length() > 0) {
                                                download("http://admin.signage.example/videos/thumbnail/" + progId + "/" + thumbnail, thumbnail, FileType.IMAGE, null);
                                                publishProgress(noOfFiles++);
                                            }
                                        }
                                    }
                                    product.save();
                                }
                            }
                            // Unlike images and videos, an audio file advances the progress number
                            // and gets a row only when its download succeeds.
                            for (int audioIdx = 0; audioIdx < audioUrls.length(); audioIdx++) {

                                SignageAudio sAudio = new SignageAudio();
                                sAudio.setServerId(signageObject.getInt("id"));
                                sAudio.setAudioName(audioUrls.get(audioIdx).toString());

                                if (download("http://admin.signage.example/audios/" + progId + "/" + audioUrls.get(audioIdx).toString(),
                                        audioUrls.get(audioIdx).toString(), FileType.AUDIO, null)) {
                                    publishProgress(noOfFiles);
                                    sAudio.save();
                                    noOfFiles++;
                                }
                            }
                        }
                    }
                    // Commit happens only after every signage, product and media row is saved; any
                    // JSON or download-path exception before this line reaches the rollback.
                    SugarRecord.executeQuery("COMMIT");
                    Log.d("signage-sync", response);
                } catch (Exception e) {
                    Log.e("ERROR", String.valueOf(e.getLocalizedMessage()));
                    if (inTransaction) {
                        SugarRecord.executeQuery("ROLLBACK");
                    }
                    // A null result makes onPostExecute report "Failed" and skip updating the sync
                    // details.
                    return null;
                }

            }
            return response;
        }

        /**
         * Returns true when the named file in app-private storage can be used: either its MD5
         * matches a given checksum, or, with no checksum, it already exists with at least 100
         * bytes. Otherwise it fetches the URL and overwrites the file.
         */
        private boolean download(String fileUrl, String fileName, FileType fileType, String checksum) {
            String filePath = null;
            File file = null;
            try {
                // Files are kept flat in the app's files directory under the server-given name, so
                // two items with the same name share one file.
                file = getApplicationContext().getFileStreamPath(fileName);
                filePath = file.getPath();
                String fileMD5 = null;
                // With a non-empty checksum, a file whose MD5 matches is reused without a network
                // request. A mismatch or a missing file falls through to the download.
                if (checksum != null && file.exists() && !checksum.equals("")) {
                    fileMD5 = MD5Checksum.fileToMD5(filePath);
                    if (fileMD5.equals(checksum)) {
                        return true;
                    }
                }
                // File already exists in storage and is not too small
                if (checksum == null || checksum.equals("") || checksum.equals(fileMD5)) {
                    if (file != null && file.exists()) {
                        if (file.length() >= 100L) {
                            return true;
                        }
                    }
                }

                byte[] buffer = new byte[BUFSIZE];
                // Every whitespace character becomes %20; for example, "my clip.mp4" becomes
                // "my%20clip.mp4". Other special characters are left as they are.
                fileUrl = fileUrl.replaceAll("\\s", "%20");
                URL url = new URL(fileUrl);
                URLConnection connection = url.openConnection();

                // try-with-resources closes the input, buffered and output streams even when a
                // read or write throws.
                try (InputStream is = connection.getInputStream();
                     BufferedInputStream bis = new BufferedInputStream(is);
                     FileOutputStream fos = getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    int availableBytes;
                    while ((availableBytes = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, availableBytes);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("signage-sync", "================== file not saved" + e.getMessage());
                // A partly written file is removed so a later run does not reuse it.
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
            if (checksum != null && !checksum.equals("")) {
                if (MD5Checksum.fileToMD5(filePath).equals(checksum)) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    enum FileType {
        IMAGE, AUDIO, VIDEO;
    }

    /**
     * Checks whether the server approves this device and, on the UI thread, either reports the
     * failure or starts the log and pull tasks.
     */
    private class CheckAccessToken extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (!aBoolean) {
                sendInvalidTokenErrorMessage("Invalid");
            } else {
                // With the default serial executor, the log post finishes before the pull begins.
                new SignageLog().execute();
                new PullAsyncTask().execute();
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                // Unlike the pull URL, both deviceId and the encoded name go into the path.
                String url = String.format("%spublic/checkIsApproved/%s/%s", "http://admin.signage.example:20002/service/ecom/api/signage/", deviceId, Uri.encode(name));
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse responseGet = Security.getHttpResponse(client, get, null);
                int responseCode = responseGet.getStatusLine().getStatusCode();
                // Only status 400 marks the device as not approved. Any other status passes, while
                // an exception such as a network failure fails the check.
                if (responseCode == 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                Log.e("ERROR", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
        }
    }

    /**
     * Works only for clients in the same process, because getService hands back the object itself.
     */
    public class MyBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }
}
