// Trace reports: PDF documents with one section per trace (name, plot, parameter and event tables).
#ifndef TREPORT_TREPORT_H
#define TREPORT_TREPORT_H

#include <cstdint>
#include <memory>
#include <string>
#include <vector>

#include "sorhandle/sor.h"

namespace treport {

enum Embedding { DONT_EMBED_FONT, EMBED_FONT, EMBED_FONT_SUBSET };
enum Orientation { PORTRAIT, LANDSCAPE };

// A plot drawn elsewhere: packed RGB rows, 3 bytes per pixel, axis labels already on it.
struct TraceRenderer {
	std::vector<uint8_t> rgb;
	int width, height;
};

struct Trace {
	std::unique_ptr<sor::SorData> sor;
	std::string name;
	std::unique_ptr<TraceRenderer> renderer;
};

typedef std::vector<Trace> TracesList;

struct TraceReporter {
	std::string fontFile;
	int embedFont, orientation;
	std::vector<uint8_t> pdf; // the last generated report, empty before
};

// Parses the raw SOR bytes and adds the trace, owning the renderer from then on (also on failure).
// False if the bytes are no SR-4731 data.
bool addTrace(TracesList &list, const uint8_t *sorData, size_t size, const std::string &name,
              TraceRenderer *renderer);
// Full: every parameter and event of each trace; brief: a summary. False on a PDF writing error.
bool generateFullReport(TraceReporter &reporter, const TracesList &list);
bool generateBriefReport(TraceReporter &reporter, const TracesList &list);

} // namespace treport

#endif
