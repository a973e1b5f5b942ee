/*
 * Forwards messages from a paired Wear device on the "/create_otp" path to the app as a local
 * broadcast. The broadcast carries an extra "message" holding the sender node id, a "#", and the
 * payload text. Messages on any other path go to the default handling.
 */
package de.meldalio.otpsmarttoken;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class MessageService
extends  WearableListenerService
{
	private static final String MESSAGE_PATH 		= "/create_otp";
	private static final String MESSAGE_ACTION_NAME = "de.otp.main.CreateOtp";
	/**
	 * Reused for each message and reset to length 0 first, so contents never carry over.
	 */
	private final StringBuilder sbMsg = new StringBuilder();
	
	@Override
	public void onMessageReceived(MessageEvent messageEvent) 
	{
	    if(messageEvent.getPath().equals(MESSAGE_PATH))
	    {	
	    	sbMsg.setLength(0);
	    	sbMsg.append(messageEvent.getSourceNodeId());
	    	sbMsg.append("#");
	    	// The payload bytes are decoded with the platform default charset.
	    	sbMsg.append(new String(messageEvent.getData()));
	    	
	    	Intent intent = new Intent();
	        intent.setAction(MESSAGE_ACTION_NAME);
	        intent.putExtra("message", sbMsg.toString());

	        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	    }
	    else
	        super.onMessageReceived(messageEvent);
	}
}
