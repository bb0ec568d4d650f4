/*
 * Objects that export their state as a Parcelable and reapply it later, signalling completion
 * through a callback.
 */
package com.rentaria.fiberizer.store;

import android.os.Parcelable;

public interface StatefullObject {
	public interface RestoreFinishedCallback {
		void onRestoreFinished();
	}
	
	Parcelable saveInstanceState();
	void restoreInstanceState(Parcelable state, RestoreFinishedCallback callback);	
}
