/*
 * Diagnostics screen that lists stored sync details, the total size of the app's files directory,
 * and which files there are referenced by stored products and audio and which are not. onCreate
 * builds each row as a TextView in code. getUnusedFileLists must run before the two file loops,
 * because it fills usedFiles, unusedFiles and fileSize. deleteUnnecessaryFiles removes the
 * unreferenced files, logout posts a RESET log and relaunches the app's launch activity, and Back
 * reopens MainActivity with the "settings" extra so the sync service is not started again.
 */
package com.brabetor.android.signagev2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.ProductImage;
import com.brabetor.android.signagev2.domain.ProductVideo;
import com.brabetor.android.signagev2.domain.SignageAudio;
import com.brabetor.android.signagev2.domain.SyncDetails;
import com.brabetor.android.signagev2.global.Global;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
    Context context;
    /**
     * Child containers added under the main list; unusedFileList is emptied after deletion.
     */
    private LinearLayout unusedFileList,usedFileList;
    /**
     * Every name referenced by a product image, product video or audio record, filled by
     * getUnusedFileLists.
     */
    private List<String> usedFiles;
    /**
     * Maps each file name to its size in whole kilobytes as text; for example, a 3,500-byte file
     * gives "3" because 3500/1024 is truncated.
     */
    private HashMap<String,String> fileSize;
    /**
     * Names in the files directory that no record references; read by deleteUnnecessaryFiles.
     */
    private List<String> unusedFiles;
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;

        LinearLayout dataList = findViewById(R.id.list);

        SyncDetails details = Global.getSyncDetails();
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Summary rows appear only when SyncDetails exist; the file lists below are always shown.
        if (details != null) {
            addDataToLayout("User : " + details.getUser(), dataList);
            addDataToLayout("Details : " + details.getDetails(), dataList);
            addDataToLayout("Last synced : " + (details.getDate() != null ? details.getDate().toString() : ""), dataList);
            addDataToLayout("Files count : " + details.getProductCount(), dataList);
            addDataToLayout("Unique id : "+androidId, dataList);
            addDataToLayout("Total data size : "+getReadableSize(getSize(getFilesDir())), dataList);
        }

        addDataToLayout("Unused files list :", dataList);
        unusedFileList = new LinearLayout(context);
        unusedFileList.setPadding(10, 2, 10, 5);
        dataList.addView(unusedFileList);
        unusedFileList.setOrientation(LinearLayout.VERTICAL);
        // Has to run before the loops, which read unusedFiles, usedFiles and fileSize.
        getUnusedFileLists();
        for(String file : unusedFiles){
            addDataToLayout(String.format("%s ( %s KB )",file,fileSize.get(file)), unusedFileList);
        }
        addDataToLayout("Used files list :", dataList);
        usedFileList = new LinearLayout(context);
        usedFileList.setPadding(10, 2, 10, 5);
        dataList.addView(usedFileList);
        usedFileList.setOrientation(LinearLayout.VERTICAL);
        for(String file : usedFiles){
            addDataToLayout(String.format("%s ( %s KB )",file,fileSize.get(file)), usedFileList);
        }



    }
    /**
     * Sums bytes recursively: files add their length and subdirectories recurse; when a plain file
     * is passed in, its own length is returned.
     */
    private long getSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    size += file.length();
                }
                else
                    size += getSize(file);
            }
        }
        else {
            size += dir.length();
        }
        return size;
    }
    /**
     * For example, 1,572,864 bytes gives digitGroups 2 (log base 1024 is about 2.06) and 1572864 /
     * 1024² = 1.5, shown as "1.5 MB". Zero or negative input returns "0" with no unit.
     */
    private String getReadableSize(long bytes){
        String hrSize="0";
        if(bytes <= 0){
            return hrSize;
        }
        String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));

        // Comma grouping with at most one decimal digit, so 1.25 prints as "1.2".
        DecimalFormat dec = new DecimalFormat("#,##0.#");
        return dec.format(bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call appends one padded TextView to the given container.
     */
    private void addDataToLayout(String data, LinearLayout dataList) {
        TextView settingsText = new TextView(context);
        settingsText.setPadding(10, 5, 10, 5);
        dataList.addView(settingsText);
        settingsText.setText(data);

    }
    /**
     * Only top-level regular files are listed, and subdirectories are ignored. Every name
     * referenced by a record is removed from the unused list and added to the used list, whether
     * or not the file exists.
     */
    private void getUnusedFileLists() {
        usedFiles = new LinkedList<String>();
        List<String> listUnused = new LinkedList<String>();
        fileSize = new HashMap<String, String>();
        for (final File fileEntry : getFilesDir().listFiles()) {
            if (fileEntry.isFile()) {
                listUnused.add(fileEntry.getName());
                fileSize.put(fileEntry.getName(),String.valueOf(fileEntry.length()/1024));
            }
        }
        List<Product> products = Product.listAll(Product.class);
        for (Product product : products) {
            List<ProductImage> productImages = product.getProductImages();
            for (ProductImage image : productImages) {
                // Names are matched exactly against file names; remove takes out one occurrence,
                // and each directory entry appears only once.
                listUnused.remove(image.getImgName());
                usedFiles.add(image.getImgName());
            }
            List<ProductVideo> videoURLs = product.getVideoUrl();
            for (ProductVideo video : videoURLs) {
                // A video counts as used only when its stored url string equals a local file name.
                listUnused.remove(video.getUrl());
                usedFiles.add(video.getUrl());
            }
        }

        List<SignageAudio> signageAudios = SignageAudio.listAll(SignageAudio.class);
        for (SignageAudio audio : signageAudios) {
            listUnused.remove(audio.getAudioName());
            usedFiles.add(audio.getAudioName());
        }

        unusedFiles = listUnused;
    }

    public void logout(View v){
        // The RESET event is posted in the background before Global.logout runs; the task reads
        // SyncDetails when it executes.
        new SignageLog().execute("RESET");
        Global.logout();
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        // The launch intent restarts the app at its entry activity, which decides again whether to
        // show the login form.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mStartActivity);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Opens MainActivity with settings=true so it skips starting SyncService, and finishes
        // this screen.
        Intent intent =new Intent(SettingsActivity.this,MainActivity.class);
        intent.putExtra("settings",true);
        startActivity(intent);
        finish();
    }

    public void deleteUnnecessaryFiles(View view){
        for(String fileName : unusedFiles){
            // getFileStreamPath resolves the name inside the same files directory that
            // getUnusedFileLists listed; the result of delete is not checked.
            File file = getFileStreamPath(fileName);

            file.delete();
        }

        // Only the on-screen rows are cleared; unusedFiles keeps the names, so pressing again
        // targets the same paths.
        unusedFileList.removeAllViews();
        Toast.makeText(context,"Deleted unused files", Toast.LENGTH_LONG).show();

    }

    /**
     * Builds the same JSON log POST as LoginActivity's task, but deviceName carries the ANDROID_ID
     * and the activity defaults to APPROVED; it returns null.
     */
    public class SignageLog extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... logMessages) {

            Map<String, Object> params = new HashMap<>();
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                params.put("details", "Version : " +
                        pInfo.versionName + ", Version code : " +
                        pInfo.versionCode + ",  ManuFacturer :" + android.os.Build.MANUFACTURER + ", Board : " + android.os.Build.BOARD + ", Display : " + android.os.Build.DISPLAY);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            try {
                Log.i("ManuFacturer :", android.os.Build.MANUFACTURER);
                Log.i("Board : ", android.os.Build.BOARD);
                Log.i("Display : ", android.os.Build.DISPLAY);
                SyncDetails syncDetails = Global.getSyncDetails();
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                params.put("deviceId", androidId);
                params.put("deviceName", androidId);
                params.put("activity", logMessages.length > 0 ? logMessages[0] : "APPROVED");
                params.put("user", syncDetails.getUser());
                JSONObject json = new JSONObject(params);
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost("http://admin.vendor.example:20002/service/ecom/api/signage/public/log");
                httpPost.setHeader("Accept", "application/json");
                StringEntity entity = new StringEntity(json.toString(), "UTF8");
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setEntity(entity);
                HttpResponse response = httpClient.execute(httpPost);
                System.out.println("Response: " + response.getStatusLine());
                Log.i("LOG : ", response.getStatusLine().toString());
                // A fresh client is made for each call, and shutdown releases its connections.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception exception) {

            }

            return null;
        }


    }
}
