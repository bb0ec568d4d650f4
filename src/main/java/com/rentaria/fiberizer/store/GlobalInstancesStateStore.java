/*
 * Gives the whole process one shared InstancesStateStore, created on the first getInstance call
 * and returned on every later call.
 */
package com.rentaria.fiberizer.store;

public class GlobalInstancesStateStore extends InstancesStateStore {
	private static GlobalInstancesStateStore instance = null;
	
	public static GlobalInstancesStateStore getInstance() {
		if(instance == null)
			instance = new GlobalInstancesStateStore();
		return instance;		
	}
	
	private GlobalInstancesStateStore() {			
	}			
}
