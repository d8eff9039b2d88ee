/*
 * Attaches this device to a signage program by name, or skips ahead when stored settings already
 * hold a device id and name. In the skip case, onCreate opens the slideshow if the device is
 * approved and the waiting screen if not, then finishes. Otherwise the Attach button calls login,
 * the validator checks the name field, and loginToProgram passes the name and the Android ID to a
 * Security helper. That helper is given this activity and its manageLoginResponse method to call
 * back with a status code. A 200 status saves the sync date and version details, posts a CONNECTED
 * log in the background and opens the waiting screen.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.orm.SugarContext;
import com.brabetor.android.signagev2.Helpers.ConnectivityReceiver;
import com.brabetor.android.signagev2.Helpers.Security;
import com.brabetor.android.signagev2.domain.AppSettings;
import com.brabetor.android.signagev2.domain.SyncDetails;
import com.brabetor.android.signagev2.global.Global;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class LoginActivity extends Activity implements Validator.ValidationListener, ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Saripaar validator created at the end of onCreate; it checks this activity's annotated
     * fields, such as deviceName, and reports to onValidationSucceeded or onValidationFailed.
     */
    Validator validator;
    Activity activity=this;
    /**
     * Settings.Secure ANDROID_ID, read once in onCreate and sent with the typed name as the device
     * identity in the attach call.
     */
    String androidId;

    Button attachBtn;
    Context context;
    /**
     * Validation rule: the field must hold text, otherwise onValidationFailed shows a toast and no
     * request is sent.
     */
    @NotEmpty
    EditText deviceName;
    /**
     * Captured when validation succeeds, so the background log after a 200 response reports the
     * same name that was attached.
     */
    private String deviceNameValue;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Sugar ORM is initialised before Global settings are read below and before records are
        // saved in manageLoginResponse.
        SugarContext.init(this);
        context = this;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getActionBar().hide();
        this.logUser();

        deviceName = findViewById(R.id.deviceName);
        attachBtn = findViewById(R.id.btnLogin);


        // Already-attached check: the stored device id and device name must both be non-empty, and
        // approval then picks MainActivity over WaitScreenActivity. With null settings or either
        // value empty, the login form stays on screen.
        AppSettings settings = Global.getAppSettings();
        if(settings != null && !TextUtils.isEmpty(settings.getDeviceId()) && !TextUtils.isEmpty(settings.getDeviceName()) ){
            if(settings.isApproved()){
                showSignagePage();
            }else{
                showWaitScreenPage();
            }

        }

        // Still reached after a redirect above, because finish() does not end onCreate.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    /**
     * Click handler for the Attach button: validation leads to one of the two listener callbacks,
     * and only success sends a request.
     */
    public void login(View v){
        validator.validate();
    }

    private void showSignagePage(){
        Intent intent =new Intent(LoginActivity.this,MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so Back does not return to the
        // form.
        LoginActivity.this.finish();
    }

    private void showWaitScreenPage(){
        Intent intent =new Intent(LoginActivity.this,WaitScreenActivity.class);
        startActivity(intent);
        LoginActivity.this.finish();
    }


    /**
     * Called reflectively by Security with the status of the attach call. loginToProgram looks it
     * up by this exact name and Integer parameter, so renaming it or changing its signature makes
     * getMethod throw NoSuchMethodException, shown as "Code : 2".
     */
    public void manageLoginResponse(Integer errorCode){
        if(errorCode == 200) {
            Global.getAppSettings().setLastSyncDate(new Date());
            Global.getAppSettings().save();

            PackageInfo pInfo = null;
            try {
                // Version name and code go into SyncDetails; if the package lookup fails, the
                // details are not updated, but the log and the screen change still follow.
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                Global.getSyncDetails().setDetails("Version : " + pInfo.versionName + ", Version code : " + pInfo.versionCode);
                Global.getSyncDetails().save();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Runs off the UI thread; the arguments are the activity name and the validated device
            // name, read by SignageLog as logMessages[0] and logMessages[1].
            new SignageLog().execute("CONNECTED", deviceNameValue);
            showWaitScreenPage();
        }else{
            Toast.makeText(getApplicationContext(), "Failed, check device name", Toast.LENGTH_SHORT).show();
        }
        // Runs on both outcomes, undoing the disable and "Wait.." text set in loginToProgram.
        attachBtn.setEnabled(true);
        attachBtn.setText("Attach");
    }


    @Override
    public void onValidationSucceeded() {
        deviceNameValue = deviceName.getText().toString();
        loginToProgram(deviceNameValue);
    }

    /**
     * Disables the button while the attach call is pending. Each checked exception restores the
     * button and shows its own toast: Timeout, or codes 0, 1 and 2 for execution failure,
     * interruption and a missing callback method.
     */
    private void loginToProgram(String deviceName) {
        try {
            attachBtn.setEnabled(false);

            Security security = new Security();
            security.setParentObject(this);
            // Security receives the object and the Method to invoke when the attach result
            // arrives.
            security.setMethod(LoginActivity.class.getMethod("manageLoginResponse", Integer.class));

            attachBtn.setText("Wait..");
            // The timeout, execution and interrupt exceptions caught below are declared by this
            // call.
            security.attach(deviceName, androidId);

            // The button stays disabled after attach returns; only manageLoginResponse or a catch
            // block enables it again.
            attachBtn.setEnabled(false);

        } catch (TimeoutException e) {
            Toast.makeText(context,"Timeout",Toast.LENGTH_LONG).show();
            attachBtn.setEnabled(true);
            attachBtn.setText("Attach");
            e.printStackTrace();
        } catch (ExecutionException e) {
            Toast.makeText(context,"Some error occurred. Code : 0",Toast.LENGTH_LONG).show();
            attachBtn.setEnabled(true);
            attachBtn.setText("Attach");
            e.printStackTrace();
        } catch (InterruptedException e) {
            Toast.makeText(context,"Some error occurred. Code : 1",Toast.LENGTH_LONG).show();
            attachBtn.setEnabled(true);
            attachBtn.setText("Attach");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Toast.makeText(context,"Some error occurred. Code : 2",Toast.LENGTH_LONG).show();
            attachBtn.setEnabled(true);
            attachBtn.setText("Attach");
            e.printStackTrace();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Individual field errors are not shown; one generic toast covers every failure.
        Toast.makeText(getApplicationContext(), "Please fill device name", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    // Showing the status in a toast
    private void showSnack(boolean isConnected) {
        Toast.makeText(context,"Net status "+isConnected,Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        // The listener is registered again on every resume, so connectivity changes reach
        // whichever activity is in front.
        super.onResume();
        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }

    private void logUser() {
    }

    /**
     * Background POST of a device event as JSON. The first argument is the activity name (default
     * CONNECTED) and the second is the device name (default empty). It returns null and defines no
     * onPostExecute, so the caller learns nothing of the outcome.
     */
    public class SignageLog extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... logMessages) {

            Map<String, Object> params = new HashMap<>();
            String deviceName = "";
            PackageInfo pInfo = null;
            try {
                // Version and hardware details; if the package lookup fails, the "details" key is
                // simply absent from the body.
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
                // Falls back to an empty name when only the activity argument is given.
                deviceName = logMessages.length > 1 ? logMessages[1] : "";
                params.put("deviceName", deviceName);
                params.put("activity", logMessages.length > 0 ? logMessages[0] : "CONNECTED");
                params.put("user", syncDetails.getUser());
                // The body holds the keys details, deviceId, deviceName, activity and user, taken
                // from the map above.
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
                // A new client is created for each call, and shutting down its connection manager
                // releases its connections.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception exception) {

            }

            return null;
        }


    }
}
