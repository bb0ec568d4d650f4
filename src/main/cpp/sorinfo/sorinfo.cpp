// SorInfo natives: trace parameters, geometry, event measurement and edits.
#include <cmath>

#include "sorhandle/sorjni.h"

namespace {

// SR-4731 strings are 8-bit: each byte becomes one char (Latin-1).
jstring toJava(JNIEnv *env, const std::string &s) {
	const unsigned char *bytes = (const unsigned char *)s.data();
	std::vector<jchar> chars(bytes, bytes + s.size());
	return env->NewString(chars.data(), chars.size());
}

// The handle's data, or null with a pending IndexOutOfBoundsException when index is not an event.
sor::SorData *getWithEvent(JNIEnv *env, jobject handle, jint index) {
	sor::SorData *s = sorjni::get(env, handle);
	if (s && (index < 0 || (size_t)index >= s->eventsCount())) {
		sorjni::throwNew(env, "java/lang/IndexOutOfBoundsException", "no such event");
		return nullptr;
	}
	return s;
}

jdoubleArray toJava(JNIEnv *env, const double *values, jsize count) {
	jdoubleArray result = env->NewDoubleArray(count);
	if (result) env->SetDoubleArrayRegion(result, 0, count, values);
	return result;
}

} // namespace

#define NATIVE(type, name, ...) extern "C" JNIEXPORT type JNICALL Java_com_rentaria_sor_SorInfo_##name(JNIEnv *env, jclass, jobject h, ##__VA_ARGS__)
// A getter of the whole trace: s is the data.
#define GETTER(type, name, expr) NATIVE(type, name) { sor::SorData *s = sorjni::get(env, h); if (!s) return 0; return expr; }
// A getter that needs at least one event.
#define TOTAL(type, name, expr) NATIVE(type, name) { sor::SorData *s = getWithEvent(env, h, 0); if (!s) return 0; return expr; }
// A getter of event i.
#define EVENT(type, name, expr) NATIVE(type, name, jint i) { sor::SorData *s = getWithEvent(env, h, i); if (!s) return 0; return expr; }

GETTER(jobject, getDateTime, env->NewObject(env->FindClass("java/util/Date"), env->GetMethodID(env->FindClass("java/util/Date"), "<init>", "(J)V"), (jlong)s->fxd.dateTime * 1000))
GETTER(jstring, getOperator, toJava(env, s->gen.operatorName))
GETTER(jstring, getComment, toJava(env, s->gen.comment))
GETTER(jstring, getCableId, toJava(env, s->gen.cableId))
GETTER(jstring, getFiberId, toJava(env, s->gen.fiberId))
GETTER(jint, getFiberType, s->gen.fiberType)
GETTER(jstring, getOriginatingLocation, toJava(env, s->gen.originatingLocation))
GETTER(jstring, getTerminatingLocation, toJava(env, s->gen.terminatingLocation))
GETTER(jstring, getCableCode, toJava(env, s->gen.cableCode))
GETTER(jstring, getCondition, toJava(env, s->gen.condition))
GETTER(jstring, getTraceType, toJava(env, s->fxd.traceType))
GETTER(jstring, getSupplierName, toJava(env, s->sup.supplierName))
GETTER(jstring, getOtdrMainframeId, toJava(env, s->sup.mainframeId))
GETTER(jstring, getOtdrMainframeSn, toJava(env, s->sup.mainframeSn))
GETTER(jstring, getOtdrOpticalModuleId, toJava(env, s->sup.moduleId))
GETTER(jstring, getOtdrOpticalModuleSn, toJava(env, s->sup.moduleSn))
GETTER(jstring, getSoftwareRevision, toJava(env, s->sup.softwareRevision))
GETTER(jstring, getOtherInfo, toJava(env, s->sup.otherInfo))

GETTER(jdouble, getActualWavelength, s->fxd.wavelength / 10.0)
GETTER(jdouble, getPulseWidth, s->pulseWidth())
GETTER(jdouble, getResolution, s->sampleSpacingKm() * 1000)
GETTER(jdouble, getDistanceRange, s->distanceRange())
GETTER(jdouble, getSectionBegin, s->timeToKm(s->fxd.acquisitionOffset))
GETTER(jdouble, getSectionEnd, s->timeToKm(s->fxd.acquisitionOffset) + s->distanceRange())
GETTER(jint, getNumberOfAverages, (jint)s->fxd.averages)
GETTER(jdouble, getAveragingTime, s->fxd.averagingTime)
GETTER(jdouble, getRefractionIndex, s->fxd.groupIndex / 100000.0)
GETTER(jdouble, getBackscatterCoefficient, s->backscatterCoefficient())
GETTER(jdouble, getEventLossThreshold, s->fxd.lossThreshold / 1000.0)
GETTER(jdouble, getReflectanceThreshold, -s->fxd.reflectanceThreshold / 1000.0)
GETTER(jdouble, getEndOfFiberThreshold, s->fxd.endOfFiberThreshold / 1000.0)
GETTER(jdouble, getFiberLossThreshold, s->fiberLossThreshold / 1000.0)

