// The C++ runtime library the others load first; on Linux it only links libstdc++.
#include <string>

extern "C" size_t gnustl_shared_version() { return std::string("1").size(); }
