// SorUtils natives: read, deserialize and serialize SR-4731 data.
#include <fstream>
#include <iterator>

#include "sorhandle/sorjni.h"

extern "C" {

JNIEXPORT jobject JNICALL Java_com_rentaria_sor_SorUtils_read(JNIEnv *env, jclass, jstring path) {
	if (!path) return sorjni::throwNew(env, "java/lang/NullPointerException", "rawFilePath"), nullptr;
	const char *chars = env->GetStringUTFChars(path, nullptr);
	std::ifstream in(chars, std::ios::binary);
	env->ReleaseStringUTFChars(path, chars);
	if (!in) return sorjni::throwNew(env, "java/io/FileNotFoundException", "cannot open the SOR file"), nullptr;
	std::vector<uint8_t> bytes((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
	return sorjni::parseToHandle(env, bytes.data(), bytes.size());
}

JNIEXPORT jobject JNICALL Java_com_rentaria_sor_SorUtils_deserialize(JNIEnv *env, jclass, jbyteArray raw) {
	if (!raw) return sorjni::throwNew(env, "java/lang/NullPointerException", "rawData"), nullptr;
	std::vector<uint8_t> bytes(env->GetArrayLength(raw));
	env->GetByteArrayRegion(raw, 0, bytes.size(), reinterpret_cast<jbyte *>(bytes.data()));
	return sorjni::parseToHandle(env, bytes.data(), bytes.size());
}

JNIEXPORT jbyteArray JNICALL Java_com_rentaria_sor_SorUtils_serialize(JNIEnv *env, jclass, jobject handle) {
	sor::SorData *sor = sorjni::get(env, handle);
	if (!sor) return nullptr;
	std::vector<uint8_t> bytes = sor::serialize(*sor);
	jbyteArray result = env->NewByteArray(bytes.size());
	if (result) env->SetByteArrayRegion(result, 0, bytes.size(), reinterpret_cast<const jbyte *>(bytes.data()));
	return result;
}

}
