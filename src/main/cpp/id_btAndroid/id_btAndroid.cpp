// Bluetooth transport of the OTDR engine: drives com.rentaria.otdrmeasengine.BluetoothPort through
// JNI. Loaded after otdrmeasengine; JNI_OnLoad caches the class with the app's class loader and
// registers the opener with the engine.
#include <jni.h>

#include <unistd.h>

#include <chrono>
#include <stdexcept>
#include <string>

#include "otdrmeasengine/link.h"

namespace {

JavaVM *vm = nullptr;
jclass portClass = nullptr;
jmethodID constructor, connectMethod, writeMethod, readMethod, readAllMethod, disconnectMethod;

JNIEnv *attach() {
    JNIEnv *env = nullptr;
    vm->AttachCurrentThread(reinterpret_cast<void **>(&env), nullptr);
    return env;
}

// Turns a pending Java exception into a std::runtime_error.
void check(JNIEnv *env) {
    jthrowable thrown = env->ExceptionOccurred();
    if (thrown == nullptr) {
        return;
    }
    env->ExceptionClear();
    jmethodID toString = env->GetMethodID(env->FindClass("java/lang/Object"), "toString", "()Ljava/lang/String;");
    jstring text = (jstring) env->CallObjectMethod(thrown, toString);
    const char *chars = env->GetStringUTFChars(text, nullptr);
    std::string message(chars);
    env->ReleaseStringUTFChars(text, chars);
    throw std::runtime_error(message);
}

class BluetoothLink : public otdr::Link {
public:
    explicit BluetoothLink(const std::string &address) {
        JNIEnv *env = attach();
        jobject created = env->NewObject(portClass, constructor, env->NewStringUTF(address.c_str()));
        check(env);
        port = env->NewGlobalRef(created);
        env->CallVoidMethod(port, connectMethod);
        try {
            check(env);
        } catch (...) {
            env->DeleteGlobalRef(port);
            throw;
        }
    }

    ~BluetoothLink() override {
        JNIEnv *env = attach();
        if (env == nullptr) {
            return; // the VM is gone: the engine's link is destroyed as the process exits
        }
        env->CallVoidMethod(port, disconnectMethod);
        env->ExceptionClear();
        env->DeleteGlobalRef(port);
    }

    void write(const std::string &bytes) override {
        JNIEnv *env = attach();
        jbyteArray array = env->NewByteArray(bytes.size());
        env->SetByteArrayRegion(array, 0, bytes.size(), (const jbyte *) bytes.data());
        env->CallVoidMethod(port, writeMethod, array);
        env->DeleteLocalRef(array);
        check(env);
    }

    size_t read(uint8_t *buffer, size_t size, int timeoutMs) override {
        JNIEnv *env = attach();
        jbyteArray array = env->NewByteArray(size);
        auto deadline = std::chrono::steady_clock::now() + std::chrono::milliseconds(timeoutMs);
        jint n = 0;
        while (true) {
            n = env->CallIntMethod(port, readMethod, array);
            check(env);
            if (n > 0 || std::chrono::steady_clock::now() >= deadline) {
                break;
            }
            usleep(20000); // BluetoothPort.read does not wait
        }
        if (n > 0) {
            env->GetByteArrayRegion(array, 0, n, (jbyte *) buffer);
        }
        env->DeleteLocalRef(array);
        return n > 0 ? n : 0;
    }

    void readAll(uint8_t *buffer, size_t size) override {
        JNIEnv *env = attach();
        jbyteArray array = env->NewByteArray(size);
        env->CallVoidMethod(port, readAllMethod, array);
        check(env);
        env->GetByteArrayRegion(array, 0, size, (jbyte *) buffer);
        env->DeleteLocalRef(array);
    }

private:
    jobject port;
};

otdr::Link *open(const std::string &address) {
    return new BluetoothLink(address);
}

} // namespace

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *) {
    vm = javaVm;
    JNIEnv *env = nullptr;
    if (vm->GetEnv(reinterpret_cast<void **>(&env), JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass found = env->FindClass("com/rentaria/otdrmeasengine/BluetoothPort");
    if (found == nullptr) {
        return JNI_ERR;
    }
    portClass = (jclass) env->NewGlobalRef(found);
    constructor = env->GetMethodID(portClass, "<init>", "(Ljava/lang/String;)V");
    connectMethod = env->GetMethodID(portClass, "connect", "()V");
    writeMethod = env->GetMethodID(portClass, "write", "([B)V");
    readMethod = env->GetMethodID(portClass, "read", "([B)I");
    readAllMethod = env->GetMethodID(portClass, "readAll", "([B)V");
    disconnectMethod = env->GetMethodID(portClass, "disconnect", "()V");
    otdr::setBluetoothOpener(open);
    return JNI_VERSION_1_6;
}
