// Trace geometry, event measurement and event edits.
#include "sor.h"

#include <algorithm>
#include <cmath>
#include <limits>

namespace sor {

namespace {
const double LIGHT_SPEED = 299792458.0; // m/s

template <typename T> T clampTo(double v) {
	double lo = (double)std::numeric_limits<T>::min(), hi = (double)std::numeric_limits<T>::max();
	return (T)std::lround(std::max(lo, std::min(hi, v)));
}
} // namespace

double SorData::kmPerTimeUnit() const {
	return 1e-10 * LIGHT_SPEED / (fxd.groupIndex / 100000.0) / 1000.0;
}

int32_t SorData::kmToTime(double km) const {
	return clampTo<int32_t>(km / kmPerTimeUnit());
}

double SorData::sampleSpacingKm() const {
	return timeToKm(fxd.dataSpacing[0] / 10000.0);
}

double SorData::sampleKm(size_t i) const {
	return timeToKm(fxd.acquisitionOffset) + i * sampleSpacingKm();
}

double SorData::level(size_t i) const {
	size_t first = 0;
	for (const auto &s : dataPts.scales) {
		if (i < first + s.first) return -(dataPts.points[i] * (s.second / 1000.0)) / 1000.0;
		first += s.first;
	}
	return 0;
}

void SorData::levelExtent(double &minLevel, double &maxLevel) const {
	minLevel = maxLevel = level(0);
	for (size_t i = 1; i < pointsCount(); ++i) {
		double l = level(i);
		minLevel = std::min(minLevel, l);
		maxLevel = std::max(maxLevel, l);
	}
	if (minLevel == maxLevel) minLevel -= 1;
}

void SorData::levelExtent(double beginKm, double endKm, double &minLevel, double &maxLevel) const {
	if (beginKm > endKm) std::swap(beginKm, endKm);
	minLevel = std::min(lengthToLevel(beginKm), lengthToLevel(endKm));
	maxLevel = std::max(lengthToLevel(beginKm), lengthToLevel(endKm));
	for (size_t i = 0; i < pointsCount(); ++i) {
		double km = sampleKm(i);
		if (km > beginKm && km < endKm) {
			minLevel = std::min(minLevel, level(i));
			maxLevel = std::max(maxLevel, level(i));
		}
	}
}

double SorData::lengthToLevel(double km) const {
	double pos = (km - minLength()) / sampleSpacingKm();
	double last = (double)(pointsCount() - 1);
	pos = std::max(0.0, std::min(last, pos));
	size_t i = (size_t)pos;
	if (i >= pointsCount() - 1) return level(pointsCount() - 1);
	double f = pos - i;
	return level(i) * (1 - f) + level(i + 1) * f;
}

Line SorData::approximationLine(double beginKm, double endKm) const {
	if (beginKm > endKm) std::swap(beginKm, endKm);
	double n = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;
	for (size_t i = 0; i < pointsCount(); ++i) {
		double x = sampleKm(i);
		if (x < beginKm || x > endKm) continue;
		double y = level(i);
		n += 1; sx += x; sy += y; sxx += x * x; sxy += x * y;
	}
	double d = n * sxx - sx * sx;
	if (n < 2 || d <= 0) {
		double l0 = lengthToLevel(beginKm), l1 = lengthToLevel(endKm);
		double slope = endKm > beginKm ? (l1 - l0) / (endKm - beginKm) : 0;
		return {slope, l0 - slope * beginKm};
	}
	double slope = (n * sxy - sx * sy) / d;
	return {slope, (sy - slope * sx) / n};
}

double SorData::reflectanceOfHeight(double heightDb) const {
	double h = std::max(heightDb, 0.001);
	double pw = pulseWidth() > 0 ? pulseWidth() : 1;
	return backscatterCoefficient() + 10 * std::log10((std::pow(10, h / 5) - 1) * pw);
}

double SorData::reflectance(double beginKm, double endKm) const {
	double minLevel, maxLevel;
	levelExtent(beginKm, endKm, minLevel, maxLevel);
	return reflectanceOfHeight(maxLevel - lengthToLevel(std::min(beginKm, endKm)));
}

EventParameters SorData::eventParameters(double positionKm, const double m[4]) const {
	double spacing = sampleSpacingKm();
	bool hasLeft = m[1] - m[0] >= spacing, hasRight = m[3] - m[2] >= spacing;
	Line right = approximationLine(m[2], m[3]);
	Line left = hasLeft || !hasRight ? approximationLine(m[0], m[1]) : right;
	if (!hasRight) right = left;
	double base = left.slope * positionKm + left.intercept;
	double minLevel, maxLevel;
	levelExtent(std::min(m[1], positionKm), std::max(m[2], positionKm), minLevel, maxLevel);
	return {base - (right.slope * positionKm + right.intercept), reflectanceOfHeight(maxLevel - base), -left.slope};
}

void SorData::eventMarkersKm(size_t i, double markersKm[4]) const {
	for (int k = 0; k < 4; ++k) markersKm[k] = timeToKm(keyEvents.events[i].markers[k]);
}

EventKind SorData::eventKind(size_t i) const {
	const Event &e = keyEvents.events[i];
	char type = e.code.size() > 0 ? e.code[0] : ' ', mode = e.code.size() > 1 ? e.code[1] : ' ';
	bool reflective = type == '1' || type == '2';
	if (mode == 'E' || mode == 'D') return reflective ? END_R : END;
	if (mode == 'O') return END_O;
	if (reflective) return REFLECTANCE;
	if (type == '0') return e.loss >= 0 ? SPLICE_1 : SPLICE_2;
	return UNKNOWN;
}

double SorData::cumulativeLoss(size_t i) const {
	const std::vector<Event> &events = keyEvents.events;
	double total = events[0].loss / 1000.0;
	for (size_t k = 1; k <= i; ++k)
		total += events[k].attenuation / 1000.0 * (eventKm(k) - eventKm(k - 1)) + events[k].loss / 1000.0;
	return total;
}

double SorData::length() const {
	for (size_t i = 0; i < eventsCount(); ++i)
		if (eventKind(i) == END || eventKind(i) == END_R) return eventKm(i);
	return eventKm(eventsCount() - 1);
}

void SorData::setEventDistanceAndMarkers(size_t i, double leftOuter, double leftInner, double centre,
                                         double rightInner, double rightOuter) {
	Event &e = keyEvents.events[i];
	double m[4] = {leftOuter, leftInner, rightInner, rightOuter};
	bool unchanged = e.time == kmToTime(centre);
	for (int k = 0; k < 4; ++k) unchanged = unchanged && e.markers[k] == kmToTime(m[k]);
	if (unchanged) return; // keeps the analysis of an event put back where it was
	for (int k = 0; k < 4; ++k) e.markers[k] = kmToTime(m[k]);
	e.time = e.markers[4] = kmToTime(centre);
	EventParameters p = eventParameters(centre, m);
	e.loss = clampTo<int16_t>(p.loss * 1000);
	if (e.code[0] == '1' || e.code[0] == '2') e.reflectance = clampTo<int32_t>(p.reflectance * 1000); // else none
	e.attenuation = clampTo<int16_t>(p.attenuation * 1000);
}

void SorData::deleteEvent(size_t i) {
	if (i < eventsCount()) keyEvents.events.erase(keyEvents.events.begin() + i);
}

int SorData::copyEvent(size_t i) {
	if (i >= eventsCount()) return -1;
	Event copy = keyEvents.events[i];
	if (copy.code.size() > 1) copy.code[1] = 'A'; // added by the user
	keyEvents.events.insert(keyEvents.events.begin() + i + 1, copy);
	return (int)i + 1;
}

} // namespace sor
