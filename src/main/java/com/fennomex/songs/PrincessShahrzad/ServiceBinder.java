/*
 * Keeps the service passed in at construction and returns that same object, typed as T, from
 * getService.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.os.Binder;

/**
 * The binder that a service's onBind returns: it hands the service itself to a client in this
 * process.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
