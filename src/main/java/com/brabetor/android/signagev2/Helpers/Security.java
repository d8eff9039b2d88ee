/*
 * Registers this device with a server for a user, saves what the server returns in the app
 * settings, and reports a status code back to a caller-chosen activity method through reflection.
 * attach records the user name on the sync details and starts a background POST of the user name
 * and device id. When the reply arrives on the main thread, a 200 reply carrying a "success"
 * object is saved through saveAppSettings. The caller must set the target with setParentObject and
 * setMethod before calling attach, because the task calls that method on that activity with one
 * int. getHttpResponse is a separate static helper that resets the stored device id and relaunches
 * the app when a request gets a 401.
 */
package com.brabetor.android.signagev2.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.brabetor.android.signagev2.domain.AppSettings;
import com.brabetor.android.signagev2.domain.SyncDetails;
import com.brabetor.android.signagev2.global.Global;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Security {

    /**
     * Shared by every instance and raised once for each 401 seen by getHttpResponse; no shown code
     * reads it.
     */
    static int authenticationCount = 0;

    Activity parentObject;
    /**
     * The callback is always invoked with a single int status code, so the reflected method must
     * take exactly one int parameter.
     */
    Method method;
    private String androidId;

    /**
     * Returns false with no network call when there are no app settings; otherwise it returns true
     * as soon as the task starts. True therefore means the request was sent, not that the device
     * was accepted; the outcome only arrives later through the reflected callback.
     */
    public boolean attach(String user, String deviceId) throws TimeoutException, ExecutionException, InterruptedException {

        this.androidId = deviceId;

        AppSettings appSettings = Global.getAppSettings();
        SyncDetails syncDetails = Global.getSyncDetails();

        if (appSettings == null) {
            return false;
        } else {
            LoginAsyncTask loginTask = new LoginAsyncTask();

            //save user name in webservice_details
            if (syncDetails != null) {
                // The user name is saved before the request is made, so it stays saved even if the
                // server rejects the device.
                syncDetails.setUser(user);
                syncDetails.save();
            }

            // The argument order, user then device id, must match params[0] and params[1] in
            // doInBackground.
            loginTask.execute(user, deviceId);

            return true;
        }
    }


    /**
     * The network call runs off the main thread in doInBackground, and its results go into the
     * jsonResponse and statusCode fields. onPostExecute then reads those fields on the main
     * thread, so the returned string carries no data.
     */
    private class LoginAsyncTask extends AsyncTask<String, Void, String> {

        String jsonResponse = null;
        /**
         * Stays 0 if the request throws before a response arrives, and the callback then receives
         * 0.
         */
        int statusCode;

        boolean isAuthenticated;

        public boolean isAuthenticated() {
            return isAuthenticated;
        }

        public void setIsAuthenticated(boolean isAuthenticated) {
            this.isAuthenticated = isAuthenticated;
        }

        @Override
        protected String doInBackground(String... params) {

            String userName = params[0];
            String deviceId = params[1];

            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();

                String serverUrl = "http://admin.signage.example:20002/service/ecom/api/signage/public/connectToDevice";
                HttpPost post = new HttpPost(serverUrl);


                // request body
                Map<String, String> body = new HashMap<>();
                body.put("name", userName);
                body.put("deviceId", deviceId);
                // Produces a flat JSON object with the two string fields "name" and "deviceId".
                String json = new JSONObject(body).toString();
                StringEntity entity = new StringEntity(json);
                post.setEntity(entity);

                post.addHeader("content-type", "application/json");

                HttpResponse response = httpClient.execute(post);
                jsonResponse = EntityUtils.toString(response.getEntity());

                //status code check
                statusCode = response.getStatusLine().getStatusCode();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Log.e("===========", result);
                // Only a 200 reply is parsed; any other code, including 0 from a failed request,
                // goes to the callback unchanged.
                if (statusCode == 200) {
                    JSONObject json = new JSONObject(jsonResponse);
                    JSONObject jsonSuccess = json.optJSONObject("success");


                    // A 200 reply without a "success" object is reported to the caller as 400.
                    if (jsonSuccess != null) {
                        saveAppSettings(jsonSuccess);
                    } else {
                        //Error
                        method.invoke(parentObject, 400);
                        return;
                    }
                }

                // Reached for non-200 codes and after a successful save, which reports 200.
                method.invoke(parentObject, statusCode);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    method.invoke(parentObject, 400);
                } catch (Exception invokeError) {
                    invokeError.printStackTrace();
                }
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Always returns the response, whatever its status, so the caller still reads and consumes it.
     * A 401 only adds side effects before the return.
     */
    public static HttpResponse getHttpResponse(HttpClient client, HttpGet request, Activity activity) throws IOException {
        HttpResponse response = client.execute(request);

        if (response.getStatusLine().getStatusCode() == 401) {
            authenticationCount++;

            try {
                final AppSettings appSettings = Global.getAppSettings();

                // Overwrites the stored device id before the restart, so the relaunched app no
                // longer holds the id the server refused.
                appSettings.setDeviceId("");
                appSettings.save();
                Intent mStartActivity = activity.getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                // If the launch activity is already in the task, the activities above it are
                // closed instead of a second copy being stacked.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(mStartActivity);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Activity getParentObject() {
        return parentObject;
    }

    public void setParentObject(Activity parentObject) {
        this.parentObject = parentObject;
    }

    /**
     * getString throws JSONException if either key is missing. That happens before any setter
     * runs, so the settings are left unchanged on a bad reply.
     */
    public static void saveAppSettings(JSONObject jsonSuccess) throws JSONException {
        String deviceId = jsonSuccess.getString("deviceId");
        String name = jsonSuccess.getString("name");

        AppSettings appSettings = Global.getAppSettings();
        appSettings.setDeviceId(deviceId);
        appSettings.setDeviceName(name);
        appSettings.save();
    }

    public void validateToken(String token){
        //TODO
    }


}
