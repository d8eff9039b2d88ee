package com.brabetor.android.signagev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.global.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Waiting for the operator's approval, and resetting the device. */
public class WaitScreenTest extends SignageHost {

    private ActivityController<WaitScreenActivity> controller;
    private WaitScreenActivity wait;

    @Before
    public void openWaitScreen() throws Exception {
        attached("lobby-screen", false);
        controller = Robolectric.buildActivity(WaitScreenActivity.class).setup();
        wait = controller.get();
    }

    @After
    public void closeWaitScreen() {
        controller.pause().stop().destroy();
    }

    private String message() {
        return ((TextView) wait.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void approvalIsSeenOnCheckStatusAndOpensTheSlides() throws Exception {
        // The screen's own status check on opening shows this text. peek leaves any started
        // activity in place, and none may have started yet.
        await(() -> "Not approved yet!!!".equals(message()));
        assertNull(shadowOf(wait).peekNextStartedActivity());

        server.approve("lobby-screen");
        wait.findViewById(R.id.checkStatus).performClick();

        // The next activity and the APPROVED log entry can arrive in either order, so both are
        // awaited together.
        await(() -> shadowOf(wait).peekNextStartedActivity() != null && !server.log().isEmpty());
        // get, unlike peek, takes the intent off Robolectric's list.
        assertEquals(MainActivity.class.getName(), shadowOf(wait).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Global.getAppSettings().isApproved());
        assertTrue(server.log().get(0).contains("\"activity\":\"APPROVED\""));
    }

    @Test
    public void resetLogsClearsTheDeviceAndItsContentAndOpensTheAttachScreen() throws Exception {
        // A stored product, so the test can show that reset also empties the stored content.
        Product product = new Product();
        product.setName("Coffee");
        product.save();

        wait.findViewById(R.id.reset).performClick();

        // Once the RESET entry is logged, the settings are expected to be cleared already.
        await(() -> !server.log().isEmpty());
        assertTrue(server.log().get(0).contains("\"activity\":\"RESET\""));
        assertNull(Global.getAppSettings().getDeviceId());
        assertNull(Global.getAppSettings().getDeviceName());
        assertFalse(Global.getAppSettings().isApproved());
        assertEquals(0, Product.count(Product.class));
        assertEquals(LoginActivity.class.getName(), shadowOf(wait).getNextStartedActivity().getComponent().getClassName());
    }
}
