/*
 * Turns the service's result broadcasts into toasts on the given activity: a set sound gets a
 * short toast, an error a long one, and any other action is ignored.
 */
package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives the results of SetRingtoneService requests made by setAsRingtone. It is registered in
 * onStart and unregistered in onStop.
 */
public class SetRingtoneReceiver extends BroadcastReceiver
{
	/**
	 * Toasts are shown on this activity rather than on the context passed to onReceive.
	 */
	final Podcast121 activity;

	public SetRingtoneReceiver(Podcast121 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String eventName = intent.getAction();
		
		// The service words the message; it names the kind of sound that was (or was not) set.
		String message = intent.getStringExtra("com.mivorio.dev94794.app96303.SetRingtoneService.MESSAGE");
		// These action strings must match SetRingtoneService's PREFIX constants exactly.
		if ("com.mivorio.dev94794.app96303.SetRingtoneService.RINGTONE_SET".equals(eventName))
		{
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		}
		else if ("com.mivorio.dev94794.app96303.SetRingtoneService.ERROR".equals(eventName))
		{
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}
}
