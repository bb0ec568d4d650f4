package com.rentaria.sor;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class for opened <code>SorHandle</code> caching.
 */
public class SorCache {
	/**
	 * Associates <code>SorHandle</code>s with their names.
	 */
	private HashMap<String, SoftReference<SorHandle>> openedSors;
	/**
	 * Associates opened times with sors names.
	 */
	private HashMap<String, Long> openedTimes;
	
	/**
	 * Default c-tor.
	 */
	public SorCache() {
		// Both maps must always hold the same keys, because get unboxes openedTimes.get(name) for
		// every name found in openedSors.
		openedSors = new HashMap<String, SoftReference<SorHandle>>();
		openedTimes = new HashMap<String, Long>();
	}
	
	/**
	 * Get <code>SorHandle</code> of specified sor file.
	 * @param name sor file name
	 * @return <code>SorHandle</code> instance.
	 * @throws FileNotFoundException
	 * @throws EOFException
	 */
	public SorHandle get(String name) throws FileNotFoundException, EOFException {
		// drop entries whose sors were collected
		purge();
		// try to find entry for specified name
		if (openedSors.containsKey(name)) {
			SoftReference<SorHandle> sorReference = openedSors.get(name);
			SorHandle sorHandle = sorReference.get();
			if (sorHandle != null) {
				// have an entry -- check if it is relevant
				File sorFile = new File(name);
				// lastModified returns 0 for a missing file or an I/O error. The comparison below
				// is strict, so a file modified in the same millisecond it was opened counts as
				// stale and is reopened.
				long fileLastModifiedTime = sorFile.lastModified();
				if (fileLastModifiedTime == 0) {
					// error -- just reopen sor
				} else if (fileLastModifiedTime < openedTimes.get(name)) {
					// time of opening is later than last modiffation of sor
					// file -- return stored sor value
					return sorHandle;
				}
			}
			// if we got here -- sor is invalided; so remove it from cache
			openedSors.remove(name);
			openedTimes.remove(name);
		}
		// we either don't have an entry for specified name or the modification
		// time is later than open time -- open new sor and return it
		return open(name);
	}
	
	/**
	 * Open specified sor file and return it in <code>SorHandle</code> instance.
	 * @param name sor file name
	 * @return <code>SorHandle</code> instance
	 * @throws FileNotFoundException
	 * @throws EOFException
	 */
	private SorHandle open(String name) throws FileNotFoundException, EOFException {
		// get current time  and try to read sor
		long time = System.currentTimeMillis();
		// The time was taken before reading, so a write during the read leaves a modification time
		// at or after the open time, and the next get reopens the file.
		SorHandle sorHandle = SorUtils.read(name);
		// store sor in a map
		openedSors.put(name, new SoftReference<SorHandle>(sorHandle));
		// store open time in a map
		openedTimes.put(name, time);
		// return
		return sorHandle;
	}
	
	/**
	 * Purge sor cache.
	 */
	private void purge() {
		// Removes cleared soft references and their open times together so both maps keep the same
		// keys. Removal goes through the iterator, which avoids ConcurrentModificationException.
		Iterator<Map.Entry<String, SoftReference<SorHandle>>> it = openedSors.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, SoftReference<SorHandle>> pair = it.next();
			if (pair.getValue().get() == null) {
				openedTimes.remove(pair.getKey());
				it.remove();
			}
		}
	}
}
