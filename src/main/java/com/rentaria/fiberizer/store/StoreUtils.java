/*
 * Saves and restores UI state in a Bundle. StatefullObject state goes under its class name, a
 * ListView's own saved state under its id string, and a ScrollView's offsets as two ints under
 * id-based keys. Each restore method must be given the same id or object class that was used when
 * saving. The view lookups need the activity's content views to exist already, or they throw.
 */
package com.rentaria.fiberizer.store;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.ScrollView;

import com.rentaria.utils.common.ExceptionsUtils;

public class StoreUtils {

	public static void save(Bundle store, StatefullObject obj) {
		ExceptionsUtils.throwIfArgumentIsNull(obj, "obj");
		ExceptionsUtils.throwIfArgumentIsNull(store, "store");
		Parcelable stateParcelable = obj.saveInstanceState();
		store.putParcelable(obj.getClass().getName(), stateParcelable);
	}
	
	/**
	 * If no entry exists, obj is left untouched and the callback is never called.
	 */
	public static void restore(
		Bundle store, StatefullObject obj, StatefullObject.RestoreFinishedCallback callback) {
		ExceptionsUtils.throwIfArgumentIsNull(obj, "obj");
		ExceptionsUtils.throwIfArgumentIsNull(store, "store");
		Parcelable state =
			store.getParcelable(obj.getClass().getName());
		if(state != null)
			obj.restoreInstanceState(state, callback);
	}
	
	public static void saveListViewState(Activity activity, int listViewId, Bundle store) {
		
		ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");
		ExceptionsUtils.throwIfArgumentIsNull(store, "store");
		ListView listView = (ListView)activity.findViewById(listViewId);
		if(listView==null)
			throw new IllegalStateException("trying to save non existent list view");
		Parcelable state = listView.onSaveInstanceState();
		// getId equals listViewId here because the view was found by that id, so this key matches
		// the one restoreListViewState reads.
		store.putParcelable(Integer.toString(listView.getId()), state);
	}
	
	public static void restoreListViewState(Activity activity, int listViewId, Bundle store) {
		ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");
		ExceptionsUtils.throwIfArgumentIsNull(store, "store");
		ListView listView = (ListView)activity.findViewById(listViewId);
	
		if(listView==null)
			throw new IllegalStateException("trying to restore non existent list view");
		// If nothing was saved for this id, getParcelable yields null and that is what the
		// ListView receives.
		listView.onRestoreInstanceState(store.getParcelable(Integer.toString(listViewId)));
	}
	
	public static void saveScrollViewState(Activity activity, final int scrollViewId, Bundle store) {
		
		ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");
		ExceptionsUtils.throwIfArgumentIsNull(store, "store");
		
		final ScrollView scrollView = (ScrollView)activity.findViewById(scrollViewId);
		if(scrollView == null)
			throw new IllegalArgumentException("trying to save non existent scroll view");
	
		// For id 42 the keys are "42_x" and "42_y".
		String pref = Integer.toString(scrollViewId);
		store.putInt(pref+"_x", scrollView.getScrollX());
		store.putInt(pref+"_y", scrollView.getScrollY());
	}
	
	public static void restoreScrollViewState(Activity activity, final int scrollViewId, Bundle store) {
		
		ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");
		ExceptionsUtils.throwIfArgumentIsNull(store, "store");
		
		final ScrollView scrollView = (ScrollView)activity.findViewById(scrollViewId);
		if(scrollView == null)
			throw new IllegalStateException("trying to restore non existent list view");
	
		String pref = Integer.toString(scrollViewId);
		
		// Bundle.getInt returns 0 for a missing key, so state that was never saved scrolls to the
		// top-left.
		final int x = store.getInt(pref+"_x");
		final int y = store.getInt(pref+"_y");
		
		// Posting defers scrollTo to the view's message queue, after work already queued such as
		// pending layout, so the content is measured when the scroll is applied.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(x, y);				
			}
		});
	}
}
