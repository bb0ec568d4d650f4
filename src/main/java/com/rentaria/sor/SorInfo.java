/*
 * Static JNI accessors that read and edit the trace behind a SorHandle: descriptive strings,
 * measurement settings, level and length bounds, per-event values and markers, and thresholds. The
 * static block makes SorHandle's libraries load before sorinfo. Nearly every method is native.
 * getEventKind maps a native index onto the EventKind enum, and EventMarkers and MinMax are value
 * holders for results. Per-event methods take an event index and declare
 * IndexOutOfBoundsException.
 */
package com.rentaria.sor;

import java.util.Date;

public class SorInfo 
{
	static 
	{
		// SorHandle.load() triggers SorHandle's static block, which loads the common libraries and
		// sorhandle, before sorinfo itself loads.
		SorHandle.load();
		System.loadLibrary("sorinfo");
	}
	
	/**
	 * Private, so callers see the raw number only through getEventKind.
	 */
	private static native int getEventKindIndex(SorHandle sor, int eventIndex) throws IndexOutOfBoundsException;
	
	/**
	 * Each constant's index equals its ordinal, 0 to 10, which lets getEventKind index values()
	 * directly with the native number.
	 */
	public enum EventKind {
		REFLECTANCE(0), SPLICE_1(1), SPLICE_2(2), LINE_1(3), LINE_2(4), END(5),
		END_R(6), END_O(7), LANDMARK(8), LANDMARK_EOF(9), UNKNOWN(10);

		private final int index;   

		private EventKind(int id) {
			this.index = id;
		}

		public int getIndex() {
			return index;
		}
	}

	public final static EventKind getEventKind(SorHandle sor, int eventIndex) throws IndexOutOfBoundsException
	{
		// Out-of-range numbers fall back to UNKNOWN: with 11 constants, -1 or 11 give UNKNOWN, 3
		// gives LINE_1, and 10 gives UNKNOWN as well.
		final int enumIndex = getEventKindIndex(sor, eventIndex);
		if (enumIndex >= 0 && enumIndex < EventKind.values().length) {
			return EventKind.values()[enumIndex];
		} else {
			return EventKind.UNKNOWN;
		}
	}
	
	/**
	 * The measurement timestamp comes back as a java.util.Date built on the native side.
	 */
	public final static native Date getDateTime(SorHandle sor);
	
	public final static native String getOperator(SorHandle sor);
	
	public final static native String getComment(SorHandle sor);
	
	public final static native String getCableId(SorHandle sor);
	
	public final static native String getFiberId(SorHandle sor);
	
	public final static native int getFiberType(SorHandle sor);

	public final static native double getActualWavelength(SorHandle sor);
	
	public final static native double getLoss(SorHandle sor) throws IndexOutOfBoundsException;
	
	public final static native double getOrl(SorHandle sor) throws IndexOutOfBoundsException;
	
	public final static native int getNumberOfAverages(SorHandle sor);
	
	public final static native double getAveragingTime(SorHandle sor);
	
	/**
	 * Immutable holder for an event's four arm markers, in double precision and without the center
	 * that EventPosition also carries.
	 */
	public static class EventMarkers
	{
		private final double leftOuter;
		private final double leftInner;
		private final double rightInner;
		private final double rightOuter;
		
		public EventMarkers(double leftOuter, double leftInner, double rightInner, double rightOuter)
		{
			this.leftOuter = leftOuter;
			this.leftInner = leftInner;
			this.rightInner = rightInner;
			this.rightOuter = rightOuter;
		}
		
		public double getLeftOuter()
		{
			return leftOuter;
		}
		
		public double getLeftInner()
		{
			return leftInner;
		}
		
		public double getRightInner()
		{
			return rightInner;
		}
		
		public double getRightOuter()
		{
			return rightOuter;
		}
	}
	
	public final static native EventMarkers getEventMarkers(SorHandle sor, int eventIndex) throws IndexOutOfBoundsException;

	public final static native double getEventDistance(SorHandle sor, int eventIndex) throws IndexOutOfBoundsException;
	
