/*
 * Calls raise_notification twice with an update file name already stored in the preferences. The
 * first call must log one AutoUpdateApk line for the root install attempt, set silent_failed and
 * post one notification. The second call, with silent_failed already set, must add no log line and
 * no notification, which proves the root install is tried only once.
 */
package com.brabetor.android.signagev2.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.brabetor.android.signagev2.SignageHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The silent self-update tries the root install once, then falls back to the notification. */
public class SilentAutoUpdateTest extends SignageHost {

    @Test
    public void triesTheRootInstallOnceAndRaisesTheUpdateNotification() {
        SilentAutoUpdate update = new SilentAutoUpdate(app, "http://updates.invalid/version", "http://updates.invalid/signage.apk");
        update.preferences.edit().putString("update_file", "signage-2.apk").commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        update.raise_notification();

        assertEquals(1, ShadowLog.getLogsForTag("AutoUpdateApk").size());
        assertTrue(update.preferences.getBoolean("silent_failed", false));
        // One notification after the first call; the later size check shows the second call added
        // none.
        assertEquals(1, shadowOf(notifications).size());

        update.raise_notification();

        assertEquals(1, ShadowLog.getLogsForTag("AutoUpdateApk").size());
        assertEquals(1, shadowOf(notifications).size());
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
