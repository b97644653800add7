/*
 * Game activity that starts push registration on every create. It keeps the push token and the
 * notification switch in static fields shared by all instances, which the push code sets and
 * reads.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.my.gcm.RegistrationIntentService;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It starts push registration, and keeps the push token and the notification
 * switch for the game's native side.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Null until registration stores a token.
     */
    private static String sGCMToken = null;
    /**
     * On unless switched off; PushTest turns it back on after each test.
     */
    private static boolean sNotificationOn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, RegistrationIntentService.class));
    }

    public static void setGCMToken(String token) {
        sGCMToken = token;
    }

    public static String getGCMToken() {
        return sGCMToken;
    }

    public static void setNotificationOn(boolean on) {
        sNotificationOn = on;
    }

    public static boolean getNotificationOn() {
        return sNotificationOn;
    }
}
