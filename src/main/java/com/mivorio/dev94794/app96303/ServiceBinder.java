/*
 * Holds the service that created it; a client in the same process casts the binder and calls
 * getService, as CachePathConnection does.
 */
package com.mivorio.dev94794.app96303;

import android.app.Service;
import android.os.Binder;

/**
 * The binder the app's local services return: a bound client gets the service object itself.
 */
final class ServiceBinder extends Binder {
	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
