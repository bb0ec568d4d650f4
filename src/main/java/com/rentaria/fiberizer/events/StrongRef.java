/*
 * Ref that keeps its referent reachable for as long as this holder is kept.
 */
package com.rentaria.fiberizer.events;

class StrongRef<T> implements Ref<T> {
	
	private T referent;
	
	public StrongRef(T referent) {
		this.referent = referent;
	}
	
	@Override
	public T get() {
		return referent;
	}

}
