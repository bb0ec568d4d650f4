package com.rentaria.sor;

import com.rentaria.jni.LibrariesLoader;

/**
 * <code>SorHandle</code> hides internals of current SOR file
 * representation behind JNI interface. Note that actual data won't
 * be copied when creating a <code>SorHandle</code>, but it can be cloned.
 */
public class SorHandle implements Cloneable {

	/**
	 * Native pointer held by this object; finalize releases it unless the handle is expired.
	 */
	private long sorData;
	private boolean isExpired;
	
	/**
	 * Thrown when you're trying to get a data from expired sor.
	 */
	public static class ExpiredException extends Exception {

		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return "Sor data handle is expired";
		}
	};
	
	private final static native long cloneSorData(long sorData);
	
	private final static native void destroySorData(long sorData);
	
	static 
	{
		LibrariesLoader.loadCommonLibraries();
		System.loadLibrary("sorhandle");
	}
	
	/**
	 * Loads library for handling SorHandle. This method is necessary
	 * because there are library loading inside static block in this class
	 * and <code>load</code> method allows you to forcibly execute this
	 * block and load libraries in case they are necessary for code you
	 * are about to execute.
	 */
	static public void load() {
	}
		
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Note : implemented as deep copy
		try {
			// cloneSorData gives the copy its own native data, so the copy frees that data
			// independently of the original.
			return new SorHandle(cloneSorData(getData()));
		}
		catch (ExpiredException exc) {
			throw new CloneNotSupportedException("Expired SorHandle cannot be cloned");
		}
	}
	
	@Override
	protected void finalize() {
		// An expired handle skips destroySorData, so after expire its native data is not freed
		// here.
		if (!isExpired) {
			destroySorData(sorData);
		}
	}
	
	private SorHandle(long sorData) {
		this.sorData = sorData;
		isExpired = false;
	}
	
	private void expire() {
		isExpired = true;
	}
	
	/**
	 * Refuses expired handles with ExpiredException instead of returning the pointer.
	 */
	private long getData() throws ExpiredException {
		if (isExpired) {
			throw new ExpiredException();
		}
		return sorData;
	}
}
