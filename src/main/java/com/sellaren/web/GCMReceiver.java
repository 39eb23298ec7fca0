/*
 * Turns push messages into app actions, but only while a user is logged in. handleMessage reads
 * the message's "client_action" and its "data" record. A logout action either goes to the
 * registered logout receiver by broadcast or logs the user out directly. Every other action builds
 * a notification from the message's flash_message, title and text, picks the activity it opens and
 * the id it is dispatched under, then dispatches it. The sender id comes from a string resource,
 * and the registration-change and error callbacks do nothing.
 */
package com.sellaren.web;

import android.content.Context;
import android.content.Intent;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.betting_pool.BettingPoolActivity;
import com.sellaren.billing.BillingActivity;
import com.sellaren.home.HomeActivity;
import com.sellaren.post.PostDetailsActivityLoading;
import com.sellaren.profile.ProfileActivity;
import com.sellaren.profile.User;
import com.sellaren.profile.UserActivity;
import com.dalmeria.studio.DalmeriaNotification;
import com.dalmeria.studio.PushBroadcastReceiver;
import com.dalmeria.studio.data.Record;

public class GCMReceiver extends PushBroadcastReceiver {

    private final int icon = R.drawable.ic_noti;

    @Override
    protected String defineSenderId(Context context) {
        return context.getString(R.string.gcm_sender_id);
    }

    @Override
    protected void handleMessage(Context context, Record message) {
        // Messages that arrive while no user is logged in are dropped before any field is read.
        if (User.isLoggedIn(context) == false) {
            return;
        }

        String clientAction = message.get("client_action");
        Record data = null;

        try {
            data = message.getRecord("data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing or unreadable "data" record leaves data null, and the whole message is then
        // ignored, logout actions included.
        if (data != null) {

            //AUTOMATIC LOGOUT
            //------------------------

            if (clientAction.equals(User.NOTIFICATION_LOGOUT_USER)) {

                if (AppActivity.RECEIVER_REGISTERED_LOGOUT) {
                    //logout receiver is registered
                    context.sendBroadcast(new Intent(AppActivity.RECEIVER_REGISTERED_LOGOUT_ACTIION));
                } else {
                    //no receiver registered
                    User.logout(context);
                }

            }

            //NOTIFICATION
            //------------------------
            else {

                DalmeriaNotification notification = new DalmeriaNotification(context, icon,
                        message.get("flash_message"),
                        message.get("title"),
                        message.get("text"));

                // The id stays NOTIFICATION_CUSTOM only for actions that match no branch below;
                // those open HomeActivity.
                int notificationID = User.NOTIFICATION_CUSTOM;


                // Each branch reads only the data keys its action carries. For example, an
                // open-post message with post_id 42 opens PostDetailsActivityLoading with 42 and
                // is dispatched under NOTIFICATION_POST_ID.
                if (clientAction.equals(User.NOTIFICATION_OPEN_POST)) {
                    //data: post_id
                    notification.setTriggeredActivity(context, PostDetailsActivityLoading.class, data.getInt("post_id"));
                    notificationID = User.NOTIFICATION_POST_ID;
                } else if (clientAction.equals(User.NOTIFICATION_OPEN_PROFILE)) {
                    //data: user_id, nickname
                    notification.setTriggeredActivity(context, HomeActivity.class);
                    // The target depends on whether the profile is the logged-in user's own. A
                    // matching user_id opens ProfileActivity, and any other id opens UserActivity
                    // with the nickname and that id.
                    if (data.getInt("user_id").equals(User.getID(context))) {
                        notification.setTriggeredActivity(context, ProfileActivity.class, false);
                    } else {
                        notification.setTriggeredActivity(context, UserActivity.class, data.get("nickname"), data.getInt("user_id"));
                    }
                    notificationID = User.NOTIFICATION_POST_ID;
                } else if (clientAction.equals(User.NOTIFICATION_OPEN_POST_COMMENT)) {
                    //data: post_id, comment_id
                    notification.setTriggeredActivity(context, PostDetailsActivityLoading.class, data.getInt("post_id"), data.getInt("comment_id"));
                    notificationID = User.NOTIFICATION_POST_COMMENT_ID;
                } else if (clientAction.equals(User.NOTIFICATION_OPEN_BILLING)) {
                    notification.setTriggeredActivity(context, BillingActivity.class);
                    notificationID = User.NOTIFICATION_BILLING;
                } else if (clientAction.equals(User.NOTIFICATION_OPEN_POOL)) {
                    notification.setTriggeredActivity(context, BettingPoolActivity.class);
                    notificationID = User.NOTIFICATION_POOL;
                } else {
                    notification.setTriggeredActivity(context, HomeActivity.class);
                }
                notification.dispatch(context, notificationID);
            }
        }
    }

    @Override
    protected void handleNewRegistrationId(Context context,
                                           String oldRegistrationId, String newRegistrationId) {

    }

    @Override
    protected void onGooglePlayServicesError(Context context, int errorCode) {

    }

}
