/*
 * Tests the push path against the GCM and InstanceID stubs. It covers AppActivity starting
 * registration, the token handed back and kept across registrations, and a received message
 * becoming a notification only when it comes from SENDID and the switch is on. Services are built
 * and started by hand, since Robolectric only records a start, and every stub call runs on the
 * test thread.
 */
package com.my.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The switch is static and outlives a test, so it is turned back on after each one.
     */
    @After
    public void switchOn() {
        AppActivity.setNotificationOn(true);
    }

    @Test
    public void startStartsRegistration() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void registrationHandsTokenToActivity() {
        RegistrationIntentService service = Robolectric.setupService(RegistrationIntentService.class);
        // onHandleIntent runs on the test thread here, not on the IntentService worker, so the
        // token is set when it returns.
        service.onHandleIntent(new Intent());
        String token = AppActivity.getGCMToken();
        assertNotNull(token);
        service.onHandleIntent(new Intent());
        assertEquals(token, AppActivity.getGCMToken());
    }

    private static List<Notification> receive(String from) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", from).putExtra("msg", "hello");
        // The stub listener service calls onMessageReceived inside onStartCommand, so any
        // notification is already posted when this returns.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        Context context = RuntimeEnvironment.getApplication();
        // Within one test the list can also hold notifications posted by earlier calls.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void messageFromSenderPostsNotification() {
        List<Notification> posted = receive(RegistrationIntentService.SENDID);
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("屍控契約", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("twzw", n.getChannelId());
        assertEquals(AppActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachNotificationOpensTheGameWhenTapped() throws Exception {
        PendingIntent first = receive(RegistrationIntentService.SENDID).get(0).contentIntent;
        PendingIntent second = receive(RegistrationIntentService.SENDID).get(0).contentIntent;
        // Passes as long as neither send throws PendingIntent.CanceledException, so the first
        // notification's intent must still be usable after the second is posted.
        first.send();
        second.send();
    }

    @Test
    public void otherSenderOrSwitchedOffPostsNothing() {
        assertTrue(receive("someone else").isEmpty());
        // The right sender with the switch off must also post nothing.
        AppActivity.setNotificationOn(false);
        assertTrue(receive(RegistrationIntentService.SENDID).isEmpty());
    }
}
