/*
 * Sends one text message through the default SmsManager and reports the "sent" and "delivered"
 * results to optional listeners. Each sendSMS call takes a suffix from a static counter, so its
 * result actions are unique. It registers one receiver for each listener that is set. Each
 * receiver handles its result, then unregisters itself and leaves the tracking list. Listeners
 * must be set before sendSMS, which reads them only while building its intents.
 * unregisterReceivers drops any receivers still waiting.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

public class SmsMessage {
	private final Context mContext;
	private final String mMessage;
	private final String mPhoneNumber;
	private SmsEventListener mSendListener;
	private SmsEventListener mDeliveryListener;
	/**
	 * Receivers registered and not yet answered; each one removes itself when its result arrives,
	 * and unregisterReceivers releases the rest.
	 */
	private final ArrayList<BroadcastReceiver> mRegisteredReceivers = new ArrayList<>();
	// Numbers each send, so its result actions reach only its own receivers.
	private static int sSendCount = 0;

	public interface SmsEventListener {
		public void onSuccess();
		public void onError(int errorCode);
	}

	public SmsMessage(Context context, String phoneNumber, String message) {
		mContext = context;
		mMessage = message;
		mPhoneNumber = phoneNumber;
	}
	
	public SmsMessage setSendReceiver(SmsEventListener sendListener) {
		mSendListener = sendListener;
		return this;
	}
	
	public SmsMessage setDeliveryReceiver(SmsEventListener deliveryListener) {
		mDeliveryListener = deliveryListener;
		return this;
	}
	
	public void sendSMS() {
		LogCat.info("Sending SMS message to " + mPhoneNumber + ":\n" + mMessage);

		PendingIntent sendingIntent = null;
		PendingIntent deliveryIntent = null;
		// For example, the third send in the process gets ":3", giving the actions "SMS_SENT:3"
		// and "SMS_DELIVERED:3".
		final String sendId = ":" + (++sSendCount);
		
		if (mSendListener != null) {
			// PendingIntents match on their intent's action, so the per-send action keeps this
			// intent apart from earlier sends that use the same request code 0.
			sendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("SMS_SENT" + sendId), 0);
			mContext.registerReceiver(addReceiver(new BroadcastReceiver(){
				public void onReceive(Context context, Intent intent) {
					// The result code is the one set when the pending intent fires; RESULT_OK
					// counts as success and any other code goes to onError unchanged.
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							mSendListener.onSuccess();
							break;
						default:
							mSendListener.onError(getResultCode());
							break;
					}

					// Dropping the receiver after its one result keeps it from lingering in the
					// context and in mRegisteredReceivers.
					mContext.unregisterReceiver(this);
					mRegisteredReceivers.remove(this);
				}
			}), new IntentFilter("SMS_SENT" + sendId));
		}
		
		if (mDeliveryListener != null) {
			// Built the same way as the sent intent; it is only passed when a delivery listener
			// exists, so no delivery result is requested otherwise.
			deliveryIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("SMS_DELIVERED" + sendId), 0);		
			mContext.registerReceiver(addReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							mDeliveryListener.onSuccess();
							break;
						default:
							mDeliveryListener.onError(getResultCode());
							break;
					}

					mContext.unregisterReceiver(this);
					mRegisteredReceivers.remove(this);
				}
			}), new IntentFilter("SMS_DELIVERED" + sendId));
		}
		
		try {
			SmsManager.getDefault().sendTextMessage(
				mPhoneNumber, 
				null, 
				mMessage, 
				sendingIntent,
				deliveryIntent
			);
		} catch (RuntimeException e) {
			// No result will be broadcast for a message that was not sent.
			unregisterReceivers();
			// The caller still gets the failure, after the receivers for this send have been
			// released.
			throw e;
		}
		
		Log.i("SmsMessage", "SMS Message sent to " + mPhoneNumber);
	}
	
	/**
	 * Returns the same receiver, so tracking and registration fit in one call.
	 */
	private BroadcastReceiver addReceiver(BroadcastReceiver newReceiver) {
		mRegisteredReceivers.add(newReceiver);
		return newReceiver;
	}
	
	/**
	 * Unregisters every receiver still waiting for its result, in the order added, and clears the
	 * list.
	 */
	public void unregisterReceivers() {
		for (BroadcastReceiver receiver: mRegisteredReceivers)
			if (receiver != null)
				mContext.unregisterReceiver(receiver);
		mRegisteredReceivers.clear();
	}
}