	public final static native double getEventLoss(SorHandle sor, int eventIndex) throws IndexOutOfBoundsException;
	
	public final static native double getEventReflectance(SorHandle sor, int eventIndex) throws IndexOutOfBoundsException;
	
	public final static native double getEventCumulativeLoss(SorHandle sor, int eventIndex) throws IndexOutOfBoundsException;
	
	public final static native double getEventAttenuation(SorHandle sor, int eventIndex) throws IndexOutOfBoundsException;
	
	public final static native double getRefractionIndex(SorHandle sor);
	
	/**
	 * Setters take the handle and a new value and return nothing, so the change is made to the
	 * data behind that handle.
	 */
	public final static native void setRefractionIndex(SorHandle sor, double value);
	
	public final static native double getBackscatterCoefficient(SorHandle sor);
	
	public final static native void setBackscatterCoefficient(SorHandle sor, double value);
	
	public final static native double[] getEventParameters(SorHandle sor, double position, double[] parameters);
	
	public final static native int getEventsCount(SorHandle sor);
	
	public final static native double getLength(SorHandle sor) throws IndexOutOfBoundsException;
	
	public final static native double getResolution(SorHandle sor);

	public final static native double getPulseWidth(SorHandle sor);

	/**
	 * These min/max level and length bounds are what TraceRenderer uses as the grid rectangle.
	 */
	public final static native double getMinLevel(SorHandle sor);

	public final static native double getMaxLevel(SorHandle sor);
	
	public final static native double getMinLength(SorHandle sor);

	public final static native double getMaxLength(SorHandle sor);

	public final static native double getDistanceRange(SorHandle sor);
	
	public final static native double getSectionBegin(SorHandle sor);

	public final static native double getSectionEnd(SorHandle sor);
	
	public final static native double getReflectance(SorHandle sor, double begin, double end);
	
	/**
	 * Immutable min and max pair, returned by getMinMaxLevel for the span from begin to end.
	 */
	public static class MinMax
	{
		public MinMax(double min, double max)
		{
			this.min = min;
			this.max = max;
		}
		
		public double getMin()
		{
			return min;
		}
		
		public double getMax()
		{
			return max;
		}
		
		private final double min;
		private final double max;
	};
	
	public final static native MinMax getMinMaxLevel(SorHandle sor, double begin, double end);
	
	public final static native double lengthToLevel(SorHandle sor, double length);
	
	public final static native double getEventLossThreshold(SorHandle sor);

	public final static native double getEndOfFiberThreshold(SorHandle sor);
	
	public final static native double getReflectanceThreshold(SorHandle sor);
	
	public final static native double getFiberLossThreshold(SorHandle sor);
	
	public final static native double[] getApproximationLine(SorHandle sor, double begin, double end);
	
	/**
	 * Takes the five positions left to right, as both callers pass them: the left arm markers,
	 * the center as position, then the right arm markers.
	 */
	public final static native void setEventDistanceAndMarkers(SorHandle sor, int eventNumber, final double leftOuter,
	  final double leftInner, final double position, final double rightInner, final double rightOuter)
	    throws IndexOutOfBoundsException;

	public final static native void deleteEvent(SorHandle sor, int eventNumber);
	
	public final static native int copyEvent(SorHandle sor, int eventNumber);
	
	/**
	 * Descriptive text fields of the measurement, each read with only the handle.
	 */
	public final static native String getSupplierName(SorHandle sor);

	public final static native String getOtdrMainframeId(SorHandle sor);

	public final static native String getOtdrOpticalModuleId(SorHandle sor);
	
	public final static native String getOtdrOpticalModuleSn(SorHandle sor);

	public final static native String getOtdrMainframeSn(SorHandle sor);
	
	public final static native String getSoftwareRevision(SorHandle sor);

	public final static native String getOtherInfo(SorHandle sor);
	
	public final static native String getOriginatingLocation(SorHandle sor);

	public final static native String getTerminatingLocation(SorHandle sor);
	
	public final static native String getCableCode(SorHandle sor);

	public final static native String getCondition(SorHandle sor);

	public final static native String getTraceType(SorHandle sor);
}
