/*
 * Receives push messages and, when AppActivity reports notifications enabled and the sender
 * matches RegistrationIntentService.SENDID, posts a system notification carrying the "msg" field.
 * onMessageReceived filters the message and hands its text to sendNotification. sendNotification
 * builds a tap intent back into AppActivity, then uses a channel-based builder on API 26 and above
 * or NotificationCompat below. The two static helpers reach the running Cocos2dx activity for
 * GL-thread work.
 */
package com.my.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.digeam.zw.R;
import com.google.android.gms.gcm.GcmListenerService;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";

    /**
     * Casts the static Cocos2dx context to its activity type, so it throws ClassCastException if
     * that context is not a Cocos2dxActivity when called.
     */
    public static Cocos2dxActivity getActivity() {
        return (Cocos2dxActivity)Cocos2dxActivity.getContext();
    }
    /**
     * Posts r to the game's GL thread through the current activity, so code touching engine state
     * runs there rather than on the service thread.
     */
    public static void runOnGLThread(Runnable r)
    {
        getActivity().runOnGLThread(r);
    }
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "onMessageReceived : "+data.toString());
        // The user switch is checked first, so with notifications off the message is dropped after
        // only the first log line.
        if(AppActivity.getNotificationOn()) {
            String message = data.getString("msg");

            Log.d(TAG, "From:" + from);
            Log.d(TAG, "data:" + data.toString());
            Log.d(TAG, "msg:" + message);
            Log.d(TAG, "from:" + from);

            // Only show messages coming from our own sender
            if (RegistrationIntentService.SENDID.compareTo(from) == 0)
                sendNotification(message);
        }
    }

    private void sendNotification(String message) {
        Log.d(TAG, "sendNotification");
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing AppActivity forward and finishes any
        // activities above it instead of stacking a new copy.
        Intent intent = new Intent(this, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // API 26 and later require a channel; creating one whose id already exists leaves the
            // existing channel in place, so this runs on every message without duplicating it.
            if(Build.VERSION.SDK_INT >= 26 ) {
                String channel_id = "twzw";
                String channel_name = "twzw";
                String channel_desc = "zombiewar_tw";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(channel_id, channel_name, importance);

                mChannel.setDescription(channel_desc);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);


                notificationManager.createNotificationChannel(mChannel);

                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                Notification notification = new Notification.Builder(this)
                .setContentTitle("屍控契約")
                .setContentText(message)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(largeIcon)
                .setTicker(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setChannelId(channel_id)
                .setContentIntent(pendingIntent)
                .build();

                // The cast keeps only the low 32 bits of the millisecond clock, giving each
                // message its own id so a new notification does not replace the last; two messages
                // in the same millisecond would share one.
                int notificationId = (int)System.currentTimeMillis();
                notificationManager.notify(notificationId, notification);
            }
            else{
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(largeIcon)
                        .setContentTitle("屍控契約")
                        .setContentText(message)
                        .setTicker(message)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                int notificationId = (int)System.currentTimeMillis();
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }catch(Exception e){
            // Any failure while building or posting is only printed, and the message is then
            // dropped with no retry.
            e.printStackTrace();
        }


    }
}