TOTAL(jdouble, getLength, s->length())
TOTAL(jdouble, getLoss, s->keyEvents.endToEndLoss / 1000.0)
TOTAL(jdouble, getOrl, s->keyEvents.orl / 1000.0)

GETTER(jdouble, getMinLength, s->minLength())
GETTER(jdouble, getMaxLength, s->maxLength())
GETTER(jdouble, getMinLevel, s->minLevel())
GETTER(jdouble, getMaxLevel, s->maxLevel())

NATIVE(jdouble, lengthToLevel, jdouble km) {
	sor::SorData *s = sorjni::get(env, h);
	return s ? s->lengthToLevel(km) : 0;
}

NATIVE(jobject, getMinMaxLevel, jdouble begin, jdouble end) {
	sor::SorData *s = sorjni::get(env, h);
	if (!s) return nullptr;
	double lo, hi;
	s->levelExtent(begin, end, lo, hi);
	jclass cls = env->FindClass("com/rentaria/sor/SorInfo$MinMax");
	return env->NewObject(cls, env->GetMethodID(cls, "<init>", "(DD)V"), lo, hi);
}

NATIVE(jdouble, getReflectance, jdouble begin, jdouble end) {
	sor::SorData *s = sorjni::get(env, h);
	return s ? s->reflectance(begin, end) : 0;
}

NATIVE(jdoubleArray, getApproximationLine, jdouble begin, jdouble end) {
	sor::SorData *s = sorjni::get(env, h);
	if (!s) return nullptr;
	sor::Line line = s->approximationLine(begin, end);
	double values[2] = {line.slope, line.intercept};
	return toJava(env, values, 2);
}

NATIVE(jdoubleArray, getEventParameters, jdouble position, jdoubleArray markers) {
	sor::SorData *s = sorjni::get(env, h);
	if (!s) return nullptr;
	if (!markers || env->GetArrayLength(markers) < 4)
		return sorjni::throwNew(env, "java/lang/IllegalArgumentException", "four markers expected"), nullptr;
	double m[4];
	env->GetDoubleArrayRegion(markers, 0, 4, m);
	sor::EventParameters p = s->eventParameters(position, m);
	double values[3] = {p.loss, p.reflectance, p.attenuation};
	return toJava(env, values, 3);
}

GETTER(jint, getEventsCount, (jint)s->eventsCount())
EVENT(jint, getEventKindIndex, s->eventKind(i))
EVENT(jdouble, getEventDistance, s->eventKm(i))
EVENT(jdouble, getEventLoss, s->keyEvents.events[i].loss / 1000.0)
EVENT(jdouble, getEventReflectance, s->keyEvents.events[i].reflectance / 1000.0)
EVENT(jdouble, getEventAttenuation, s->keyEvents.events[i].attenuation / 1000.0)
EVENT(jdouble, getEventCumulativeLoss, s->cumulativeLoss(i))

NATIVE(jobject, getEventMarkers, jint i) {
	sor::SorData *s = getWithEvent(env, h, i);
	if (!s) return nullptr;
	double m[4];
	s->eventMarkersKm(i, m);
	jclass cls = env->FindClass("com/rentaria/sor/SorInfo$EventMarkers");
	return env->NewObject(cls, env->GetMethodID(cls, "<init>", "(DDDD)V"), m[0], m[1], m[2], m[3]);
}

NATIVE(void, setRefractionIndex, jdouble value) {
	sor::SorData *s = sorjni::get(env, h);
	if (s && value > 0) s->fxd.groupIndex = (uint32_t)std::lround(value * 100000);
}

// Event reflectances are relative to the backscatter coefficient, so they move with it; 0 means none.
NATIVE(void, setBackscatterCoefficient, jdouble value) {
	sor::SorData *s = sorjni::get(env, h);
	if (!s) return;
	double before = s->backscatterCoefficient();
	s->fxd.backscatter = (int16_t)std::lround(-value * 10);
	int32_t change = (int32_t)std::lround((s->backscatterCoefficient() - before) * 1000);
	for (sor::Event &e : s->keyEvents.events) if (e.reflectance) e.reflectance += change;
}

NATIVE(void, setEventDistanceAndMarkers, jint i, jdouble leftOuter, jdouble leftInner, jdouble centre,
       jdouble rightInner, jdouble rightOuter) {
	sor::SorData *s = getWithEvent(env, h, i);
	if (s) s->setEventDistanceAndMarkers(i, leftOuter, leftInner, centre, rightInner, rightOuter);
}

NATIVE(void, deleteEvent, jint i) {
	sor::SorData *s = sorjni::get(env, h);
	if (s && i >= 0) s->deleteEvent(i);
}

NATIVE(jint, copyEvent, jint i) {
	sor::SorData *s = sorjni::get(env, h);
	return s && i >= 0 ? s->copyEvent(i) : -1;
}
