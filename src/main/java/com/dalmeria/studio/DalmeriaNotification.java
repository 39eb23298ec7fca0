package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Builds a notification and dispatches it with {@link #dispatch(android.content.Context, int)}.
 */
public class DalmeriaNotification {

  /**
   * ID of a notification icon
   */
  private int mIcon;
  /**
   * Boxed so that null means no large icon; only a set icon is decoded and scaled.
   */
  private Integer mLargeIcon;

  /**
   * Optional flash to show in status bar when the notifications appears.
   */
  private String mFlash;

  /**
   * Notification title
   */
  private String mTitle;

  /**
   * Message body.
   */
  private String mMessage;

  /**
   * Notification sound. If null, the default notification sound from the
   * {@link android.media.RingtoneManager} is used.
   */
  private Uri mSound;

  /**
   * Boolean value to cancel notification when it is clicked. By default set to true
   */
  private boolean mAutoCancel = true;

  /**
   * Activities started when the notification in notification bar receives click event. Use
   * {@link this#setTriggeredActivity(android.content.Context, Class, Object...)} to configure it
   */
  private Intent[] mOnClickIntents = null;

  /**
   * Map of triggers (activity-intents). All intents are started, in insertion order, when
   * user clicks notification. Filled by {@link this#setTriggeredActivity(android.content.Context, Class, Object...)} method.
   */
  private LinkedHashMap<Class<? extends DalmeriaActivity>, Intent> mTriggerIntentsHolder;

  /**
   * Build new notification dispatcher. Use {@link this#dispatch(android.content.Context, int)} to show it.
   * @param icon    Small icon resource ID
   * @param flash   Text shown in status bar when the notification appears
   * @param title   Notification title
   * @param message Notification message. Also you can re-define it using {@link this#setMessage(String)} method.
   */
  public DalmeriaNotification(Context context, int icon, String flash, String title, String message) {
    mIcon = icon;
    mFlash = flash;
    mTitle = title;
    mMessage = message;
  }

  /**
   * Switch auto cancel notification when user clicks notification (removes it from
   * status bar). True by default.
   * @param autoCancel The value to be set
   */
  public void setAutoCancel(boolean autoCancel) {
    mAutoCancel = autoCancel;
  }

  /**
   * Set notification sound. If it is null, the default notification sound is used.
   * @param sound The sound uri
   */
  public void setSound(Uri sound) {
    mSound = sound;
  }

  /**
   * Set notification small icon.
   * @param icon The icon resource to be set
   */
  public void setIcon(int icon) {
    mIcon = icon;
  }

  /**
   * Set notification large icon.
   * @param icon The icon resource to be set
   */
  public void setLargeIcon(int icon) {
    mLargeIcon = icon;
  }

  /**
   * Set (alter) the flash string within the notifications (shown in status bar when notifications
   * arrives to screen).
   * @param flash The flash (showed in status bar when framework posts the notification) to be set
   */
  public void setFlash(String flash) {
    mFlash = flash;
  }

  /**
   * Set (alter) the notification title.
   * @param title The title string
   */
  public void setTitle(String title) {
    mTitle = title;
  }

  /**
   * Set (alter) the message body after construct.
   * @param message The message to be set
   */
  public void setMessage(String message) {
    mMessage = message;
  }

  /**
   * Adds an activity to be started when the notification is clicked. All activities added
   * are started together as a stack, in the order they were added.
   * @param activity  The activity to be triggered
   * @param arguments The activity data to be passed to the activity.
   */
  public void setTriggeredActivity(Context context, Class<? extends DalmeriaActivity> activity, Object... arguments) {
    Intent intent = new Intent(context, activity);
    intent = DalmeriaActivity.activityLaunch(intent, activity, arguments);
    if (mTriggerIntentsHolder == null) {
      mTriggerIntentsHolder = new LinkedHashMap<Class<? extends DalmeriaActivity>, Intent>();
    }
    // Keyed by class: adding the same activity again replaces its intent but keeps its first
    // position in the order.
    mTriggerIntentsHolder.put(activity, intent);
    // The whole stack is rebuilt on each call, so mOnClickIntents always covers every activity
    // added so far.
    ArrayList<Intent> intents = new ArrayList<Intent>();
    for (Class<? extends DalmeriaActivity> key : mTriggerIntentsHolder.keySet()) {
      intents.add(mTriggerIntentsHolder.get(key));
    }
    // dispatch wraps them with getActivities, which shows the last intent and puts the earlier
    // ones beneath it on the back stack.
    mOnClickIntents = intents.toArray(new Intent[intents.size()]);
  }

  /**
   * Dispatch the notification with the configuration built using constructor params.
   * @param notificationId Unique notification ID. If passed same value like previous, the old
   *                       notification will be replaced.
   */
  @SuppressLint("NewApi")
  public void dispatch(Context context, int notificationId) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification pinnedNotification = null;
    // The notification id is the request code: with FLAG_UPDATE_CURRENT only a notification with
    // the same id, which this one replaces, shares the PendingIntent and its extras.
    PendingIntent onClickIntent = mOnClickIntents == null ? null : PendingIntent.getActivities(context, notificationId, mOnClickIntents, PendingIntent.FLAG_UPDATE_CURRENT);
    // BigTextStyle needs API 16. Older versions use the compat builder without the expanded text.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      Notification.Builder builder = new Notification.Builder(context);
      builder.setAutoCancel(mAutoCancel);
      builder.setSmallIcon(mIcon);
      if (mLargeIcon != null) {
        Bitmap original = BitmapFactory.decodeResource(context.getResources(), mLargeIcon);
        // Scaled to the system large icon size. getDimension gives pixels as a float, truncated
        // here, and filtering is off.
        Bitmap largeIcon = Bitmap.createScaledBitmap(original, (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width), (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height), false);
        builder.setLargeIcon(largeIcon);
      }
      builder.setContentTitle(mTitle);
      // The message is set as content info; the full text appears only in the expanded big text
      // view.
      builder.setContentInfo(mMessage);
      builder.getNotification().tickerText = mFlash;
      builder.setTicker(mFlash);
      /* Notification sound configuration */
      if (mSound == null) {
        // Stored in the field, so later dispatches reuse the default until setSound gives another
        // uri.
        mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      }
      builder.getNotification().sound = mSound;
      builder.setSound(mSound);
      /* Notification ON click intent configuration */
      if (onClickIntent != null) {
        builder.setContentIntent(onClickIntent);
      }
      pinnedNotification = new Notification.BigTextStyle(builder)
              .bigText(mMessage)
              .build();
    } else {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setAutoCancel(mAutoCancel);
      builder.setSmallIcon(mIcon);
      if (mLargeIcon != null) {
        Bitmap original = BitmapFactory.decodeResource(context.getResources(), mLargeIcon);
        Bitmap largeIcon = Bitmap.createScaledBitmap(original, (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width), (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height), false);
        builder.setLargeIcon(largeIcon);
      }
      builder.setContentTitle(mTitle);
      builder.setContentInfo(mMessage);
      // No big text below API 16, so the message is also the content text.
      builder.setContentText(mMessage);
      builder.getNotification().tickerText = mFlash;
      builder.setTicker(mFlash);
      /* Notification sound configuration */
      if (mSound == null) {
        mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      }
      builder.getNotification().sound = mSound;
      builder.setSound(mSound);
      /* Notification ON click intent configuration */
      if (onClickIntent != null) {
        builder.setContentIntent(onClickIntent);
      }
      pinnedNotification = builder.build();
    }
    // A notification with the same id is replaced, not added.
    notificationManager.notify(notificationId, pinnedNotification);
  }
}
