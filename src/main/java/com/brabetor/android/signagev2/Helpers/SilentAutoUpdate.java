package com.brabetor.android.signagev2.Helpers;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Improved version of AutoUpdateApk that try to update the apk in background before fallback on
 * AutoUpdateApk "normal" update mechanism if no silent update is possible
 */
public class SilentAutoUpdate extends AutoUpdateApk {
	private boolean manual_fallback = true;

	public SilentAutoUpdate(Context context, String versionUrl, String apkUrl) {
		super(context, versionUrl, apkUrl);
	}

	/**
	 * Try to update the apk without user intervention else fallback to super
	 */
	protected void raise_notification() {
		String update_file = preferences.getString("update_file", "");
		boolean silent_failed = preferences.getBoolean("silent_failed", false);
		if(update_file.length() > 0 && !silent_failed) {
			execute_as_root(new String[] {
							"LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install -r " + shell_quote(context.getFilesDir().getAbsolutePath() + "/" + update_file),
							"LD_LIBRARY_PATH=/vendor/lib:/system/lib am start -n " + context.getPackageName() + "/" + get_main_activity()
			});
			preferences.edit().putBoolean("silent_failed", true).commit();
			if(manual_fallback) {
				super.raise_notification();
			}
			return;
		}
		super.raise_notification();
	}

	/**
	 * Execute commands in a root shell
	 */
	private void execute_as_root(String[] settings) {
		try {
			// Run setting as root
			Process process = Runtime.getRuntime().exec("su");
			InputStream stderr = process.getErrorStream();
			DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
			int read;
			byte[] buffer = new byte[4096];
			String output = "";
			for (String cmd : settings)
				stdin.writeBytes(cmd + "\n");
			stdin.writeBytes("exit\n"); // Close the terminal
			stdin.flush();
			stdin.close();
			while ((read = stderr.read(buffer)) > 0)
				output += new String(buffer, 0, read);
			process.waitFor();
			Log_e("AutoUpdateApk", output.trim() + " (" + process.exitValue() + ")");
		} catch (IOException e) {
			Log_e("AutoUpdateApk", e.getMessage());
		} catch (InterruptedException e) {
			Log_e("AutoUpdateApk", e.getMessage());
		}
	}

	private static String shell_quote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	private String get_main_activity() {

               return  ".LoginActivity";
	}

}
