// SorDrawer natives: draws the trace polyline over a bitmap's pixels (the pixel-buffer path).
#include <algorithm>
#include <cmath>

#include "sorhandle/sorjni.h"

namespace {

const int ARGB_8888 = 3; // Bitmap.Config.ordinal()

struct Canvas {
	uint8_t *pixels; // R, G, B, A premultiplied
	int width, height;
	uint8_t r, g, b, a;

	void plot(int x, int y) {
		uint8_t *p = pixels + ((size_t)y * width + x) * 4;
		int keep = 255 - a;
		p[0] = (uint8_t)((r * a + p[0] * keep) / 255);
		p[1] = (uint8_t)((g * a + p[1] * keep) / 255);
		p[2] = (uint8_t)((b * a + p[2] * keep) / 255);
		p[3] = (uint8_t)(a + p[3] * keep / 255);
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
	Canvas canvas{pixels, width, height, (uint8_t)(color >> 16), (uint8_t)(color >> 8), (uint8_t)color, (uint8_t)(color >> 24)};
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
