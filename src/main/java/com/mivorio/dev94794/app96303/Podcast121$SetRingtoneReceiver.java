package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of SetRingtoneService requests made by setAsRingtone. It is registered in
 * onStart and unregistered in onStop.
 */
public class Podcast121$SetRingtoneReceiver extends BroadcastReceiver
{
	final Podcast121 activity;

	public Podcast121$SetRingtoneReceiver(Podcast121 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String eventName = intent.getAction();
		
		if ("com.mivorio.dev94794.app96303.SetRingtoneService.RINGTONE_SET".equals(eventName))
		{
		}
		else if ("com.mivorio.dev94794.app96303.SetRingtoneService.ERROR".equals(eventName))
		{
		}
	}
}
