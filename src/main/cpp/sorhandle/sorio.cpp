// SR-4731 reading and writing.
#include "sor.h"

#include <cstring>
#include <map>

namespace sor {

namespace {

// Reader and Writer share the field calls, so one function per block lists its fields for both.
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
	template <typename T> void field(T &v) { v = num<T>(); }
	void field(std::string &s) { s = str(); }
	void field(std::string &s, size_t n) { s = fixed(n); }
	template <typename T> void count(std::vector<T> &v, size_t n) { v.resize(n); }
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
	template <typename T> void field(const T &v) { num(v); }
	void field(const std::string &s) { str(s); }
	void field(const std::string &s, size_t n) { fixed(s, n); }
	template <typename T> void count(const std::vector<T> &, size_t) {}
	std::vector<uint8_t> out;
};

struct MapEntry {
	std::string name;
	uint16_t revision;
	uint32_t size;
};

template <typename IO, typename G> void genParams(IO &io, G &g) {
	io.field(g.language, 2);
	io.field(g.cableId);
	io.field(g.fiberId);
	io.field(g.fiberType);
	io.field(g.nominalWavelength);
	io.field(g.originatingLocation);
	io.field(g.terminatingLocation);
	io.field(g.cableCode);
	io.field(g.condition, 2);
	io.field(g.userOffset);
	io.field(g.userOffsetDistance);
	io.field(g.operatorName);
	io.field(g.comment);
}

template <typename IO, typename S> void supParams(IO &io, S &s) {
	for (auto *f : {&s.supplierName, &s.mainframeId, &s.mainframeSn, &s.moduleId, &s.moduleSn,
	                &s.softwareRevision, &s.otherInfo})
		io.field(*f);
}

template <typename IO, typename F> void fxdParams(IO &io, F &f) {
	io.field(f.dateTime);
	io.field(f.distanceUnits, 2);
	io.field(f.wavelength);
	io.field(f.acquisitionOffset);
	io.field(f.acquisitionOffsetDistance);
	uint16_t n = (uint16_t)f.pulseWidths.size();
	io.field(n);
	io.count(f.pulseWidths, n);
	io.count(f.dataSpacing, n);
	io.count(f.pointsCount, n);
	for (auto &v : f.pulseWidths) io.field(v);
	for (auto &v : f.dataSpacing) io.field(v);
	for (auto &v : f.pointsCount) io.field(v);
	io.field(f.groupIndex);
	io.field(f.backscatter);
	io.field(f.averages);
	io.field(f.averagingTime);
	io.field(f.acquisitionRange);
	io.field(f.acquisitionRangeDistance);
	io.field(f.frontPanelOffset);
	io.field(f.noiseFloorLevel);
	io.field(f.noiseFloorScale);
	io.field(f.powerOffset);
	io.field(f.lossThreshold);
	io.field(f.reflectanceThreshold);
	io.field(f.endOfFiberThreshold);
	io.field(f.traceType, 2);
	for (auto &v : f.window) io.field(v);
}

void readFxdParams(Reader &r, FxdParams &f) {
	fxdParams(r, f);
	if (f.pulseWidths.empty() || f.groupIndex == 0 || f.dataSpacing[0] == 0)
		throw FormatError("no pulse width, invalid group index or data spacing");
}

template <typename IO, typename K> void keyEvents(IO &io, K &k) {
	uint16_t n = (uint16_t)k.events.size();
	io.field(n);
	io.count(k.events, n);
	uint16_t number = 0;
	for (auto &e : k.events) {
		++number; // renumbered on writing
		io.field(number);
		io.field(e.time);
		io.field(e.attenuation);
		io.field(e.loss);
		io.field(e.reflectance);
		io.field(e.code, 6);
		io.field(e.technique, 2);
		for (auto &m : e.markers) io.field(m);
		io.field(e.comment);
	}
	io.field(k.endToEndLoss);
	io.field(k.endToEndStart);
	io.field(k.endToEndEnd);
	io.field(k.orl);
	io.field(k.orlStart);
	io.field(k.orlEnd);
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

uint16_t crc16(const uint8_t *data, size_t size) {
	uint16_t crc = 0xFFFF;
	for (size_t i = 0; i < size; ++i) {
		crc ^= (uint16_t)data[i] << 8;
		for (int b = 0; b < 8; ++b) crc = (crc & 0x8000) ? (uint16_t)((crc << 1) ^ 0x1021) : (uint16_t)(crc << 1);
	}
	return crc;
}

} // namespace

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
			if (e.name == "GenParams") genParams(b, sor->gen);
			else if (e.name == "SupParams") supParams(b, sor->sup);
			else if (e.name == "FxdParams") readFxdParams(b, sor->fxd);
			else if (e.name == "KeyEvents") keyEvents(b, sor->keyEvents);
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
	genParams(gen, sor.gen);
	add("GenParams", gen);
	supParams(sup, sor.sup);
	add("SupParams", sup);
	fxdParams(fxd, sor.fxd);
	add("FxdParams", fxd);
	keyEvents(ke, sor.keyEvents);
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
