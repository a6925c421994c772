/*
 * Lets implicit service intents through under Robolectric unless the app targets Lollipop or
 * later.
 */
package com.mivorio.dev94794.app96303;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's rule for implicit service intents, which Robolectric applies to every app: they are
 * refused only for apps that target Lollipop or later. The app targets 20, so its implicit
 * startService and bindService intents go through, as on a device.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl
{
	@Override
	protected void validateServiceIntent(Intent intent)
	{
		// Below Lollipop the intent is accepted without checks; from Lollipop on, Robolectric's
		// own validation applies.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(intent);
	}
}
