// SR-4731 reading and writing.
#include "sor.h"

#include <cstring>
#include <map>

namespace sor {

namespace {

class Reader {
public:
	Reader(const uint8_t *data, size_t size) : p(data), end(data + size) {}
	void need(size_t n) const {
		if ((size_t)(end - p) < n) throw FormatError("unexpected end of data");
	}
	template <typename T> T num() {
		need(sizeof(T));
		uint64_t v = 0;
		for (size_t i = 0; i < sizeof(T); ++i) v |= (uint64_t)p[i] << (8 * i);
		p += sizeof(T);
		return (T)v;
	}
	std::string str() {
		const uint8_t *z = (const uint8_t *)memchr(p, 0, end - p);
		if (!z) throw FormatError("unterminated string");
		std::string s((const char *)p, z - p);
		p = z + 1;
		return s;
	}
	std::string fixed(size_t n) {
		need(n);
		std::string s((const char *)p, n);
		p += n;
		return s;
	}
	size_t left() const { return end - p; }
	const uint8_t *p;
	const uint8_t *end;
};

class Writer {
public:
	template <typename T> void num(T v) {
		for (size_t i = 0; i < sizeof(T); ++i) out.push_back((uint8_t)((uint64_t)v >> (8 * i)));
	}
	void str(const std::string &s) {
		out.insert(out.end(), s.begin(), s.end());
		out.push_back(0);
	}
	void fixed(const std::string &s, size_t n) {
		for (size_t i = 0; i < n; ++i) out.push_back(i < s.size() ? (uint8_t)s[i] : ' ');
	}
	std::vector<uint8_t> out;
};

struct MapEntry {
	std::string name;
	uint16_t revision;
	uint32_t size;
};

void readGenParams(Reader &r, GenParams &g) {
	g.language = r.fixed(2);
	g.cableId = r.str();
	g.fiberId = r.str();
	g.fiberType = r.num<uint16_t>();
	g.nominalWavelength = r.num<uint16_t>();
	g.originatingLocation = r.str();
	g.terminatingLocation = r.str();
	g.cableCode = r.str();
	g.condition = r.fixed(2);
	g.userOffset = r.num<int32_t>();
	g.userOffsetDistance = r.num<int32_t>();
	g.operatorName = r.str();
	g.comment = r.str();
}

void writeGenParams(Writer &w, const GenParams &g) {
	w.fixed(g.language, 2);
	w.str(g.cableId);
	w.str(g.fiberId);
	w.num(g.fiberType);
	w.num(g.nominalWavelength);
	w.str(g.originatingLocation);
	w.str(g.terminatingLocation);
	w.str(g.cableCode);
	w.fixed(g.condition, 2);
	w.num(g.userOffset);
	w.num(g.userOffsetDistance);
	w.str(g.operatorName);
	w.str(g.comment);
}

void readSupParams(Reader &r, SupParams &s) {
	std::string *fields[] = {&s.supplierName, &s.mainframeId, &s.mainframeSn, &s.moduleId,
	                         &s.moduleSn, &s.softwareRevision, &s.otherInfo};
	for (std::string *f : fields) *f = r.str();
}

void writeSupParams(Writer &w, const SupParams &s) {
	const std::string *fields[] = {&s.supplierName, &s.mainframeId, &s.mainframeSn, &s.moduleId,
	                               &s.moduleSn, &s.softwareRevision, &s.otherInfo};
	for (const std::string *f : fields) w.str(*f);
}

void readFxdParams(Reader &r, FxdParams &f) {
	f.dateTime = r.num<uint32_t>();
	f.distanceUnits = r.fixed(2);
	f.wavelength = r.num<uint16_t>();
	f.acquisitionOffset = r.num<int32_t>();
	f.acquisitionOffsetDistance = r.num<int32_t>();
	uint16_t n = r.num<uint16_t>();
	if (n == 0) throw FormatError("no pulse width");
	f.pulseWidths.resize(n);
	f.dataSpacing.resize(n);
	f.pointsCount.resize(n);
	for (auto &v : f.pulseWidths) v = r.num<uint16_t>();
	for (auto &v : f.dataSpacing) v = r.num<uint32_t>();
	for (auto &v : f.pointsCount) v = r.num<uint32_t>();
	f.groupIndex = r.num<uint32_t>();
	f.backscatter = r.num<int16_t>();
	f.averages = r.num<uint32_t>();
	f.averagingTime = r.num<uint16_t>();
	f.acquisitionRange = r.num<uint32_t>();
	f.acquisitionRangeDistance = r.num<int32_t>();
	f.frontPanelOffset = r.num<int32_t>();
	f.noiseFloorLevel = r.num<uint16_t>();
	f.noiseFloorScale = r.num<int16_t>();
	f.powerOffset = r.num<uint16_t>();
	f.lossThreshold = r.num<uint16_t>();
	f.reflectanceThreshold = r.num<uint16_t>();
	f.endOfFiberThreshold = r.num<uint16_t>();
	f.traceType = r.fixed(2);
	for (auto &v : f.window) v = r.num<int32_t>();
	if (f.groupIndex == 0 || f.dataSpacing[0] == 0) throw FormatError("invalid group index or data spacing");
}

void writeFxdParams(Writer &w, const FxdParams &f) {
	w.num(f.dateTime);
	w.fixed(f.distanceUnits, 2);
	w.num(f.wavelength);
	w.num(f.acquisitionOffset);
	w.num(f.acquisitionOffsetDistance);
	w.num((uint16_t)f.pulseWidths.size());
	for (auto v : f.pulseWidths) w.num(v);
	for (auto v : f.dataSpacing) w.num(v);
	for (auto v : f.pointsCount) w.num(v);
	w.num(f.groupIndex);
	w.num(f.backscatter);
	w.num(f.averages);
	w.num(f.averagingTime);
	w.num(f.acquisitionRange);
	w.num(f.acquisitionRangeDistance);
	w.num(f.frontPanelOffset);
	w.num(f.noiseFloorLevel);
	w.num(f.noiseFloorScale);
	w.num(f.powerOffset);
	w.num(f.lossThreshold);
	w.num(f.reflectanceThreshold);
	w.num(f.endOfFiberThreshold);
	w.fixed(f.traceType, 2);
	for (auto v : f.window) w.num(v);
}

void readKeyEvents(Reader &r, KeyEvents &k) {
	uint16_t n = r.num<uint16_t>();
	k.events.resize(n);
	for (Event &e : k.events) {
		r.num<uint16_t>(); // event number, renumbered on writing
		e.time = r.num<int32_t>();
		e.attenuation = r.num<int16_t>();
		e.loss = r.num<int16_t>();
		e.reflectance = r.num<int32_t>();
		e.code = r.fixed(6);
		e.technique = r.fixed(2);
		for (auto &m : e.markers) m = r.num<int32_t>();
		e.comment = r.str();
	}
	k.endToEndLoss = r.num<int32_t>();
	k.endToEndStart = r.num<int32_t>();
	k.endToEndEnd = r.num<int32_t>();
	k.orl = r.num<uint16_t>();
	k.orlStart = r.num<int32_t>();
	k.orlEnd = r.num<int32_t>();
}

void writeKeyEvents(Writer &w, const KeyEvents &k) {
	w.num((uint16_t)k.events.size());
	uint16_t number = 0;
	for (const Event &e : k.events) {
		w.num(++number);
		w.num(e.time);
		w.num(e.attenuation);
		w.num(e.loss);
		w.num(e.reflectance);
		w.fixed(e.code, 6);
		w.fixed(e.technique, 2);
		for (auto m : e.markers) w.num(m);
		w.str(e.comment);
	}
	w.num(k.endToEndLoss);
	w.num(k.endToEndStart);
	w.num(k.endToEndEnd);
	w.num(k.orl);
	w.num(k.orlStart);
	w.num(k.orlEnd);
}

void readDataPts(Reader &r, DataPts &d) {
	uint32_t n = r.num<uint32_t>();
	uint16_t scales = r.num<uint16_t>();
	uint64_t total = 0;
	for (uint16_t s = 0; s < scales; ++s) {
		uint32_t count = r.num<uint32_t>();
		uint16_t factor = r.num<uint16_t>();
		r.need((size_t)count * 2);
		d.scales.emplace_back(count, factor);
		for (uint32_t i = 0; i < count; ++i) d.points.push_back(r.num<uint16_t>());
		total += count;
	}
	if (total != n || n < 2) throw FormatError("invalid data points");
}

void writeDataPts(Writer &w, const DataPts &d) {
	w.num((uint32_t)d.points.size());
	w.num((uint16_t)d.scales.size());
	size_t i = 0;
	for (const auto &s : d.scales) {
		w.num(s.first);
		w.num(s.second);
		for (uint32_t k = 0; k < s.first; ++k) w.num(d.points[i++]);
	}
}

const char *const KNOWN[] = {"Map", "GenParams", "SupParams", "FxdParams", "KeyEvents", "DataPts", "Cksum", "AnlParams"};

bool known(const std::string &name) {
	for (const char *k : KNOWN)
		if (name == k) return true;
	return false;
}

} // namespace

uint16_t crc16(const uint8_t *data, size_t size) {
	uint16_t crc = 0xFFFF;
	for (size_t i = 0; i < size; ++i) {
		crc ^= (uint16_t)data[i] << 8;
		for (int b = 0; b < 8; ++b) crc = (crc & 0x8000) ? (uint16_t)((crc << 1) ^ 0x1021) : (uint16_t)(crc << 1);
	}
	return crc;
}

SorData *parse(const uint8_t *data, size_t size) {
	Reader r(data, size);
	bool issue2 = size >= 4 && memcmp(data, "Map\0", 4) == 0;
	if (issue2) r.fixed(4);
	r.num<uint16_t>(); // map revision
	uint32_t mapSize = r.num<uint32_t>();
	uint16_t blocksCount = r.num<uint16_t>();
	if (blocksCount < 2 || mapSize > size) throw FormatError("invalid map");
	std::vector<MapEntry> entries(blocksCount - 1);
	for (MapEntry &e : entries) {
		e.name = r.str();
		e.revision = r.num<uint16_t>();
		e.size = r.num<uint32_t>();
	}
	if ((size_t)(r.p - data) > mapSize) throw FormatError("invalid map size");

	SorData *sor = new SorData();
	try {
		std::map<std::string, bool> seen;
		size_t offset = mapSize;
		for (const MapEntry &e : entries) {
			if (e.size > size - offset) throw FormatError("block " + e.name + " exceeds data");
			Reader b(data + offset, e.size);
			offset += e.size;
			if (issue2 && b.str() != e.name) throw FormatError("block " + e.name + " has no header");
			seen[e.name] = true;
			if (e.name == "GenParams") readGenParams(b, sor->gen);
			else if (e.name == "SupParams") readSupParams(b, sor->sup);
			else if (e.name == "FxdParams") readFxdParams(b, sor->fxd);
			else if (e.name == "KeyEvents") readKeyEvents(b, sor->keyEvents);
			else if (e.name == "DataPts") readDataPts(b, sor->dataPts);
			else if (e.name == "AnlParams") sor->fiberLossThreshold = b.num<uint16_t>();
			else if (!known(e.name)) sor->otherBlocks.push_back({e.name, e.revision, std::vector<uint8_t>(b.p, b.end)});
		}
		if (!seen["FxdParams"] || !seen["DataPts"]) throw FormatError("FxdParams or DataPts missing");
	} catch (...) {
		delete sor;
		throw;
	}
	return sor;
}

std::vector<uint8_t> serialize(const SorData &sor) {
	struct Block {
		std::string name;
		uint16_t revision;
		std::vector<uint8_t> bytes;
	};
	std::vector<Block> blocks;
	auto add = [&](const char *name, Writer &w) {
		Writer h;
		h.str(name);
		h.out.insert(h.out.end(), w.out.begin(), w.out.end());
		blocks.push_back({name, 200, h.out});
	};
	Writer gen, sup, fxd, ke, anl, dp;
	writeGenParams(gen, sor.gen);
	add("GenParams", gen);
	writeSupParams(sup, sor.sup);
	add("SupParams", sup);
	writeFxdParams(fxd, sor.fxd);
	add("FxdParams", fxd);
	writeKeyEvents(ke, sor.keyEvents);
	add("KeyEvents", ke);
	anl.num(sor.fiberLossThreshold);
	add("AnlParams", anl);
	for (const RawBlock &b : sor.otherBlocks) {
		Writer w;
		w.out = b.content;
		add(b.name.c_str(), w);
		blocks.back().revision = b.revision;
	}
	writeDataPts(dp, sor.dataPts);
	add("DataPts", dp);
	blocks.push_back({"Cksum", 200, std::vector<uint8_t>{'C', 'k', 's', 'u', 'm', 0, 0, 0}});

	uint32_t mapSize = 4 + 2 + 4 + 2;
	for (const Block &b : blocks) mapSize += b.name.size() + 1 + 2 + 4;
	Writer w;
	w.str("Map");
	w.num((uint16_t)200);
	w.num(mapSize);
	w.num((uint16_t)(blocks.size() + 1));
	for (const Block &b : blocks) {
		w.str(b.name);
		w.num(b.revision);
		w.num((uint32_t)b.bytes.size());
	}
	for (const Block &b : blocks) w.out.insert(w.out.end(), b.bytes.begin(), b.bytes.end());
	uint16_t crc = crc16(w.out.data(), w.out.size() - 2);
	w.out[w.out.size() - 2] = (uint8_t)crc;
	w.out[w.out.size() - 1] = (uint8_t)(crc >> 8);
	return w.out;
}

} // namespace sor
