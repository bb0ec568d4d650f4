// Byte link between the OTDR engine and the device: TCP in otdrmeasengine, Bluetooth in id_btAndroid.
#ifndef OTDRMEASENGINE_LINK_H
#define OTDRMEASENGINE_LINK_H

#include <cstddef>
#include <cstdint>
#include <string>

namespace otdr {

class Link {
public:
    virtual ~Link() {}
    // Sends all the bytes; throws std::runtime_error on failure.
    virtual void write(const std::string &bytes) = 0;
    // Reads what is there, up to size bytes, waiting at most timeoutMs; 0 when nothing came.
    // Throws std::runtime_error when the link fails.
    virtual size_t read(uint8_t *buffer, size_t size, int timeoutMs) = 0;
    // Reads exactly size bytes; throws std::runtime_error on failure or timeout.
    virtual void readAll(uint8_t *buffer, size_t size) = 0;
};

// Opens a Bluetooth link to the device with the given address; throws std::runtime_error.
typedef Link *(*BluetoothOpener)(const std::string &address);

// id_btAndroid registers its opener here when it is loaded.
void setBluetoothOpener(BluetoothOpener opener);

} // namespace otdr

#endif
