/*
 * Fetches a GCM registration token for SENDID on the IntentService worker thread, where the
 * blocking getToken call can run, and hands it to AppActivity.setGCMToken.
 */
package com.my.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.cocos2dx.cpp.AppActivity;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntent";
    public static final String SENDID = "YOUR_GCM_SENDER_ID";

    public RegistrationIntentService() {
        super(TAG);
        Log.d(TAG, "RegistrationIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(SENDID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "token : " + token);

            // Reached only when getToken returns; on any exception the failure is logged and no
            // token is stored.
            AppActivity.setGCMToken(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
