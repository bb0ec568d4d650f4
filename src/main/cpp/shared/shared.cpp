// The common library loaded after the C++ runtime; the SOR libraries need nothing from it on Linux.
extern "C" int shared_library_version() { return 1; }
