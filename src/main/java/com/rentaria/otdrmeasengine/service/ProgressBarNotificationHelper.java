/*
 * Keeps a single custom notification with a title, optional text and a progress bar. Every method
 * changes one shared RemoteViews and reposts it under a fixed tag and id, replacing the previous
 * notification. The usual order is startNotification, then updateProgress any number of times,
 * then endProgress, which hides the bar and shows result text, then setIntent to make a tap open
 * something; cancelNotification removes it. Settings made by earlier calls carry over, including
 * the intent, which is never cleared.
 */
package com.rentaria.otdrmeasengine.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.rentaria.fiberizer.R;
import com.rentaria.utils.common.ExceptionsUtils;

public class ProgressBarNotificationHelper {
    /**
     * Together with id 1, every call targets the same notification.
     */
    private final String NOTIFICATION_TAG = ProgressBarNotificationHelper.class.getName();
    int NOTIFICATION_ID = 1;
    private final NotificationManager notificationManager;
    private final Context context;
    private final RemoteViews remoteViews;
    /**
     * Null until setIntent; once set it is attached to every later build.
     */
    private PendingIntent intent;

    public ProgressBarNotificationHelper(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_with_a_progressbar);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void startNotification(CharSequence title, CharSequence text){
        remoteViews.setTextViewText(R.id.notification_title, title);
        remoteViews.setTextViewText(R.id.notification_text, text);
        remoteViews.setViewVisibility(R.id.notification_text, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.notification_progress_bar, View.VISIBLE);
        setProgress(0);
        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, buildNotification());
    }

    public void startNotification(CharSequence title){
        remoteViews.setTextViewText(R.id.notification_title, title);
        // The title-only variant hides the text line that a previous endProgress may have shown.
        remoteViews.setViewVisibility(R.id.notification_text, View.GONE);
        remoteViews.setViewVisibility(R.id.notification_progress_bar, View.VISIBLE);

        setProgress(0);
        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, buildNotification());
    }

    public void cancelNotification(){
        notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    public void updateProgress(float progress){
        setProgress(progress);
        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, buildNotification());
    }

    public void endProgress(CharSequence text){
        remoteViews.setTextViewText(R.id.notification_text, text);
        remoteViews.setViewVisibility(R.id.notification_text, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.notification_progress_bar, View.GONE);
        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, buildNotification());
    }

    public void setIntent(PendingIntent intent){
        this.intent = intent;
        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, buildNotification());
    }

    private void setProgress(float progress) {
        final int PROGRESS_BAR_MAX = 100;
        // Maps a 0–1 fraction onto 0–100 by truncation: 0.5 gives 50.05, which becomes 50; 0.999
        // gives 99.95, which becomes 99.
        remoteViews.setProgressBar(R.id.notification_progress_bar, PROGRESS_BAR_MAX, (int) (PROGRESS_BAR_MAX * progress + 0.05), false);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .setSmallIcon(R.drawable.icon)
                .setContent(remoteViews);
        // With no intent set, tapping the notification does nothing.
        if (this.intent!=null)
            builder.setContentIntent(this.intent);
        return builder.getNotification();
    }
}
