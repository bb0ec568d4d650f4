// SorDrawer natives: draws the trace polyline over a bitmap's pixels.
#include <algorithm>
#include <cmath>
#include <vector>

#include "sorhandle/sorjni.h"

namespace {

const int ARGB_8888 = 3; // Bitmap.Config.ordinal()

// Byte offsets of red, green, blue and alpha in the pixels Bitmap.copyPixelsToBuffer gives: R, G, B, A
// on Android; a host's Bitmap may order them otherwise, so a 1x1 bitmap shows the order.
void channelOffsets(JNIEnv *env, int offsets[4]) {
	const int android[4] = {0, 1, 2, 3};
	std::copy(android, android + 4, offsets);
	uint8_t pixel[4] = {0, 0, 0, 0};
	jclass bitmapClass = env->FindClass("android/graphics/Bitmap");
	jclass configClass = env->FindClass("android/graphics/Bitmap$Config");
	if (bitmapClass && configClass) {
		jobject config = env->GetStaticObjectField(configClass, env->GetStaticFieldID(configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
		jobject bitmap = env->CallStaticObjectMethod(bitmapClass, env->GetStaticMethodID(bitmapClass, "createBitmap",
		    "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), 1, 1, config);
		if (bitmap && !env->ExceptionCheck()) {
			env->CallVoidMethod(bitmap, env->GetMethodID(bitmapClass, "setPixel", "(III)V"), 0, 0, (jint)0xFF112233);
			env->CallVoidMethod(bitmap, env->GetMethodID(bitmapClass, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"),
			    env->NewDirectByteBuffer(pixel, 4));
		}
	}
	if (env->ExceptionCheck()) env->ExceptionClear();
	const uint8_t marks[4] = {0x11, 0x22, 0x33, 0xFF};
	int found[4] = {-1, -1, -1, -1};
	for (int c = 0; c < 4; ++c)
		for (int k = 0; k < 4; ++k)
			if (pixel[k] == marks[c]) found[c] = k;
	if (std::find(found, found + 4, -1) == found + 4) std::copy(found, found + 4, offsets);
}

struct Canvas {
	uint8_t *pixels; // premultiplied
	int width, height;
	uint8_t r, g, b, a;
	int offsets[4]; // of r, g, b, a in a pixel

	void plot(int x, int y) {
		uint8_t *p = pixels + ((size_t)y * width + x) * 4;
		int keep = 255 - a;
		const uint8_t colour[3] = {r, g, b};
		for (int c = 0; c < 3; ++c) p[offsets[c]] = (uint8_t)((colour[c] * a + p[offsets[c]] * keep) / 255);
		p[offsets[3]] = (uint8_t)(a + p[offsets[3]] * keep / 255);
	}

	// Liang-Barsky clipping to the pixel rectangle, then one plot per step.
	void line(double x0, double y0, double x1, double y1) {
		double t0 = 0, t1 = 1, dx = x1 - x0, dy = y1 - y0;
		double p[4] = {-dx, dx, -dy, dy}, q[4] = {x0, width - 1 - x0, y0, height - 1 - y0};
		for (int k = 0; k < 4; ++k) {
			if (p[k] == 0) {
				if (q[k] < 0) return;
			} else {
				double t = q[k] / p[k];
				if (p[k] < 0) t0 = std::max(t0, t);
				else t1 = std::min(t1, t);
			}
		}
		if (t0 > t1) return;
		double ax = x0 + t0 * dx, ay = y0 + t0 * dy, bx = x0 + t1 * dx, by = y0 + t1 * dy;
		int steps = (int)std::ceil(std::max(std::fabs(bx - ax), std::fabs(by - ay)));
		for (int k = 0; k <= steps; ++k) {
			double f = steps ? (double)k / steps : 0;
			int x = (int)std::lround(ax + (bx - ax) * f), y = (int)std::lround(ay + (by - ay) * f);
			if (x >= 0 && x < width && y >= 0 && y < height) plot(x, y);
		}
	}
};

} // namespace

extern "C" JNIEXPORT void JNICALL Java_com_rentaria_gui_SorDrawer_fillBitmapBuffer(
    JNIEnv *env, jclass, jobject h, jdouble xScale, jdouble yScale, jdouble xOrigin, jdouble yOrigin,
    jobject buffer, jint pixelFormat, jint width, jint height, jint color) {
	sor::SorData *s = sorjni::get(env, h);
	if (!s) return;
	uint8_t *pixels = buffer ? static_cast<uint8_t *>(env->GetDirectBufferAddress(buffer)) : nullptr;
	if (!pixels || pixelFormat != ARGB_8888 || env->GetDirectBufferCapacity(buffer) < (jlong)width * height * 4) {
		sorjni::throwNew(env, "java/lang/IllegalArgumentException", "a direct ARGB_8888 pixel buffer is expected");
		return;
	}
	Canvas canvas{pixels, width, height, (uint8_t)(color >> 16), (uint8_t)(color >> 8), (uint8_t)color, (uint8_t)(color >> 24), {}};
	channelOffsets(env, canvas.offsets);
	double minLength = s->minLength(), maxLength = s->maxLength(), minLevel, maxLevel;
	s->levelExtent(minLevel, maxLevel);
	auto px = [&](size_t i) { return ((s->sampleKm(i) - minLength) / (maxLength - minLength) - xOrigin) / xScale * width; };
	auto py = [&](size_t i) { return ((maxLevel - s->level(i)) / (maxLevel - minLevel) - yOrigin) / yScale * height; };
	double x0 = px(0), y0 = py(0);
	for (size_t i = 1; i < s->pointsCount(); ++i) {
		double x1 = px(i), y1 = py(i);
		canvas.line(x0, y0, x1, y1);
		x0 = x1;
		y0 = y1;
	}
}

// As SorDrawer's fallback does: the bitmap's pixels into a direct buffer, the same fill, back into the bitmap.
extern "C" JNIEXPORT void JNICALL Java_com_rentaria_gui_SorDrawer_drawBitmap(
    JNIEnv *env, jclass cls, jobject h, jdouble xScale, jdouble yScale, jdouble xOrigin, jdouble yOrigin,
    jobject bitmap, jint color) {
	if (!bitmap) return sorjni::throwNew(env, "java/lang/NullPointerException", "bitmap");
	jclass bitmapClass = env->GetObjectClass(bitmap);
	auto call = [&](const char *name) { return env->CallIntMethod(bitmap, env->GetMethodID(bitmapClass, name, "()I")); };
	jint width = call("getWidth"), height = call("getHeight");
	std::vector<uint8_t> pixels((size_t)call("getRowBytes") * height);
	jobject config = env->CallObjectMethod(bitmap, env->GetMethodID(bitmapClass, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
	jint format = config ? env->CallIntMethod(config, env->GetMethodID(env->GetObjectClass(config), "ordinal", "()I")) : -1;
	jmethodID copy = env->GetMethodID(bitmapClass, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V");
	env->CallVoidMethod(bitmap, copy, env->NewDirectByteBuffer(pixels.data(), pixels.size()));
	if (env->ExceptionCheck()) return;
	Java_com_rentaria_gui_SorDrawer_fillBitmapBuffer(env, cls, h, xScale, yScale, xOrigin, yOrigin,
	    env->NewDirectByteBuffer(pixels.data(), pixels.size()), format, width, height, color);
	if (env->ExceptionCheck()) return;
	copy = env->GetMethodID(bitmapClass, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
	env->CallVoidMethod(bitmap, copy, env->NewDirectByteBuffer(pixels.data(), pixels.size()));
}
