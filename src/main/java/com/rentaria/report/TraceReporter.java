/*
 * Turns named sor blobs into a serialized trace report through a native reporting library. Each
 * entry's sor bytes are deserialized, drawn by TraceRenderer into RGB pixels, wrapped in a native
 * renderer handle and added with its name to a native traces list. A native reporter then
 * generates a full (landscape) or brief (portrait) report and serializes it to bytes. Native
 * handles are plain longs where zero means failure, and a font copied once into app storage
 * supplies the path the reporter is created with.
 */
package com.rentaria.report;

import android.content.Context;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.R;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorUtils;
import com.rentaria.utils.common.StreamUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class TraceReporter {

	public static final class ReportEntry {
		
		public ReportEntry(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}
		
		public final String name;
		public final byte[] data;
	}
	
	/**
	 * Lets generateReport share setup and cleanup while the caller picks the native generate call;
	 * false means generation failed.
	 */
	private interface GenerateReportCommand {
		boolean generate(long reportHandle, long tracesListHandle);
	}
	
	private static native long makeTraceReporter(String fontFileName, int embedFont, int plotResolution, int pageOrientation);
	private static native long makeTracesList();
	private static native long makeExternalDataTraceRendererWithoutMetrics(byte[] pixelData, int traceWidth, int traceHeight);
	private static native int addTraceToTracesList(long tracesListHandle, byte[] data, String traceName, long traceRendererHandle);
	private static native int generateFullReport(long reportHandle, long tracesListHandle);
	private static native int generateBriefReport(long reportHandle, long tracesListHandle);
	private static native byte[] serializeTraceReport(long reportHandle);
	private static native void freeTraceReporter(long reportHandle);
	private static native void freeTracesList(long tracesListHandle);
	
	static {
		// Calling SorHandle.load() runs SorHandle's static block, loading its libraries before
		// treport and treportc.
		SorHandle.load();
		System.loadLibrary("treport"); 
		System.loadLibrary("treportc"); 
	}

	/**
	 * The plot resolution passed is the pixel count, 1024*768 = 786432.
	 */
	private final static int PLOT_RESOLUTION = TraceRenderer.HEIGHT * TraceRenderer.WIDTH; 
	
	private static int DONT_EMBED_FONT;
	private static int EMBED_FONT;
	private static int EMBED_FONT_SUBSET;
	
	private static int PORTRAIT_PAGE_ORIENTATION;
	private static int LANDSCAPE_PAGE_ORIENTATION;
	
	static {
		// Passed as raw ints to makeTraceReporter for font embedding and page orientation.
		DONT_EMBED_FONT = 0;
		EMBED_FONT = 1;
		EMBED_FONT_SUBSET = 2;
		
		PORTRAIT_PAGE_ORIENTATION = 0;
		LANDSCAPE_PAGE_ORIENTATION = 1;
	}
	
	/**
	 * Turns serialized sor bytes into a native renderer handle. Unreadable sor data ends in
	 * ReportException, a zero handle in IllegalStateException.
	 */
	private static long makeTraceRenderer(byte[] sorData) throws ReportException {
		// convert byte[] to SorHandle, then draw the trace into an intermediate bitmap
		try {
			SorHandle sor = SorUtils.deserialize(sorData);
			TraceRenderer traceRenderer = new TraceRenderer();
			TraceRenderer.Result traceRendererResult = traceRenderer.render(sor); 
			// The native renderer receives only the pixels and their size; the sor bytes go
			// separately to addTraceToTracesList.
			long rendererHandle = makeExternalDataTraceRendererWithoutMetrics(traceRendererResult.data, 
			  traceRendererResult.width, traceRendererResult.height);
			if(rendererHandle == 0) {
				throw new IllegalStateException("was unable to make native trace renderer");
			}
			return rendererHandle;
		}
		catch(EOFException exc) {
			// An EOFException from deserialize means the sor bytes ended before a full sor was
			// read.
			throw new ReportException("can't serialize sor");
		}
	}
	
	private byte[] generateReport(List<ReportEntry> entries, int pageOrientation, 
			GenerateReportCommand generateCommand) throws ReportException {
		// Handles start at 0 so the finally block frees only those actually created, even when a
		// later step throws.
		long reportHandle = 0;
		long tracesListHandle = 0;
		byte[] reportData;
		try {
			// Copies the font on the first report only; later calls reuse the existing file.
			final File copiedFont = copyFontToInternalStorageIfRequired();
			reportHandle = makeTraceReporter(copiedFont.toString(), EMBED_FONT_SUBSET, PLOT_RESOLUTION, 
			  pageOrientation); 
			if(reportHandle == 0) {
				throw new IllegalStateException("can't create reporter");
			}
			tracesListHandle = makeTracesList();
			if (tracesListHandle == 0) {
				throw new IllegalStateException("can't create traces list");
			}
			// Entries are added in list order; an empty list goes straight on to generation.
			for (ReportEntry traceData : entries) {
				final long traceRendererHandle = makeTraceRenderer(traceData.data);
				if(traceRendererHandle == 0) {
					throw new IllegalStateException("can't create trace renderer");
				}
				// The native add returns 0 on failure.
				if (addTraceToTracesList(tracesListHandle, traceData.data, traceData.name,
				  traceRendererHandle) == 0) {
					throw new ReportException("can't add trace to traces list; broken sor data ?"); 
				}
			}
			if (!generateCommand.generate(reportHandle, tracesListHandle)) {
				throw new ReportException("error during report generation");
			}
			reportData = serializeTraceReport(reportHandle);
			if (reportData == null) {
				throw new ReportException("can't serialize report");
			}
		} finally {
			// The traces list is freed before the reporter; both helpers skip zero handles.
			freeTracesListIfRequired(tracesListHandle);
			freeTraceReporterIfRequired(reportHandle);
		}
		return reportData;
	}
	
	/**
	 * Full reports use landscape pages.
	 */
	public byte[] generateFullReport(List<ReportEntry> entries) throws ReportException {
		return generateReport(entries, LANDSCAPE_PAGE_ORIENTATION, new GenerateReportCommand() {
			
			@Override
			public boolean generate(long reportHandle, long tracesListHandle) {
				return TraceReporter.generateFullReport(reportHandle, tracesListHandle) != 0;
			}
		});
	}

	/**
	 * Brief reports use portrait pages.
	 */
	public byte[] generateBriefReport(List<ReportEntry> entries) throws ReportException {
		return generateReport(entries, PORTRAIT_PAGE_ORIENTATION, new GenerateReportCommand() {
			
			@Override
			public boolean generate(long reportHandle, long tracesListHandle) {
				return TraceReporter.generateBriefReport(reportHandle, tracesListHandle) != 0;
			}
		});
	}
	
	private void freeTraceReporterIfRequired(long reportHandle) {
		if (reportHandle != 0) {
			freeTraceReporter(reportHandle);
		}
	}

	private void freeTracesListIfRequired(long tracesListHandle) {
		if (tracesListHandle != 0) {
			freeTracesList(tracesListHandle);
		}
	}

	/**
	 * Reuses report_font.ttf in getFilesDir when it exists as a regular file, otherwise copies the
	 * raw font resource there. openFileOutput writes into that same files directory, so the
	 * returned File points at the copy.
	 */
	private File copyFontToInternalStorageIfRequired() throws ReportException {
		Application application = Application.current();
		final File storagePath = application.getFilesDir();
		final File font = new File(storagePath, "report_font.ttf");
		if (!font.exists() || !font.isFile()) {
			InputStream input = null;
			OutputStream output = null;
			try {
				input = application.getResources().openRawResource(R.raw.cour);
				output = application.openFileOutput("report_font.ttf", Context.MODE_PRIVATE);
				StreamUtils.copyStreams(input, output);
			} catch (IOException exc) {
				// Removes a partly written file so the next call copies again instead of reusing a
				// broken font.
				font.delete();
				throw new ReportException("can't put font to internal storage", exc);
			} finally {
				// Both streams are closed whether or not copying worked; either may still be null.
				StreamUtils.closeIfPossible(input);
				StreamUtils.closeIfPossible(output);
			}
		}
		return font;
	}
}
