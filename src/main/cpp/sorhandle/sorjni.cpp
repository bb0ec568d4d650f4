// JNI glue shared by the SOR libraries, and the SorHandle natives.
#include "sorjni.h"

namespace sorjni {

void throwNew(JNIEnv *env, const char *className, const char *message) {
	jclass cls = env->FindClass(className);
	if (cls) env->ThrowNew(cls, message);
}

sor::SorData *get(JNIEnv *env, jobject sorHandle) {
	if (!sorHandle) {
		throwNew(env, "java/lang/NullPointerException", "sorHandle");
		return nullptr;
	}
	jclass cls = env->GetObjectClass(sorHandle);
	if (env->GetBooleanField(sorHandle, env->GetFieldID(cls, "isExpired", "Z"))) {
		throwNew(env, "com/rentaria/sor/SorHandle$ExpiredException", "Sor data handle is expired");
		return nullptr;
	}
	return reinterpret_cast<sor::SorData *>(env->GetLongField(sorHandle, env->GetFieldID(cls, "sorData", "J")));
}

jobject newHandle(JNIEnv *env, sor::SorData *data) {
	jclass cls = env->FindClass("com/rentaria/sor/SorHandle");
	jobject handle = cls ? env->NewObject(cls, env->GetMethodID(cls, "<init>", "(J)V"), reinterpret_cast<jlong>(data)) : nullptr;
	if (!handle) delete data;
	return handle;
}

jobject parseToHandle(JNIEnv *env, const uint8_t *data, size_t size) {
	try {
		return newHandle(env, sor::parse(data, size));
	} catch (const sor::FormatError &e) {
		throwNew(env, "java/io/EOFException", e.what());
	}
	return nullptr;
}

} // namespace sorjni

extern "C" {

JNIEXPORT jlong JNICALL Java_com_rentaria_sor_SorHandle_cloneSorData(JNIEnv *, jclass, jlong data) {
	return reinterpret_cast<jlong>(new sor::SorData(*reinterpret_cast<sor::SorData *>(data)));
}

JNIEXPORT void JNICALL Java_com_rentaria_sor_SorHandle_destroySorData(JNIEnv *, jclass, jlong data) {
	delete reinterpret_cast<sor::SorData *>(data);
}

}
