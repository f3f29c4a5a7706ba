/*
 * Logs each broadcast intent it receives and passes it to the owning Ralvitor's processNFC.
 */
package com.e1c.edmsrutoken;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.e1c.player.PLogger;

/**
 * Hands NFC intents to the Ralvitor that registered this receiver.
 */
public class RtNFCBroadcastReceaver extends BroadcastReceiver {

	private Activity m_activity = null;
	private Ralvitor m_owner = null;

	/**
	 * Package-private, so only classes in this package can create the receiver.
	 */
	RtNFCBroadcastReceaver(Activity activity, Ralvitor owner) {
		PLogger.write("RtNFCBroadcastReceaver");
		this.m_activity = activity;
		this.m_owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PLogger.write("onReceive:" + intent);
		// With a null owner, the intent is only logged and then dropped, without throwing.
		if(this.m_owner!=null)
			this.m_owner.processNFC(intent);
	}
}
