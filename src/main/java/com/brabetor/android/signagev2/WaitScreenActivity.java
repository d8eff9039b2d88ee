/*
 * Holds a device on a waiting screen until a remote service reports it approved, then moves it on
 * to the signage screen. A background thread polls the approval endpoint with the stored device id
 * and name and posts Message objects to a main-looper Handler: what 2 carries status text, 0 means
 * not approved and 1 means approved. On approval the handler stops the poller, sends an APPROVED
 * log through SignageLog, saves the approved flag in the global settings and starts MainActivity.
 * Check status restarts polling, and Reset logs RESET, logs out and returns to the login screen.
 */
package com.brabetor.android.signagev2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetor.android.signagev2.domain.SyncDetails;
import com.brabetor.android.signagev2.global.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitScreenActivity extends Activity {
	private Button checkStatusBtn;
	private Button resetBtn;
	private String deviceId;
	private String deviceName;
	private TextView messageView;
	private Handler handler;
	private Thread checkThread;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_wait_screen);
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		this.getActionBar().hide();
		this.context = this;

		this.messageView = this.findViewById(R.id.message);
		// The Handler runs on the main looper so that text and toast updates posted from the
		// worker thread touch views only on the UI thread.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {

				switch (inputMessage.what) {
				case 0:
					messageView.setText("Not approved yet!!!");
					Toast.makeText(context, "Not approved yet!", Toast.LENGTH_LONG).show();
					break;
				case 1:
					Toast.makeText(context, "Approved!", Toast.LENGTH_LONG).show();
					// The poller is interrupted before leaving so that it stops scheduling checks
					// and countdown messages for a finished screen.
					if (checkThread != null) {
						checkThread.interrupt();
					}
					new SignageLog().execute("APPROVED");
					// The approved flag is saved before switching screens, so the approval is
					// stored even though the activity finishes right after.
					Global.getAppSettings().setApproved(true);
					Global.getAppSettings().save();
					showSignagePage();
					break;
				case 2:
					messageView.setText(String.valueOf(inputMessage.obj));
					break;
				default:
					super.handleMessage(inputMessage);
				}
			}
		};

		// Without global settings both fields stay null and the poller still starts, so the check
		// request is built from null values.
		if (Global.getAppSettings() != null) {
			this.deviceId = Global.getAppSettings().getDeviceId();
			this.deviceName = Global.getAppSettings().getDeviceName();
		}

		// Polling starts here, and the first check runs at once because the counter begins at 60.
		this.startCheckingThread();

		this.checkStatusBtn = this.findViewById(R.id.checkStatus);
		this.resetBtn = this.findViewById(R.id.reset);

		this.attachClickEventHandler();
	}

	private void attachClickEventHandler() {
		this.checkStatusBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Interrupting the running poller before starting a new one means the older thread
				// drops its result if its interrupt flag is still set when its check returns.
				if (checkThread != null) {
					checkThread.interrupt();
				}
				
				startCheckingThread();
			}
		});

		this.resetBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// log out of application
				new SignageLog().execute("RESET");
				// The RESET log runs as a background task and is not awaited, so logout and
				// navigation go ahead while it is still posting.
				Global.logout();

				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The interrupt ends the loop at its next sleep or loop test, so the worker stops posting
		// to a destroyed activity.
		if (checkThread != null) {
			checkThread.interrupt();
		}
	}

	private void startCheckingThread() {
		checkThread = new Thread(new Runnable() {
			// This flag is needed because catching InterruptedException clears the thread's
			// interrupt status, which the loop's Thread.interrupted() test would then miss.
			boolean interrupted = false;

			public void run() {
				// Trace: the check runs at 60 and resets the counter to 0, the increment makes it
				// 1, and after one sleep "after 59seconds" is shown; after 60 sleeps it shows 0,
				// and the next pass checks again.
				int counter = 60;

				// checks the approval state once every 60 seconds, updating the countdown each second
				while (!Thread.interrupted() && !interrupted) {
					if (counter == 60) {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = "Checking status...";
						handler.sendMessage(msg);

						boolean isAuthorized = checkIsAuthorized();

						int status = isAuthorized ? 1 : 0;
						Message authMessage = new Message();
						authMessage.what = status;

						// Check status pressed during this check replaces it; only the newest check reports.
						if (!Thread.currentThread().isInterrupted()) {
							handler.sendMessage(authMessage);
						}
						counter = 0;
					}

					counter += 1;

					try {
						Thread.sleep(1000);

						Message msg = new Message();
						msg.what = 2;
						msg.obj = String.format("Will check automatically after %dseconds", (60 - counter));
						handler.sendMessage(msg);
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
			}

			private boolean checkIsAuthorized() {
				String result = null;
				try {
					// The device name is URI-encoded as a path segment, while deviceId is inserted
					// as it is.
					URL url = new URL(
							"http://signage-admin.example:20002/service/ecom/api/signage/public/checkIsApproved/" + deviceId + "/" + Uri.encode(deviceName));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					// With these timeouts a server that stops responding raises an IOException,
					// which yields false instead of holding up the countdown.
					conn.setReadTimeout(15000);
					conn.setConnectTimeout(15000);
					conn.connect();
					InputStream inputStream = conn.getInputStream();

					InputStreamReader streamReader = new InputStreamReader(inputStream);
					BufferedReader reader = new BufferedReader(streamReader);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}

					reader.close();
					streamReader.close();
					result = sb.toString();

				} catch (IOException e) {
					e.printStackTrace();
				}

				if (result == null || result == "") {
					return false;
				}

				try {
					JSONObject jObject = new JSONObject(result);
					// opt returns null for a missing key, so a body without "success" counts as
					// not approved instead of throwing.
					Object isAuthorized = jObject.opt("success");

					if (isAuthorized == null) {
						return false;
					} else {
						return jObject.getBoolean("success");
					}
				} catch (JSONException e) {
				}

				return false;
			}
		});

		checkThread.setName("CheckApproveState");
		checkThread.start();
	}

	private void showSignagePage() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Posts one activity event as JSON to the log endpoint, taking the event name from the first
	 * argument or APPROVED when none is given. Being an inner class, it uses the activity's
	 * package manager, content resolver and deviceName.
	 */
	public class SignageLog extends AsyncTask<String, Integer, Integer> {
		protected Integer doInBackground(String... activityName) {
			Map<String, Object> params = new HashMap<String, Object>();

			try {
				// If the package lookup fails, "details" is left out and the rest of the log is
				// still sent.
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				int version_code = pInfo.versionCode;
				params.put("details", "Version : " + version + ", Version code : " + version_code + ",  ManuFacturer :" + Build.MANUFACTURER + ", Board : "
						+ Build.BOARD + ", Display : " + Build.DISPLAY);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			try {
				Log.i("ManuFacturer :", Build.MANUFACTURER);
				Log.i("Board : ", Build.BOARD);
				Log.i("Display : ", Build.DISPLAY);
				SyncDetails details = Global.getSyncDetails();

				// The deviceId sent in the log is the platform ANDROID_ID, not the id held in the
				// app settings.
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				params.put("deviceId", androidId);
				params.put("deviceName", deviceName);
				params.put("activity", (activityName.length > 0) ? activityName[0] : "APPROVED");
				// If Global.getSyncDetails() returns null, this line throws and the catch below
				// skips the post without any trace.
				params.put("user", details.getUser());

				JSONObject jObject = new JSONObject(params);
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("http://signage-admin.example:20002/service/ecom/api/signage/public/log");

				httpPost.setHeader("Accept", "application/json");

				StringEntity se = new StringEntity(jObject.toString(), "UTF8");
				se.setContentType(new BasicHeader("Content-Type", "application/json"));
				httpPost.setEntity(se);

				HttpResponse response = httpclient.execute(httpPost);
				System.out.println("Response: " + response.getStatusLine());

				Log.i("LOG : ", response.getStatusLine().toString());
				// Each task creates its own client, so its connection manager is shut down after
				// the post, though only when the request succeeds.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
			// The task always returns null, and callers never read the result.
			return null;
		}
	}
}
