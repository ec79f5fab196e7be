/*
 * Turns a push message (broadcast action com.taltalor.PUSH with extras type, _id, title, text)
 * into a notification that restarts the app at WelcomeActivity with "type" and "_id", which
 * MainActivity follows: 0 = an answer (liked, answered or commented; _id is its id), 1 = a new
 * question for me, 2 = someone loved me.
 */
package com.taltalor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class MyPushMessageReceiver extends BroadcastReceiver {
    // Id of the next notification, so each push keeps its own notification until clear().
    private static int sCount;

    public static void clear() {
        sCount = 0;
        ((NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logout disables push, so nothing is shown to a guest.
        if (MyApp.getInstance().isGuest()) {
            return;
        }
        Intent open = new Intent(context, WelcomeActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        open.putExtra("type", intent.getIntExtra("type", -1));
        open.putExtra("_id", intent.getStringExtra("_id"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("push", "推送", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = sCount++;
        manager.notify(id, new NotificationCompat.Builder(context, "push")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
