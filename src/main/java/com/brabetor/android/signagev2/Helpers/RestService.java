/*
 * Fetches a published signage schedule from a content server, replaces the locally stored signage,
 * product, image, audio and video rows with it, and downloads the referenced media into
 * app-private storage; it also renews an access token. Calling getSignages runs PullAsyncTask.
 * That task may show a progress dialog, checks connectivity, then fetches JSON with a bearer
 * header. Inside one SQL transaction it walks schedules, then signages, then audio and items,
 * saving rows and downloading files, and finally commits or rolls back. Afterwards it closes the
 * dialog and opens LoginActivity. The activity field supplies the context for the network check,
 * the dialog and every file path, and the static response field holds the last body read.
 */
package com.brabetor.android.signagev2.Helpers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brabetor.android.signagev2.LoginActivity;
import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.ProductImage;
import com.brabetor.android.signagev2.domain.ProductVideo;
import com.brabetor.android.signagev2.domain.Signage;
import com.brabetor.android.signagev2.domain.SignageAudio;
import com.brabetor.android.signagev2.global.Global;
import com.orm.SugarRecord;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestService {

    /**
     * Static, so it is shared by every instance. doInBackground returns it, so when the device is
     * offline or the fetch fails before assignment, the result is whatever an earlier run stored,
     * or null.
     */
    static String response = null;
    public NotificationManager mNotifyManager;
    public NotificationCompat.Builder mBuilder;
    public final static int GET = 1;
    public final static int POST = 2;
    int id=1;

    /**
     * The pull task needs this: the network check and every download reach services and files
     * through it. onPreExecute and onPostExecute skip their UI work when it is null.
     */
    Activity activity;

    /**
     * Leaves activity null; renewToken does not read activity, so this form suffices for token
     * renewal.
     */
    public RestService() {
    }

    public RestService(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the task on AsyncTask's default executor and returns at once; all results arrive
     * through onPostExecute.
     */
    @Deprecated
    public void getSignages() {
        new PullAsyncTask().execute();
    }


    /**
     * Posts the stored device name as the refreshToken form field. The listener gets onFailure for
     * a library failure, an error field or unparsable JSON. A success callback whose status is not
     * 200 reaches neither listener method.
     */
    public void renewToken(final AfterRenewTokenListener afterRenewTokenListener) {
        RequestParams params = new RequestParams();
        params.put("refreshToken", Global.getAppSettings().getDeviceName());
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("http://admin.signage-cms.example/service/getTokenByRefreshToken", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int responseCode, Header[] headers, byte[] responseData) {
                if (responseCode == 200) {
                    try {
                        JSONObject app = new JSONObject(new String(responseData));
                        // optString yields an empty string for a missing key, so a body with no
                        // error field counts as success; a body with a non-empty error goes to
                        // onFailure.
                        if (app.optString("error").equals("")) {
                            // Runs before onSuccess, so the new settings are already saved when
                            // the listener is told.
                            Security.saveAppSettings(app);
                            afterRenewTokenListener.onSuccess();

                        } else {
                            afterRenewTokenListener.onFailure();
                        }


                    } catch (JSONException e) {
                        ExceptionLogger.logException(e);
                        afterRenewTokenListener.onFailure();
                    }
                }
            }

            // The library calls this on transport errors and non-success statuses; the listener is
            // told regardless of the cause.
            @Override
            public void onFailure(int responseCode, Header[] headers, byte[] responseData, Throwable throwable) {
                afterRenewTokenListener.onFailure();
            }
        });
    }

    /**
     * Callback for renewToken; both methods run on whatever thread the async client uses for its
     * handler callbacks.
     */
    public interface AfterRenewTokenListener {
     void onSuccess();
        void onFailure();
    }


    /**
     * Ignores its String parameters and returns the body last read into the static response field.
     */
    private class PullAsyncTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        /**
         * Program of the signage being processed. It builds the folder part of every media URL for
         * that signage's audio, images, videos and thumbnails.
         */
        Long progId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog appears only for foreground syncs with an activity; otherwise progress
            // stays null, which onPostExecute checks.
            if (!Global.isSyncInBackground() && activity != null) {
                progress = new ProgressDialog(activity);
                progress.setTitle("Downloading from Server");
                progress.setMessage("Wait while downloading...");
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {

            // When offline the whole fetch is skipped and no table is touched.
            if (isNetworkAvailable()) { // Check if internet is present or not

                String url = String.format("http://admin.signage-cms.example/service/api-1/schedule/public/page", Integer.valueOf(Global.getAppSettings().getProgramId()));

                // Set only after BEGIN, so the catch issues ROLLBACK only for a started
                // transaction. A failure in the HTTP call or JSON parsing leaves the stored rows
                // as they were.
                boolean inTransaction = false;
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(url);
                    httpGet.setHeader("Authorization", "Bearer " + Global.getAppSettings().getDeviceId());


                    try {
                        HttpResponse httpResponse = Security.getHttpResponse(httpClient, httpGet, activity);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        response = EntityUtils.toString(httpEntity);

                        JSONObject jObject = new JSONObject(response);
                        // Each element is one schedule; a missing content key throws JSONException
                        // before any delete runs.
                        JSONArray jsonArray = jObject.getJSONArray("content");


                        // The old rows come back if the new schedule can't be stored whole.
                        SugarRecord.executeQuery("BEGIN");
                        inTransaction = true;
                        // Every media table is cleared so the new schedule replaces the old one
                        // rather than merging with it. Files already on disk stay, and the
                        // download methods reuse any file whose name exists.
                        Signage.deleteAll(Signage.class);
                        Product.deleteAll(Product.class);
                        ProductImage.deleteAll(ProductImage.class);
                        SignageAudio.deleteAll(SignageAudio.class);

                        ProductVideo.deleteAll(ProductVideo.class);

                        // Nesting: schedule, then its signageList, then each signage's audio names
                        // and items.
                        for (int i = 0; jsonArray.length() > i; i++) {
                            Log.e("acme-signage", jsonArray.getString(i));
                            JSONObject schedule = jsonArray.getJSONObject(i);
                            JSONArray signages = schedule.getJSONArray("signageList");
                            for (int j = 0; signages.length() > j; j++) {
                                JSONObject signageObject = signages.getJSONObject(j);
                                // The same program value is stored as an int on the signage below;
                                // this long copy only forms media paths.
                                progId=signageObject.getLong("program");

                                Signage signage = new Signage();

                                signage.setName(signageObject.getString("name"));
                                signage.setDelay(signageObject.getInt("delay"));
                                signage.setProgramId(signageObject.getInt("program"));
                                signage.setServerId(signageObject.getInt("id"));
                                JSONArray items = signageObject.getJSONArray("items");
                                JSONArray audios = signageObject.getJSONArray("audioUrl");
                                // Counts every item, including items whose object is not product
                                // and so produce no Product row.
                                signage.setCount(items.length());

                                // Saved before its children; audio rows and products refer to it
                                // by server id, not by local row id.
                                signage.save();

                                // Each audio name gives one row and one download. downloadAudio
                                // only logs an IOException, so the row is saved even when the file
                                // failed to arrive.
                                for (int k = 0; audios.length() > k; k++) {
                                    final SignageAudio signageAudio = new SignageAudio();
                                    signageAudio.setServerId(signageObject.getInt("id"));
                                    signageAudio.setAudioName(audios.get(k).toString());
                                    downloadAudio("http://admin.signage-cms.example/audios/"
                                            + progId+"/"+audios.get(k).toString(), audios.get(k).toString());
                                    signageAudio.save();
                                }



                                // A Product is built for each item with the schedule's timing
                                // fields, but only items whose object is product reach save.
                                for (int k = 0; items.length() > k; k++) {
                                    Product product = new Product();
                                    product.setFrequency(schedule.getString("frequency"));
                                    product.setFromDate(schedule.getString("fromDate"));
                                    product.setToDate(schedule.getString("toDate"));
                                    product.setStartTime(schedule.getString("startTime"));
                                    product.setEndTime(schedule.getString("endTime"));
                                    product.setReccuringType(schedule.getString("reccuringType"));
                                    product.setDate(schedule.getString("date"));


                                    JSONObject item = items.getJSONObject(k);
                                    if (item.getString("object").equals("product")) {
                                        JSONObject productObject = item.getJSONObject("product");
                                        // The signage delay is the default; a video product later
                                        // overrides it with the video length.
                                        product.setDelay(signageObject.getInt("delay"));
                                        product.setName(productObject.getString("name"));
                                        product.setContent(productObject.getString("content"));
                                        product.setDescription(productObject.getString("description"));
                                        product.setUnitPrice(productObject.getString("unitPrice"));
                                        // isNull is true for a missing key and for a JSON null, so
                                        // in either case the version keeps its default.
                                        if (!productObject.isNull("version")) {
                                            product.setVersion(productObject.getInt("version"));
                                        }
                                        product.setType(productObject.getString("type"));
                                        product.setSignageId(signage.getServerId());
                                        int productId = productObject.getInt("id");
                                        product.setServerId(productId);

                                        //image
                                        if (product.getType().equals("SIGNAGE_IMAGE")) {

                                            // Each image name becomes a ProductImage row keyed by
                                            // the product's server id and is downloaded under that
                                            // same name as the local file name.
                                            JSONArray images = productObject.getJSONArray("imageUrl");

                                            if (images.length() > 0) {
                                                product.setDelay(signage.getDelay());
                                                for (int z = 0; z < images.length(); z++) {
                                                    ProductImage productImage = new ProductImage();
                                                    String imgName = images.getString(z);
                                                    productImage.setImgName(imgName);
                                                    productImage.setServerId(productId);
                                                    productImage.save();
                                                    downloadImage("http://admin.signage-cms.example/images/"
                                                            + progId+"/"+imgName, imgName);

                                                }
                                            }

                                            //video
                                        } else if (product.getType().equals("SIGNAGE_VIDEO")) {
                                            // Only the first video entry is used. The delay is its
                                            // length cast to int, so a length of 12.8 gives a
                                            // delay of 12.
                                            JSONArray videos = productObject.getJSONArray("videoUrl");
                                            if (videos.length() > 0) {
                                                JSONObject videoObject = videos.getJSONObject(0);
                                                product.setDelay((int) videoObject.getDouble("length"));
                                                ProductVideo productVideo = new ProductVideo();
                                                productVideo.setLength(videoObject.getDouble("length"));
                                                productVideo.setServerId(productId);
                                                productVideo.setSize(videoObject.getDouble("size"));
                                                String videoName = videoObject.getString("url");
                                                String thumbnail=videoObject.getString("thumbnail");
                                                productVideo.setUrl(videoName);
                                                productVideo.setThumbnail(thumbnail);
                                                productVideo.save();

                                                downloadVideo("http://admin.signage-cms.example/videos/"
                                                        + progId + "/" + videoName, videoName);
                                                // The thumbnail goes through downloadImage, so it is
                                                // decoded and stored as PNG like any product image.
                                                if(thumbnail!=null && thumbnail.length()>0){
                                                    downloadImage("http://admin.signage-cms.example/videos/thumbnail/"
                                                         + progId + "/" +  thumbnail, thumbnail);
                                                }
                                            }

                                        }
                                        // Saved after the media branch so that a video's
                                        // length-based delay is what gets stored.
                                        product.save();
                                    }
                                }

                            }
                        }
                        // Reached only when every nested loop has finished. Any JSONException, for
                        // example a signage without delay, jumps to the catch, and the rollback
                        // restores the rows deleted above.
                        SugarRecord.executeQuery("COMMIT");
                        Log.d("acme-signage", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (inTransaction) {
                            SugarRecord.executeQuery("ROLLBACK");
                        }
                    }
                } catch (Exception e) {
                    // Catches failures outside the inner block, such as constructing the client or
                    // request; no transaction has begun by then.
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog exists only when onPreExecute created it, so the null check covers
            // background syncs.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // LoginActivity opens after every run, whether the fetch succeeded, failed or was
            // skipped offline.
            if (activity != null) {

                try {
                    Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    // Rethrows on the main thread with the application context text attached to
                    // the cause.
                    throw new RuntimeException(String.format("Acme-Log: activity.getApplicationContext :%s", activity.getApplicationContext().toString()), ex);
                }
            }
        }

        /**
         * Skips the network when a file with this name already exists in app storage and then
         * returns null; otherwise it returns the decoded bitmap. The image is decoded and
         * re-encoded as PNG at quality 100, so the stored bytes are PNG whatever the source
         * format.
         */
        private Bitmap downloadImage(String URL, String name) {
            Bitmap bitmap = null;
            try {

                File file = activity.getApplicationContext().getFileStreamPath(name);
                if (file == null || !file.exists()) {
                    // Only spaces are encoded; other characters in the name go into the URL
                    // unchanged.
                    URL url = new URL(URL.replace(" ", "%20"));
                    try (InputStream in = url.openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }

                    try { // try to save the image
                        // Reached only when no file exists under this name, so appending writes
                        // into a new file.
                        try (FileOutputStream fos = activity.getApplicationContext().openFileOutput(name, Context.MODE_APPEND)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        }
                        Log.d("acme-signage", "=========================== image saved");

                    } catch (FileNotFoundException e) {
                        Log.e("acme-signage", "================== image not saved");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.e("acme-signage", "================== image not saved");
                        e.printStackTrace();
                        file.delete();
                    }
                }

            } catch (Exception e) {
                // log error
                e.printStackTrace();
                Log.e("acme-signage", "================== image not saved" + e.getMessage());
                // Any other failure, such as a bad URL or a decode problem, deletes whatever sits
                // under the name, so the existence check lets the next sync try again.
                activity.getApplicationContext().getFileStreamPath(name).delete();
            }
            return bitmap;
        }

        /**
         * Downloads only when the name is absent. The whole file is read byte by byte into a
         * buffer that starts at 50 bytes and grows, then is written in one call, so memory use
         * grows with file size.
         */
        private void downloadVideo(String URL, String name) {
            try {
                File file = activity.getApplicationContext().getFileStreamPath(name);
                if (file == null || !file.exists()) {

                    //set the download URL, a url that points to a file on the internet
                    //this is the file to be downloaded

                    URL url = new URL(URL.replaceAll("\\s", "%20"));

                    // Used only for the log line; integer division gives whole seconds, so 2500 ms
                    // logs as 2.
                    long startTime = System.currentTimeMillis();


                    URLConnection ucon = url.openConnection();
                    ByteArrayBuffer baf = new ByteArrayBuffer(50);
                    try (InputStream is = ucon.getInputStream();
                         BufferedInputStream bis = new BufferedInputStream(is)) {
                        int current = 0;
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }
                    }

                    /* Write the downloaded bytes to internal storage. */
                    try (FileOutputStream fos = activity.getApplicationContext().openFileOutput(name, Context.MODE_PRIVATE)) {
                        fos.write(baf.toByteArray());
                    }
                    Log.d("VideoManager", "download ready in"
                            + ((System.currentTimeMillis() - startTime) / 1000)
                            + " sec");
                    Log.d("acme-signage", "================ donaloaded video" + name);

                }

            } catch (IOException e) {
                // Only IOException is caught here, and the caller's saved row stays. A runtime
                // exception propagates to doInBackground and rolls back the whole transaction.
                Log.d("acme-signage", "=============> video name" + name);
                e.printStackTrace();
            }
        }

        /**
         * Same download path as downloadVideo without the timing log; MODE_PRIVATE replaces the
         * file's contents if it was created meanwhile.
         */
        private void downloadAudio(String URL, String name) {
            try {
                File file = activity.getApplicationContext().getFileStreamPath(name);
                if (file == null || !file.exists()) {

                    //set the download URL, a url that points to a file on the internet
                    //this is the file to be downloaded

                    URL url = new URL(URL.replaceAll("\\s", "%20"));

                    URLConnection ucon = url.openConnection();
                    ByteArrayBuffer baf = new ByteArrayBuffer(50);
                    try (InputStream is = ucon.getInputStream();
                         BufferedInputStream bis = new BufferedInputStream(is)) {
                        int current = 0;
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }
                    }

                    /* Write the downloaded bytes to internal storage. */
                    try (FileOutputStream fos = activity.getApplicationContext().openFileOutput(name, Context.MODE_PRIVATE)) {
                        fos.write(baf.toByteArray());
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * True only when an active network exists and reports connected. It reads the system service
     * through activity, so the task needs a non-null activity.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // if network is not available, then report
        return  (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
}
