// OTDR measurement engine: OtdrMeasEngine$Native over a byte link to the device (TCP here,
// Bluetooth through id_btAndroid).
//
// Protocol, one command line per request, each answered by one line:
//   ID                   -> OK <mainframe id>;<mainframe serial>;<optical module serial>
//   LIST <parameter>     -> OK <entry>;<entry>;...       (parameter: the Java enum name)
//   GET <parameter>      -> OK <selected index, or 0/1 for the flags>
//   SET <parameter> <n>  -> OK
//   AUTO                 -> OK SUCCESS | OK NO_FIBER | OK FAIL
//   MEASURE              -> OK <size>, followed by <size> bytes of an SR-4731 file
// A failed request is answered with "ERR <message>".
#include <jni.h>

#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#include <cerrno>
#include <chrono>
#include <cstdio>
#include <cstring>
#include <ctime>
#include <fstream>
#include <map>
#include <memory>
#include <mutex>
#include <stdexcept>
#include <string>
#include <vector>

#include "otdrmeasengine/link.h"
#include "sorhandle/sorjni.h"

namespace {

// An "ERR" answer: the link itself is still fine.
struct DeviceError : std::runtime_error {
    explicit DeviceError(const std::string &message) : std::runtime_error(message) {}
};

class TcpLink : public otdr::Link {
public:
    TcpLink(const std::string &host, int port) : fd(-1) {
        addrinfo hints = {};
        hints.ai_family = AF_UNSPEC;
        hints.ai_socktype = SOCK_STREAM;
        addrinfo *addresses = nullptr;
        int rc = getaddrinfo(host.c_str(), std::to_string(port).c_str(), &hints, &addresses);
        if (rc != 0) {
            throw std::runtime_error("cannot resolve " + host + ": " + gai_strerror(rc));
        }
        std::string error = "no address";
        for (addrinfo *a = addresses; a != nullptr && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
                error = strerror(errno);
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(addresses);
        if (fd < 0) {
            throw std::runtime_error("cannot connect to " + host + ":" + std::to_string(port) + ": " + error);
        }
    }

    ~TcpLink() override { close(fd); }

    void write(const std::string &bytes) override {
        size_t done = 0;
        while (done < bytes.size()) {
            ssize_t n = send(fd, bytes.data() + done, bytes.size() - done, MSG_NOSIGNAL);
            if (n <= 0) {
                throw std::runtime_error(std::string("sending failed: ") + strerror(errno));
            }
            done += n;
        }
    }

    size_t read(uint8_t *buffer, size_t size, int timeoutMs) override {
        pollfd p = {fd, POLLIN, 0};
        int rc = poll(&p, 1, timeoutMs);
        if (rc < 0) {
            throw std::runtime_error(std::string("receiving failed: ") + strerror(errno));
        }
        if (rc == 0) {
            return 0;
        }
        ssize_t n = recv(fd, buffer, size, 0);
        if (n <= 0) {
            throw std::runtime_error("the device closed the connection");
        }
        return n;
    }

    void readAll(uint8_t *buffer, size_t size) override {
        for (size_t got = 0; got < size;) {
            size_t n = read(buffer + got, size - got, 10000);
            if (n == 0) {
                throw std::runtime_error("no data from the device");
            }
            got += n;
        }
    }

private:
    int fd;
};

std::recursive_timed_mutex mutex; // the device link: held through each exchange, a measurement's too
std::unique_ptr<otdr::Link> device;
std::string buffered; // received past the last line read
std::mutex heldMutex; // guards what follows; never held while waiting for the device
std::string lastError = "not connected";
bool measuring = false; // a MEASURE or AUTO has the link
bool disconnectAsked = false; // while measuring
// The device's last answer to each question (ID, LIST x, GET x); a SET x n is held as GET x's answer n.
std::map<std::string, std::string> held;
std::string logPath;
int replyTimeoutS = 10;
int measurementTimeoutS = 600;
otdr::BluetoothOpener bluetoothOpener = nullptr;

void log(const std::string &line) {
    if (logPath.empty()) {
        return;
    }
    if (FILE *f = fopen(logPath.c_str(), "a")) {
        char stamp[32];
        time_t now = time(nullptr);
        strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
        fprintf(f, "%s %s\n", stamp, line.c_str());
        fclose(f);
    }
}

std::string readLine(int timeoutS) {
    auto deadline = std::chrono::steady_clock::now() + std::chrono::seconds(timeoutS);
    size_t end;
    while ((end = buffered.find('\n')) == std::string::npos) {
        auto left = std::chrono::duration_cast<std::chrono::milliseconds>(
                deadline - std::chrono::steady_clock::now()).count();
        if (left <= 0) {
            throw std::runtime_error("no answer from the device");
        }
        uint8_t chunk[4096];
        size_t n = device->read(chunk, sizeof chunk, (int) left);
        buffered.append((const char *) chunk, n);
    }
    std::string line = buffered.substr(0, end);
    buffered.erase(0, end + 1);
    if (!line.empty() && line.back() == '\r') {
        line.pop_back();
    }
    return line;
}

void setLastError(const std::string &error) {
    std::lock_guard<std::mutex> lock(heldMutex);
    lastError = error;
}

// Sends one command and returns the text after "OK ". While a measurement has the link, the
// command does not wait for it: a question gets the answer held, a SET of what is held succeeds,
// anything else fails.
std::string request(const std::string &command, int timeoutS) {
    std::string key = command, value; // held[key] is the answer; value, that of a SET
    if (command.compare(0, 4, "SET ") == 0) {
        size_t space = command.rfind(' ');
        key = "GET " + command.substr(4, space - 4);
        value = command.substr(space + 1);
    } else if (command != "ID" && command.compare(0, 5, "LIST ") != 0 && command.compare(0, 4, "GET ") != 0) {
        key = "";
    }
    std::unique_lock<std::recursive_timed_mutex> link(mutex, std::defer_lock);
    while (!link.try_lock_for(std::chrono::milliseconds(20))) {
        std::lock_guard<std::mutex> lock(heldMutex);
        if (measuring) {
            auto answer = held.find(key);
            if (answer == held.end() || (!value.empty() && value != answer->second)) {
                throw DeviceError("a measurement is running");
            }
            return value.empty() ? answer->second : "";
        }
    }
    if (!device) {
        throw std::runtime_error("not connected");
    }
    log("> " + command);
    std::string answer;
    try {
        device->write(command + "\n");
        answer = readLine(timeoutS);
    } catch (const std::exception &) {
        device.reset(); // the stream is out of step now
        throw;
    }
    log("< " + answer);
    if (answer == "OK" || answer.compare(0, 3, "OK ") == 0) {
        std::string result = answer.size() > 3 ? answer.substr(3) : "";
        std::lock_guard<std::mutex> lock(heldMutex);
        if (!key.empty()) {
            held[key] = value.empty() ? result : value;
        }
        return result;
    }
    throw DeviceError(answer.compare(0, 4, "ERR ") == 0 ? answer.substr(4) : "unexpected answer: " + answer);
}

std::vector<std::string> split(const std::string &text) {
    std::vector<std::string> parts;
    size_t start = 0;
    while (start <= text.size()) {
        size_t end = text.find(';', start);
        if (end == std::string::npos) {
            end = text.size();
        }
        parts.push_back(text.substr(start, end - start));
        start = end + 1;
    }
    return parts;
}

std::string identity(size_t part) {
    std::vector<std::string> parts = split(request("ID", replyTimeoutS));
    if (parts.size() < 3) {
        throw DeviceError("incomplete identity");
    }
    return parts[part];
}

std::string string(JNIEnv *env, jstring s) {
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

std::string parameterName(JNIEnv *env, jobject parameter) {
    if (parameter == nullptr) {
        throw std::runtime_error("no parameter");
    }
    jmethodID name = env->GetMethodID(env->GetObjectClass(parameter), "name", "()Ljava/lang/String;");
    return string(env, (jstring) env->CallObjectMethod(parameter, name));
}

// Runs body; a C++ exception becomes the last error and a java.lang.Exception.
template <typename T, typename F>
T guarded(JNIEnv *env, T failed, F body) {
    try {
        return body();
    } catch (const std::exception &e) {
        setLastError(e.what());
        log(std::string("error: ") + e.what());
        if (!env->ExceptionCheck()) {
            sorjni::throwNew(env, "java/lang/Exception", e.what());
        }
        return failed;
    }
}

bool connected(otdr::Link *opened) {
    device.reset(opened);
    buffered.clear();
    setLastError("");
    std::lock_guard<std::mutex> lock(heldMutex);
    held.clear();
    log("connected");
    return true;
}

void disconnect() {
    if (device) {
        device.reset();
        log("disconnected");
    }
    buffered.clear();
}

// Holds the link through a measurement (MEASURE, AUTO): meanwhile the app's requests answer from
// what is held (see request), and a disconnect asked for is done when it ends.
class Measurement {
public:
    Measurement() : link(mutex) {
        std::lock_guard<std::mutex> lock(heldMutex);
        measuring = true;
    }

    ~Measurement() {
        std::lock_guard<std::mutex> lock(heldMutex);
        measuring = false;
        if (disconnectAsked) {
            disconnect();
        }
        disconnectAsked = false;
    }

private:
    std::lock_guard<std::recursive_timed_mutex> link;
};

} // namespace

void otdr::setBluetoothOpener(BluetoothOpener opener) {
    bluetoothOpener = opener;
}

#define NATIVE(name) JNICALL Java_com_rentaria_otdrmeasengine_OtdrMeasEngine_00024Native_##name

extern "C" {

JNIEXPORT void NATIVE(initLibrary)(JNIEnv *env, jclass, jstring logDir, jstring, jstring etcDir) {
    guarded(env, 0, [&] {
        std::string log = string(env, logDir) + "/reflect.log";
        FILE *f = fopen(log.c_str(), "a");
        if (f == nullptr) {
            throw std::runtime_error("cannot open " + log + ": " + strerror(errno));
        }
        fclose(f);
        std::string configuration = string(env, etcDir) + "/otdrmeasengine.conf";
        std::ifstream in(configuration);
        if (!in) {
            throw std::runtime_error("cannot read " + configuration);
        }
        std::string line;
        while (std::getline(in, line)) {
            size_t equals = line.find('=');
            if (line.empty() || line[0] == '#' || equals == std::string::npos) {
                continue;
            }
            std::string key = line.substr(0, equals);
            int value = atoi(line.c_str() + equals + 1);
            if (key == "reply_timeout_s") {
                replyTimeoutS = value;
            } else if (key == "measurement_timeout_s") {
                measurementTimeoutS = value;
            }
        }
        logPath = log;
        ::log("engine loaded, configuration " + configuration);
        return 0;
    });
}

JNIEXPORT jboolean NATIVE(connectOtdrByTcp)(JNIEnv *env, jclass, jstring host, jint port) {
    std::lock_guard<std::recursive_timed_mutex> lock(mutex);
    device.reset();
    try {
        log("connecting to " + string(env, host) + ":" + std::to_string(port));
        return connected(new TcpLink(string(env, host), port));
    } catch (const std::exception &e) {
        setLastError(e.what());
        log(std::string("error: ") + e.what());
        return false;
    }
}

JNIEXPORT jboolean NATIVE(connectOtdrByBluetooth)(JNIEnv *env, jclass, jstring address) {
    std::lock_guard<std::recursive_timed_mutex> lock(mutex);
    device.reset();
    try {
        log("connecting to Bluetooth device " + string(env, address));
        if (bluetoothOpener == nullptr) {
            throw std::runtime_error("Bluetooth transport not loaded");
        }
        return connected(bluetoothOpener(string(env, address)));
    } catch (const std::exception &e) {
        env->ExceptionClear();
        setLastError(e.what());
        log(std::string("error: ") + e.what());
        return false;
    }
}

JNIEXPORT void NATIVE(disconnectOtdr)(JNIEnv *, jclass) {
    std::unique_lock<std::recursive_timed_mutex> link(mutex, std::defer_lock);
    while (!link.try_lock_for(std::chrono::milliseconds(20))) {
        std::lock_guard<std::mutex> lock(heldMutex);
        if (measuring) {
            disconnectAsked = true; // done when the measurement ends, without waiting for it
            return;
        }
    }
    disconnect();
}

JNIEXPORT jstring NATIVE(getLastOtdrError)(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> lock(heldMutex);
    return env->NewStringUTF(lastError.c_str());
}

JNIEXPORT jstring NATIVE(getOtdrMainframeId)(JNIEnv *env, jclass) {
    return guarded(env, (jstring) nullptr, [&] { return env->NewStringUTF(identity(0).c_str()); });
}

JNIEXPORT jstring NATIVE(getOtdrMainframeSerialNumber)(JNIEnv *env, jclass) {
    return guarded(env, (jstring) nullptr, [&] { return env->NewStringUTF(identity(1).c_str()); });
}

JNIEXPORT jstring NATIVE(getOtdrOpticalModuleSerialNumber)(JNIEnv *env, jclass) {
    return guarded(env, (jstring) nullptr, [&] { return env->NewStringUTF(identity(2).c_str()); });
}

JNIEXPORT jobjectArray NATIVE(getOtdrAvailableMeasurementParameters)(JNIEnv *env, jclass, jobject parameter) {
    return guarded(env, (jobjectArray) nullptr, [&] {
        std::string entries = request("LIST " + parameterName(env, parameter), replyTimeoutS);
        std::vector<std::string> parts = entries.empty() ? std::vector<std::string>() : split(entries);
        jobjectArray result = env->NewObjectArray(parts.size(), env->FindClass("java/lang/String"), nullptr);
        for (size_t i = 0; i < parts.size(); ++i) {
            jstring entry = env->NewStringUTF(parts[i].c_str());
            env->SetObjectArrayElement(result, i, entry);
            env->DeleteLocalRef(entry);
        }
        return result;
    });
}

JNIEXPORT jint NATIVE(getOtdrSelectedMeasurementParameterIndex)(JNIEnv *env, jclass, jobject parameter) {
    return guarded(env, (jint) -1, [&] {
        return (jint) std::stoi(request("GET " + parameterName(env, parameter), replyTimeoutS));
    });
}

JNIEXPORT void NATIVE(setOtdrSelectedMeasurementParameterIndex)(JNIEnv *env, jclass, jobject parameter, jint index) {
    guarded(env, 0, [&] {
        request("SET " + parameterName(env, parameter) + " " + std::to_string(index), replyTimeoutS);
        return 0;
    });
}

JNIEXPORT jboolean NATIVE(getOtdrSelectedMeasurementParameterBooleanValue)(JNIEnv *env, jclass, jobject parameter) {
    return guarded(env, (jboolean) false, [&] {
        return (jboolean) (request("GET " + parameterName(env, parameter), replyTimeoutS) == "1");
    });
}

JNIEXPORT void NATIVE(setOtdrSelectedMeasurementParameterBooleanValue)(JNIEnv *env, jclass, jobject parameter, jboolean value) {
    guarded(env, 0, [&] {
        request("SET " + parameterName(env, parameter) + (value ? " 1" : " 0"), replyTimeoutS);
        return 0;
    });
}

JNIEXPORT jobject NATIVE(selectParametersAutomatically)(JNIEnv *env, jclass) {
    return guarded(env, (jobject) nullptr, [&] {
        Measurement measurement;
        std::string result = request("AUTO", measurementTimeoutS);
        if (result != "SUCCESS" && result != "NO_FIBER" && result != "FAIL") {
            throw DeviceError("unknown selection result: " + result);
        }
        const char *type = "Lcom/rentaria/otdrmeasengine/OtdrMeasEngine$SettingAutomaticParametersResult;";
        jclass results = env->FindClass("com/rentaria/otdrmeasengine/OtdrMeasEngine$SettingAutomaticParametersResult");
        return env->GetStaticObjectField(results, env->GetStaticFieldID(results, result.c_str(), type));
    });
}

JNIEXPORT jobject NATIVE(measure)(JNIEnv *env, jclass) {
    return guarded(env, (jobject) nullptr, [&] {
        Measurement measurement;
        std::string answer = request("MEASURE", measurementTimeoutS);
        std::vector<uint8_t> bytes;
        try { // a bad size leaves the stream out of step too
            size_t size = std::stoul(answer);
            bytes.resize(size);
            size_t got = std::min(size, buffered.size());
            memcpy(bytes.data(), buffered.data(), got);
            buffered.erase(0, got);
            device->readAll(bytes.data() + got, size - got);
        } catch (const std::exception &) {
            device.reset();
            throw;
        }
        log("measured " + std::to_string(bytes.size()) + " bytes");
        jobject handle = sorjni::parseToHandle(env, bytes.data(), bytes.size());
        if (handle == nullptr) {
            env->ExceptionClear();
            throw DeviceError("the device sent an invalid trace");
        }
        return handle;
    });
}

} // extern "C"
