/*
 * Implemented by objects that handle a back action and report a boolean result.
 */
package com.rentaria.fiberizer.viewmodels;

public interface Backable {
	public boolean back();
}
