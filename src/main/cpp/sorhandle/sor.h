// SR-4731 trace data model shared by the SOR libraries: parse, serialize, analysis and edits.
#ifndef SORHANDLE_SOR_H
#define SORHANDLE_SOR_H

#include <cstddef>
#include <cstdint>
#include <stdexcept>
#include <string>
#include <vector>

namespace sor {

// Truncated or invalid SR-4731 data.
struct FormatError : std::runtime_error {
	explicit FormatError(const std::string &what) : std::runtime_error(what) {}
};

struct GenParams {
	std::string language = "EN", cableId, fiberId;
	uint16_t fiberType = 652, nominalWavelength = 0;
	std::string originatingLocation, terminatingLocation, cableCode, condition = "BC";
	int32_t userOffset = 0, userOffsetDistance = 0;
	std::string operatorName, comment;
};

struct SupParams {
	std::string supplierName, mainframeId, mainframeSn, moduleId, moduleSn, softwareRevision, otherInfo;
};

struct FxdParams {
	uint32_t dateTime = 0;             // seconds since 1970
	std::string distanceUnits = "km";
	uint16_t wavelength = 0;           // 0.1 nm
	int32_t acquisitionOffset = 0;     // 100 ps, one-way time
	int32_t acquisitionOffsetDistance = 0;
	std::vector<uint16_t> pulseWidths; // ns
	std::vector<uint32_t> dataSpacing; // 100 ps per 10000 points
	std::vector<uint32_t> pointsCount;
	uint32_t groupIndex = 146800;      // x100000
	int16_t backscatter = 800;         // -0.1 dB
	uint32_t averages = 0;
	uint16_t averagingTime = 0;        // s
	uint32_t acquisitionRange = 0;     // 100 ps
	int32_t acquisitionRangeDistance = 0, frontPanelOffset = 0;
	uint16_t noiseFloorLevel = 0;
	int16_t noiseFloorScale = 1000;
	uint16_t powerOffset = 0;
	uint16_t lossThreshold = 0;        // 0.001 dB
	uint16_t reflectanceThreshold = 0; // -0.001 dB
	uint16_t endOfFiberThreshold = 0;  // 0.001 dB
	std::string traceType = "ST";
	int32_t window[4] = {0, 0, 0, 0};
};

struct Event {
	int32_t time = 0;                  // 100 ps, one-way
	int16_t attenuation = 0;           // 0.001 dB/km, lead-in fibre
	int16_t loss = 0;                  // 0.001 dB
	int32_t reflectance = 0;           // 0.001 dB
	std::string code = "0F9999", technique = "LS";
	int32_t markers[5] = {0, 0, 0, 0, 0}; // 100 ps: left outer, left inner, right inner, right outer, centre
	std::string comment;
};

struct KeyEvents {
	std::vector<Event> events;
	int32_t endToEndLoss = 0;          // 0.001 dB
	int32_t endToEndStart = 0, endToEndEnd = 0;
	uint16_t orl = 0;                  // 0.001 dB
	int32_t orlStart = 0, orlEnd = 0;
};

struct DataPts {
	std::vector<uint16_t> points;      // 0.001 dB below the top, times the scale factor
	std::vector<std::pair<uint32_t, uint16_t>> scales; // (points count, factor x1000)
};

// A block this code does not interpret, kept as is (content after its name).
struct RawBlock {
	std::string name;
	uint16_t revision;
	std::vector<uint8_t> content;
};

// EventKind indexes of com.rentaria.sor.SorInfo.EventKind.
enum EventKind { REFLECTANCE, SPLICE_1, SPLICE_2, LINE_1, LINE_2, END, END_R, END_O, LANDMARK, LANDMARK_EOF, UNKNOWN };

struct Line { double slope, intercept; }; // level dB = slope * km + intercept

struct EventParameters { double loss, reflectance, attenuation; };

struct SorData {
	GenParams gen;
	SupParams sup;
	FxdParams fxd;
	KeyEvents keyEvents;
	DataPts dataPts;
	uint16_t fiberLossThreshold = 0;   // 0.001 dB/km (AnlParams block)
	std::vector<RawBlock> otherBlocks;

	// Geometry: one-way 100 ps units <-> km at the current group index.
	double kmPerTimeUnit() const;
	double timeToKm(double time) const { return time * kmPerTimeUnit(); }
	int32_t kmToTime(double km) const;
	size_t pointsCount() const { return dataPts.points.size(); }
	double sampleSpacingKm() const;
	double sampleKm(size_t i) const;
	double level(size_t i) const;      // dB, <= 0
	double minLength() const { return sampleKm(0); }
	double maxLength() const { return sampleKm(pointsCount() ? pointsCount() - 1 : 0); }
	void levelExtent(double &minLevel, double &maxLevel) const; // whole trace, never equal
	double minLevel() const { double lo, hi; levelExtent(lo, hi); return lo; }
	double maxLevel() const { double lo, hi; levelExtent(lo, hi); return hi; }
	void levelExtent(double beginKm, double endKm, double &minLevel, double &maxLevel) const;
	double lengthToLevel(double km) const;
	double pulseWidth() const { return fxd.pulseWidths.empty() ? 0 : fxd.pulseWidths[0]; }
	double backscatterCoefficient() const { return -fxd.backscatter / 10.0; }
	double distanceRange() const { return timeToKm(fxd.acquisitionRange); }

	// Analysis
	Line approximationLine(double beginKm, double endKm) const;
	double reflectanceOfHeight(double heightDb) const;
	double reflectance(double beginKm, double endKm) const;
	EventParameters eventParameters(double positionKm, const double markersKm[4]) const;

	// Events (index checked by the caller)
	size_t eventsCount() const { return keyEvents.events.size(); }
	double eventKm(size_t i) const { return timeToKm(keyEvents.events[i].time); }
	void eventMarkersKm(size_t i, double markersKm[4]) const;
	EventKind eventKind(size_t i) const;
	double cumulativeLoss(size_t i) const;
	double length() const;             // km of the end event (else the last one)
	// Edits
	void setEventDistanceAndMarkers(size_t i, double leftOuter, double leftInner, double centre,
	                                double rightInner, double rightOuter);
	void deleteEvent(size_t i);
	int copyEvent(size_t i);
};

// Parses SR-4731 Issue 2 data. Throws FormatError on truncated or invalid data.
SorData *parse(const uint8_t *data, size_t size);
// Writes an Issue 2 file with a fresh map and CRC-16 checksum.
std::vector<uint8_t> serialize(const SorData &sor);

} // namespace sor

#endif
