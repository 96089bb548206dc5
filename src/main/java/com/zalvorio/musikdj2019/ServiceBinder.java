package com.zalvorio.musikdj2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service hands its clients: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		this.serviceReference = new WeakReference<T>(service);
	}
}
