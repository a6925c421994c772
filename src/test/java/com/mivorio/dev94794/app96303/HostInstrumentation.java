/*
 * Stands in for the system side of startService and bindService, routing each intent that AppHost
 * can resolve to the app's own service.
 */
package com.mivorio.dev94794.app96303;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The Android system's part of starting and binding services, as the host of the app under
 * Robolectric: each startService intent reaches the app's own service that the manifest names
 * for it (created once, then onStartCommand on the main thread), and each bindService call is
 * connected to that service's onBind binder. Registered in robolectric.properties.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation
{
	@Override
	protected ComponentName startService(Intent intent)
	{
		// The superclass call still records the intent, so shadowOf(...) queries about started
		// services keep working.
		super.startService(intent);
		// The intent is copied now because delivery happens later, after the caller may have
		// changed its own instance.
		final Intent delivered = new Intent(intent);
		ComponentName name = AppHost.resolve(intent);
		if (name != null)
		{
			// Delivery is posted to the main looper, so onStartCommand runs only when the looper
			// is advanced, for example by AppHost.settle.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run()
				{
					AppHost.deliver(delivered);
				}
			});
		}
		// A null name tells the caller that no service was found; nothing is posted in that case.
		return name;
	}

	@Override
	protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent)
	{
		ComponentName name = AppHost.resolve(intent);
		// Intents AppHost cannot resolve keep Robolectric's default binding.
		if (name == null)
			return super.getServiceConnectionDataWrapper(intent);
		return new ServiceConnectionDataWrapper(name, AppHost.service(name).onBind(intent));
	}
}
