/*
 * Draws one sor trace into a fixed 1024x768 bitmap and flattens it to packed RGB bytes. render is
 * the only entry point. It creates the bitmap, then paints the white background, the black grid
 * over the trace's length and level bounds, and the blue trace, in that order so each layer lies
 * over the previous one. Finally it copies the pixels out into a Result.
 */
package com.rentaria.report;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.rentaria.gui.GridDrawer;
import com.rentaria.gui.SorDrawer;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;

public class TraceRenderer {

	final static int WIDTH = 1024;
	final static int HEIGHT = 768;
	
	final static int GRID_COLOR = Color.BLACK;
	final static int TRACE_COLOR = Color.BLUE;
	final static int BACKGROUND_COLOR = Color.WHITE;
	
	/**
	 * Holds width*height*3 bytes, row by row, with red, green and blue per pixel and no alpha.
	 */
	class Result {
		
		Result(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}
		
		final byte[] data;
		final int width;
		final int height;
	}
	
	private Bitmap createBitmap() {
		return Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	}

	private void drawBackground(Canvas canvas) {
		canvas.drawARGB(Color.alpha(BACKGROUND_COLOR), Color.red(BACKGROUND_COLOR), Color.green(BACKGROUND_COLOR),
		  	Color.blue(BACKGROUND_COLOR));
	}

	/**
	 * Puts min/max length on the rectangle's left/right and min/max level on its top/bottom, read
	 * from the native SorInfo calls.
	 */
	private RectF getSorBoundingRect(SorHandle sor) {
		return new RectF((float)SorInfo.getMinLength(sor), (float)SorInfo.getMinLevel(sor), 
		  (float)SorInfo.getMaxLength(sor), (float)SorInfo.getMaxLevel(sor));
	}

	private void drawGrid(SorHandle sor, Bitmap bitmap) {
		GridDrawer gridDrawer = new GridDrawer();
		gridDrawer.setColor(GRID_COLOR);
		gridDrawer.draw(bitmap, getSorBoundingRect(sor));
	}

	private void drawTrace(SorHandle sor, Bitmap bitmap) {
		SorDrawer.draw(sor, 1.0, 1.0, 0, 0, bitmap, TRACE_COLOR);
	}

	/**
	 * Worked example: pixel x=2, y=1 in a 1024-wide bitmap has index 1*1024+2 = 1026, so its red,
	 * green and blue land at 3078, 3079 and 3080; alpha is dropped.
	 */
	private byte[] extract3ByteData(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);	
		final byte[] extracted = new byte[width * 3 * height];
		for(int y = 0; y < height; ++y) {
			for(int x = 0; x < width; ++x) {
				int index = y * width + x;
				int pixel = pixels[index];
				// Channel values above 127 become negative bytes, but the bits are unchanged.
				byte r = (byte)Color.red(pixel);
				byte g = (byte)Color.green(pixel);
				byte b = (byte)Color.blue(pixel);
				extracted[index * 3 + 0] = r;
				extracted[index * 3 + 1] = g;
				extracted[index * 3 + 2] = b;
			}
		}
		return extracted;
	}
	
	public Result render(SorHandle sor) {
		Bitmap bitmap = createBitmap();
		Canvas canvas = new Canvas(bitmap);
		drawBackground(canvas);
		drawGrid(sor, bitmap);
		drawTrace(sor, bitmap);
		return new Result(extract3ByteData(bitmap), bitmap.getWidth(), bitmap.getHeight());
	}
}
