/*
 * Keeps Parcelable state in an in-memory map under string keys. A key can be a given string, an
 * int written as its decimal string, or a class's name. The StatefullObject overloads both use the
 * class-name key, so save(obj) and restore(obj, callback) pair up by the object's runtime class.
 */
package com.rentaria.fiberizer.store;

import android.os.Parcelable;

import com.rentaria.utils.common.ExceptionsUtils;

import java.util.HashMap;
import java.util.Map;

public class InstancesStateStore {
	private Map<String, Parcelable> store = new HashMap<String, Parcelable>();
					
	public void save(String id, Parcelable state) {
		ExceptionsUtils.throwIfArgumentIsNull(id, "id");
		ExceptionsUtils.throwIfArgumentIsNull(state, "state");
		store.put(id, state);		
	}
	
	/**
	 * The int key shares the string key space, so save(5, s) and restore("5") reach the same
	 * entry.
	 */
	public void save(int id, Parcelable state) {		
		ExceptionsUtils.throwIfArgumentIsNull(state, "state");
		store.put(Integer.toString(id), state);		
	}
	
	public void save(Class clazz, Parcelable state) {
		ExceptionsUtils.throwIfArgumentIsNull(clazz, "clazz");
		ExceptionsUtils.throwIfArgumentIsNull(state, "state");
		store.put(clazz.getName(), state);
	}
	
	/**
	 * The state is keyed by runtime class, so saving a second object of the same class replaces
	 * the first one's state.
	 */
	public void save(StatefullObject obj)  {
		ExceptionsUtils.throwIfArgumentIsNull(obj, "obj");
		save(obj.getClass(), obj.saveInstanceState());
	}
	
	public Parcelable restore(String id) {
		ExceptionsUtils.throwIfArgumentIsNull(id, "id");
		return store.get(id);
	}
	
	public Parcelable restore(int id) {				
		return store.get(Integer.toString(id));
	}
	
	public Parcelable restore(Class clazz) {
		ExceptionsUtils.throwIfArgumentIsNull(clazz, "clazz");
		return store.get(clazz.getName());
	}	
									
	/**
	 * If nothing was stored for the class, restoreInstanceState is not called, so the callback
	 * never fires.
	 */
	public void restore(StatefullObject obj, StatefullObject.RestoreFinishedCallback callback) {
		ExceptionsUtils.throwIfArgumentIsNull(obj, "obj");
		Parcelable state = restore(obj.getClass());
		if(state != null)
			obj.restoreInstanceState(state, callback);
	}
}
