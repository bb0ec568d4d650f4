// JNI glue shared by the SOR libraries: SorHandle <-> sor::SorData and exception helpers.
#ifndef SORHANDLE_SORJNI_H
#define SORHANDLE_SORJNI_H

#include <jni.h>

#include "sor.h"

namespace sorjni {

// Throws a new exception of the given class; returns nothing useful, for `return throwNew(...), 0`.
void throwNew(JNIEnv *env, const char *className, const char *message);
// The data of a SorHandle; null with a pending NullPointerException or SorHandle$ExpiredException.
sor::SorData *get(JNIEnv *env, jobject sorHandle);
// A new SorHandle owning data (freed by its finalizer); null with a pending exception on failure.
jobject newHandle(JNIEnv *env, sor::SorData *data);
// Parses bytes into a new SorHandle; null with a pending java.io.EOFException on invalid data.
jobject parseToHandle(JNIEnv *env, const uint8_t *data, size_t size);

} // namespace sorjni

#endif
