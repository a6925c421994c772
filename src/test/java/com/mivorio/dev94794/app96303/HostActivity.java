/*
 * Replaces Robolectric's handling of showDialog so that a managed dialog is prepared again on
 * every show, as on a device.
 */
package com.mivorio.dev94794.app96303;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's rule for managed dialogs, which Robolectric's ShadowActivity applies only the first
 * time: showDialog prepares the dialog (onPrepareDialog) each time it is shown, not only when it
 * is created. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Override
	protected boolean showDialog(int id, Bundle bundle)
	{
		// A dialog that does not exist yet is created and prepared by ShadowActivity. Only later
		// shows take the path below.
		Dialog dialog = getDialogById(id);
		if (dialog == null)
			return super.showDialog(id, bundle);
		try
		{
			// onPrepareDialog with a Bundle is not public on Activity, so it is reached by
			// reflection; any failure there ends the call as an IllegalStateException.
			java.lang.reflect.Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
			prepare.setAccessible(true);
			prepare.invoke(activity, id, dialog, bundle);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		dialog.show();
		return true;
	}
}
