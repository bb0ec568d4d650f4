// TraceReporter natives: the JNI glue over the treport library. Handles are native pointers;
// failures answer 0 or null.
#include <jni.h>

#include <new>

#include "treport/treport.h"

namespace {

std::string string(JNIEnv *env, jstring value) {
	if (!value) return std::string();
	const char *chars = env->GetStringUTFChars(value, nullptr);
	std::string result(chars ? chars : "");
	if (chars) env->ReleaseStringUTFChars(value, chars);
	return result;
}

std::vector<uint8_t> bytes(JNIEnv *env, jbyteArray array) {
	std::vector<uint8_t> result(array ? env->GetArrayLength(array) : 0);
	if (array) env->GetByteArrayRegion(array, 0, result.size(), reinterpret_cast<jbyte *>(result.data()));
	return result;
}

treport::TraceReporter *reporter(jlong handle) { return reinterpret_cast<treport::TraceReporter *>(handle); }
treport::TracesList *list(jlong handle) { return reinterpret_cast<treport::TracesList *>(handle); }

} // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_rentaria_report_TraceReporter_makeTraceReporter(JNIEnv *env, jclass,
		jstring fontFile, jint embedFont, jint plotResolution, jint pageOrientation) {
	if (!fontFile) return 0;
	return reinterpret_cast<jlong>(new (std::nothrow) treport::TraceReporter{string(env, fontFile), embedFont,
		pageOrientation, {}});
}

JNIEXPORT jlong JNICALL Java_com_rentaria_report_TraceReporter_makeTracesList(JNIEnv *, jclass) {
	return reinterpret_cast<jlong>(new (std::nothrow) treport::TracesList());
}

JNIEXPORT jlong JNICALL Java_com_rentaria_report_TraceReporter_makeExternalDataTraceRendererWithoutMetrics(
		JNIEnv *env, jclass, jbyteArray pixels, jint width, jint height) {
	if (!pixels || width <= 0 || height <= 0 || env->GetArrayLength(pixels) != jlong(width) * height * 3) return 0;
	return reinterpret_cast<jlong>(new (std::nothrow) treport::TraceRenderer{bytes(env, pixels), width, height});
}

JNIEXPORT jint JNICALL Java_com_rentaria_report_TraceReporter_addTraceToTracesList(JNIEnv *env, jclass,
		jlong tracesList, jbyteArray data, jstring traceName, jlong renderer) {
	treport::TraceRenderer *traceRenderer = reinterpret_cast<treport::TraceRenderer *>(renderer);
	if (!tracesList || !data || !renderer) return delete traceRenderer, 0;
	std::vector<uint8_t> sor = bytes(env, data);
	return treport::addTrace(*list(tracesList), sor.data(), sor.size(), string(env, traceName), traceRenderer);
}

JNIEXPORT jint JNICALL Java_com_rentaria_report_TraceReporter_generateFullReport(JNIEnv *, jclass,
		jlong report, jlong tracesList) {
	return report && tracesList && treport::generateFullReport(*reporter(report), *list(tracesList));
}

JNIEXPORT jint JNICALL Java_com_rentaria_report_TraceReporter_generateBriefReport(JNIEnv *, jclass,
		jlong report, jlong tracesList) {
	return report && tracesList && treport::generateBriefReport(*reporter(report), *list(tracesList));
}

JNIEXPORT jbyteArray JNICALL Java_com_rentaria_report_TraceReporter_serializeTraceReport(JNIEnv *env, jclass,
		jlong report) {
	if (!report || reporter(report)->pdf.empty()) return nullptr;
	const std::vector<uint8_t> &pdf = reporter(report)->pdf;
	jbyteArray result = env->NewByteArray(pdf.size());
	if (result) env->SetByteArrayRegion(result, 0, pdf.size(), reinterpret_cast<const jbyte *>(pdf.data()));
	return result;
}

JNIEXPORT void JNICALL Java_com_rentaria_report_TraceReporter_freeTraceReporter(JNIEnv *, jclass, jlong report) {
	delete reporter(report);
}

JNIEXPORT void JNICALL Java_com_rentaria_report_TraceReporter_freeTracesList(JNIEnv *, jclass, jlong tracesList) {
	delete list(tracesList);
}

}
