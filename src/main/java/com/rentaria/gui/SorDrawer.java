/*
 * Renders a SorHandle into an Android Bitmap through native code, using the given scale, origin
 * and colour. Loading the class loads the native libraries and records whether jnigraphics is
 * present, and that flag selects the drawing path in draw.
 */
package com.rentaria.gui;

import android.graphics.Bitmap;

import com.rentaria.sor.SorHandle;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SorDrawer {
	
	static boolean isJnigraphicsLibraryAvailable;
	
	private static native void drawBitmap(
		SorHandle sorHandle, double xScale, double yScale, double xOrigin, double yOrigin, 
		Bitmap bitmap, int color
	);
 	private static native void fillBitmapBuffer(
 		SorHandle sorHandle, double xScale, double yScale, double xOrigin, double yOrigin, 
		ByteBuffer pixelsBuffer, int pixelFormat, int width, int height, int color
	);
	
	static {
 		SorHandle.load();
		tryLoadJnigraphicsLibrary();
		System.loadLibrary("sorhandle");
		System.loadLibrary("sordrawer");
	}
	
	/**
	 * A missing jnigraphics library is caught and recorded, while the libraries loaded after it
	 * are not guarded.
	 */
	private static void tryLoadJnigraphicsLibrary() {
		try {
			System.loadLibrary("jnigraphics");
			isJnigraphicsLibraryAvailable = true;
		}
		catch (UnsatisfiedLinkError e) {
			isJnigraphicsLibraryAvailable = false;
		}
	}

 	public static void draw(
 		SorHandle sorHandle, double xScale, double yScale, double xOrigin, double yOrigin, 
 		Bitmap bitmap, int color
 	) {
 		// Without jnigraphics the native code works on a copy of the pixels in a direct buffer:
 		// copy out, draw, rewind because the first copy advanced the position, then copy back. The
 		// Bitmap.Config ordinal tells the native side the pixel format.
 		if (isJnigraphicsLibraryAvailable) {
 			drawBitmap(sorHandle, xScale, yScale, xOrigin, yOrigin, bitmap, color);
 		}
 		else {
 			ByteBuffer pixelsBuffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
 			bitmap.copyPixelsToBuffer(pixelsBuffer);
 			fillBitmapBuffer(
 				sorHandle, xScale, yScale, xOrigin, yOrigin, 
 				pixelsBuffer, bitmap.getConfig().ordinal(), bitmap.getWidth(), bitmap.getHeight(), color
 			);
 			((Buffer)pixelsBuffer).rewind();
 			bitmap.copyPixelsFromBuffer(pixelsBuffer);
 		}
	}

}
