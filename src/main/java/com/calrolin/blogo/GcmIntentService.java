/*
 * Turns incoming push-message intents into status bar notifications on the IntentService worker
 * thread. onHandleIntent reads the intent extras and checks the message type. For a plain message,
 * it passes the alert text and the channel, blog and post identifiers to sendNotification.
 * sendNotification builds a notification that, when tapped, opens MainActivity carrying those
 * identifiers. The wake lock taken by GcmBroadcastReceiver is released after the checks, whether
 * or not a notification was posted.
 */
package com.calrolin.blogo;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.blogo.blogo.R;

/**
 * Status bar notifications service
 * 
 * @see GcmBroadcastReceiver
 *
 */
public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    // The getMessageType() intent parameter must be the intent you received
	    // in your BroadcastReceiver.
	    String messageType = gcm.getMessageType(intent);

	    // Intents with no extras, or whose type is not a plain message, such as send errors or
	    // deleted-message notices, post nothing and only release the wake lock.
	    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
	        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	        		String messageString = extras.getString("alert");
	        		String channelSlug = extras.getString("channel_slug");
	        		String blogSlug = extras.getString("blog_slug");
	        		String postID = extras.getString("post_id");
	            sendNotification(messageString, channelSlug, blogSlug, postID);
	        }
	    }
	    // Release the wake lock provided by the WakefulBroadcastReceiver.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	// Put the message into a notification and post it.
    private void sendNotification(String msg, String channelSlug, String blogSlug, String postID) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction("notification");
        resultIntent.putExtra("channel_slug", channelSlug);
        resultIntent.putExtra("blog_slug", blogSlug);
        resultIntent.putExtra("post_id", postID);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // dropped so the post opens at MainActivity rather than on top of an older screen.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Multiplying the millisecond clock and casting to int keeps only the low 32 bits. The
        // result is usually different for each message, so a new notification does not replace an
        // earlier one. The same value is also the PendingIntent request code, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of a notification still showing.
        int notificationID = (int) (System.currentTimeMillis() * 1000);
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
       		.setAutoCancel(true)
       		.setSmallIcon(R.drawable.blogoicon)
       		.setContentTitle("Blogo")
       		.setStyle(new NotificationCompat.BigTextStyle()
               .bigText(msg))
       		.setContentText(msg)
       		.setContentIntent(contentIntent);

        // The notification is posted under the same ID used as the request code; setAutoCancel
        // removes it once it is tapped.
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

}
