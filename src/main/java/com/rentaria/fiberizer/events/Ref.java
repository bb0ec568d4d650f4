/*
 * Common view of a strong or weak holder, so the aggregator can keep both in one list; get may
 * return null.
 */
package com.rentaria.fiberizer.events;

interface Ref<T> {
	
	T get();

}
