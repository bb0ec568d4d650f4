/*
 * Formats SOR measurement values as strings, with separate unit strings that callers can replace
 * through the setters. Each format method applies one fixed pattern. The matching WithUnit variant
 * appends a space and the current unit, so the number and the unit can be shown together or
 * separately, as SorParameterProvider does.
 */
package com.rentaria.sor;

import java.util.Date;
import java.util.Locale;

public class StringFormatter {

    /**
     * The number of decimals is fixed per quantity: lengths have four, levels and per-length
     * levels three, ranges none, wavelengths one, and refraction indices five.
     */
    private static final String LENGTH_KM_FORMAT = "%.4f";
    private static final String LEVEL_DB_FORMAT = "%.3f";
    private static final String RANGE_KM_FORMAT = "%.0f";
    private static final String LEVEL_PER_LENGTH_KM_DB_FORMAT = "%.3f";
    private static final String RESOLUTION_M_FORMAT = "%f";
    private static final String WAVELENGTH_NM_FORMAT = "%.1f";
    private static final String PULSE_WIDTH_NS_FORMAT = "%d";
    private static final String REFRACTION_INDEX_FORMAT = "%.5f";
    private static final String MEASUREMENT_TIME_FORMAT = "%d:%02d";

    /**
     * String.format with a null Locale applies no localization, so the decimal separator is always
     * a dot. For example, 1.5 gives "1.500" whatever the device locale.
     */
    private static final Locale locale = null;

    /**
     * These defaults hold until a setter replaces them, and each getter and WithUnit method reads
     * the current value.
     */
    private String km = "km";
    private String db = "dB";
    private String nm = "nm";
    private String m = "m";
    private String ns = "ns";

    public void setKm(String km) {
        this.km = km;
    }

    public String getKm() {
        return km;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getDb() {
        return db;
    }

    /**
     * Rebuilt on every call from the current db and km, so changing either one changes the result.
     */
    public String getDbKm() {
        return new StringBuilder(db).append("/").append(km).toString();
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getNm() {
        return nm;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getNs() {
        return ns;
    }

    public void setNs(String ns) {
        this.ns = ns;
    }

    public String formatLengthKm(double value) {
        return String.format(locale, LENGTH_KM_FORMAT, value);
    }

    public String formatLengthKmWithUnit(double value) {
        return new StringBuilder(formatLengthKm(value)).append(" ").append(km).toString();
    }

    public String formatRangeKm(double value) {
        return String.format(locale, RANGE_KM_FORMAT, value);
    }

    public String formatRangeKmWithUnit(double value) {
        return new StringBuilder(formatRangeKm(value)).append(" ").append(km).toString();
    }

    public String formatLevelDb(double value) {
        return String.format(locale, LEVEL_DB_FORMAT, value);
    }

    public String formatLevelDbWithUnit(double value) {
        return new StringBuilder(formatLevelDb(value)).append(" ").append(db).toString();
    }

    public String formatLevelPerLengthDbKm(double value) {
        return String.format(locale, LEVEL_PER_LENGTH_KM_DB_FORMAT, value);
    }

    public String formatLevelPerLengthDbKmWithUnit(double value) {
        return new StringBuilder(formatLevelPerLengthDbKm(value)).append(" ").append(getDbKm()).toString();
    }

    /**
     * Unlike the numeric formats, this output follows the default locale, and a null date throws.
     */
    public String formatDatetime(Date value) {
        return value.toLocaleString();
    }

    public String formatWavelengthNm(double value) {
        return String.format(locale, WAVELENGTH_NM_FORMAT, value);
    }

    public String formatWavelengthNmWithUnit(double value) {
        return new StringBuilder(formatWavelengthNm(value)).append(" ").append(nm).toString();
    }

    public String formatResolutionM(double value) {
        return String.format(locale, RESOLUTION_M_FORMAT, value);
    }

    public String formatResolutionMWithUnit(double value) {
        return new StringBuilder(formatResolutionM(value)).append(" ").append(m).toString();
    }

    /**
     * The int cast drops the fraction before %d is applied, so 10.9 gives "10".
     */
    public String formatPulseWidthNs(double value) {
        return String.format(locale, PULSE_WIDTH_NS_FORMAT, (int) value);
    }

    public String formatPulseWidthNsWithUnit(double value) {
        return new StringBuilder(formatPulseWidthNs(value)).append(" ").append(ns).toString();
    }

    public String formatRefractionIndex(double value) {
        return String.format(locale, REFRACTION_INDEX_FORMAT, value);
    }

    /**
     * The cast applies before the division and the modulo, so fractions of a second are dropped
     * first. For example, 125.7 gives 125, then "2:05".
     */
    public String formatMeasurementTime(double value) {
        int minutes = (int) value / 60;
        int seconds = (int) value % 60;
        return String.format(locale, MEASUREMENT_TIME_FORMAT, minutes, seconds);
    }

}
