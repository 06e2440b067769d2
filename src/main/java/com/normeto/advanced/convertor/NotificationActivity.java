/*
 * Cancels a notification and closes at once. getDismissIntent builds a PendingIntent that carries
 * the notification id, and onCreate reads that id, cancels the notification and finishes without
 * setting a layout.
 */
package com.normeto.advanced.convertor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {
    public static final String NOTIFICATION_ID = "notification_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // When the extra is missing, the id -1 is passed to cancel.
        manager.cancel(getIntent().getIntExtra(NOTIFICATION_ID, -1));
        finish();
    }

    public static PendingIntent getDismissIntent(int noti_id, Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(NOTIFICATION_ID, noti_id);
        // FLAG_CANCEL_CURRENT replaces any earlier dismiss PendingIntent made with request code 0,
        // so the newest notification id is the one delivered.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
