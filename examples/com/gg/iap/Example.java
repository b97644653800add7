/*
 * Runs the whole app once under Robolectric and prints what comes out. It prints the push token
 * after the registration service AppActivity asked for has run. It prints every notification
 * posted for one push message. It then prints the store events that the native side's calls
 * produce, as recorded by ShadowInAppManager.
 */
package com.gg.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.my.gcm.MyGcmListenerService;
import com.my.gcm.RegistrationIntentService;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program run as its hosts would run it: Android starts AppActivity and the service it asks
 * for, the GCM side delivers one message, and the game's native side uses the store.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // The recorder's lists are static, so events left from an earlier run in this process
        // would be printed too.
        ShadowInAppManager.clear();
        AppActivity app = Robolectric.setupActivity(AppActivity.class);
        ShadowActivity activity = shadowOf(app);
        // Robolectric only records the start from AppActivity.onCreate, so the recorded intent is
        // used here to build and start the service by hand.
        Intent registration = activity.getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // An IntentService hands the intent to its own worker looper, so idling every looper is
        // what runs onHandleIntent before the token is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        System.out.println("token: " + AppActivity.getGCMToken());

        // From any sender other than SENDID no notification is posted, as PushTest checks.
        Robolectric.buildService(MyGcmListenerService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", RegistrationIntentService.SENDID).putExtra("msg", "Your base is under attack"))
                .create().startCommand(0, 2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }

        InAppManager.initialize("{\"android\":{\"iap\":{\"key\":\"\",\"items\":{"
                + "\"gem\":{\"id\":\"com.digeam.zw.gem\"},"
                + "\"vip\":{\"id\":\"com.digeam.zw.vip\",\"type\":\"non-consumable\"}}}}}", true);
        InAppManager.buyProductIdentifier("com.digeam.zw.gem", "player1");
        // Answers the store's purchase screen with a cancel and no data; the result reaches the
        // store code through the activity's onActivityResult before this returns.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        InAppManager.requestProductsData();
        InAppManager.release();
        // types and params are filled in step, so index i of both lists is one event.
        for (int i = 0; i < ShadowInAppManager.types.size(); i++) {
            System.out.println("event " + ShadowInAppManager.types.get(i) + ": " + ShadowInAppManager.params.get(i));
        }
    }
}
