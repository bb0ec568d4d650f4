/*
 * Ref that lets its referent be garbage-collected, after which get returns null.
 */
package com.rentaria.fiberizer.events;

import java.lang.ref.WeakReference;

class WeakRef<T> implements Ref<T> {

	private WeakReference<T> ref;
	
	public WeakRef(T referent) {
		super();
		// A null referent leaves ref unset, and get then reports null just like a collected
		// referent.
		if (referent != null) {
			ref = new WeakReference<T>(referent);
		}
	}

	@Override
	public T get() {
		return (ref == null) ? null : ref.get();
	}

}
