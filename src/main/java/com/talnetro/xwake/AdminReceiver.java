package com.talnetro.xwake;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * A class reserved for device administration to be granted for the application manually. 
 */

public class AdminReceiver extends DeviceAdminReceiver {
	/**
	 * Nothing extra happens here; MyService's lockNow needs this device admin active.
	 */
	@Override
	public void onEnabled(Context context, Intent intent) {
		super.onEnabled(context, intent);
	}

}
