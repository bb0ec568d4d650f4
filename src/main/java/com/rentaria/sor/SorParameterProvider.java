/*
 * Turns the values held in one SorHandle into labelled, display-ready SorParameter objects, one
 * per Parameter constant. getParameter picks a localized label from the Context, reads the raw
 * value through static SorInfo getters, and formats it with the shared StringFormatter, which also
 * supplies the unit string. Numeric codes and short text codes read from the file are turned into
 * localized names through the FiberType, Condition and TraceType lookups, with unmatched codes
 * shown as the unknown string. A read that throws IndexOutOfBoundsException yields the unknown
 * string in place of the value, keeping the label.
 */
package com.rentaria.sor;

import android.content.Context;

import com.rentaria.fiberizer.R;

public class SorParameterProvider {

    /**
     * Every case of getParameter reads from this handle, so each call sees whatever the handle
     * holds at that moment.
     */
    private SorHandle sorHandle;
    private Context context;
    private StringFormatter stringFormatter;

    /**
     * Every constant has its own case in getParameter; a new constant needs a case there too, or
     * the default branch throws.
     */
    public static enum Parameter {
        TRACE_LENGTH,
        TRACE_ORL,
        TRACE_LOSS,

        DATE,
        CABLE_ID,
        FIBER_ID,
        FIBER_TYPE,
        ORIGINATING_LOCATION,
        TERMINATING_LOCATION,
        CONDITION,
        TRACE_TYPE,
        CABLE_CODE,
        OPERATOR,
        COMMENT,
        SUPPLIER_NAME,
        OTDR_MAINFRAME_ID,
        OTDR_MAINFRAME_SN,
        OPTICAL_MODULE_ID,
        OPTICAL_MODULE_SN,
        SOFTWARE_REVISION,
        OTHER_INFO,

        ACTUAL_WAVELENGTH,
        REFRACTION_INDEX,
        DISTANCE_RANGE,
        SECTION_BEGIN,
        SECTION_END,
        RESOLUTION,
        PULSE_WIDTH,
        AVERAGING_TIME,
        NUMBER_OF_AVERAGES,
        BACKSCATTER_COEFFICIENT,
        EVENT_LOSS_THRESHOLD,
        REFLECTANCE_THRESHOLD,
        END_OF_FIBER_THRESHOLD,
        FIBER_LOSS_THRESHOLD,

    }

    /**
     * The int code stored with each constant is what fromCode compares against the value
     * SorInfo.getFiberType returns.
     */
    public static enum FiberType {
        MULTIMODE(651),
        CONVENTIONAL_SMF(652),
        DISPERSION_SHIFTED_SMF(653),
        NON_ZERO_DISPERSION_SHIFTED_SMF(655);

        private final int code;
        private FiberType(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        /**
         * Scans the constants in declaration order and returns the first whose code matches. The
         * codes are distinct, so at most one can match: 652 gives CONVENTIONAL_SMF, while 654
         * gives null.
         */
        public static FiberType fromCode(int code) {
            for (FiberType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The two-letter codes are matched exactly, with case, against the text SorInfo.getCondition
     * returns.
     */
    public static enum Condition {
        AS_BUILT("BC"),
        AS_REPAIRED("RC"),
        OTHER("OT");

        private final String code;
        private Condition(String code) {
            this.code = code;
        }
        public String getCode() {
            return code;
        }
        /**
         * Because the comparison is condition.code.equals(code), a null argument returns null
         * rather than throwing, and "rc" does not match "RC".
         */
        public static Condition fromCode(String code) {
            for (Condition condition : values()) {
                if (condition.code.equals(code)) {
                    return condition;
                }
            }
            return null;
        }
    }

    /**
     * Codes are matched the same case-sensitive way as Condition, against the text
     * SorInfo.getTraceType returns.
     */
    public static enum TraceType {
        STANDARD_TRACE("ST"),
        REVERSE_TRACE("RT"),
        DIFFERENCE_TRACE("DT"),
        REFERENCE("RF");

        private final String code;
        private TraceType(String code) {
            this.code = code;
        }
        public String getCode() {
            return code;
        }
        public static TraceType fromCode(String code) {
            for (TraceType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The formatter is shared, not copied, so units changed through its setters show up in later
     * getParameter calls.
     */
    public SorParameterProvider(SorHandle sorHandle, Context context, StringFormatter stringFormatter) {
        this.sorHandle = sorHandle;
        this.context = context;
        this.stringFormatter = stringFormatter;
    }

    /**
     * The label is looked up when the parameter is built, so it follows the Context's current
     * resources.
     */
    private SorParameter createParameterWithName(int resId, String value, String unit) {
        return new SorParameter(context.getString(resId), value, unit);
    }

    /**
     * A code with no matching Condition, including null, falls through to the unknown string. For
     * example, "RC" gives the as_repaired text and "XX" gives the unknown text.
     */
    private String conditionFromCode(String originalValue) {
        final Condition condition = Condition.fromCode(originalValue);
        if (condition != null) {
            switch (condition) {
                case AS_BUILT:
                    return context.getString(R.string.as_built);
                case AS_REPAIRED:
                    return context.getString(R.string.as_repaired);
                case OTHER:
                    return context.getString(R.string.other);
            }
        }
        return context.getString(R.string.unknown);
    }

    /**
     * Same pattern as conditionFromCode: a matched code gives its localized name, and anything
     * else gives the unknown string.
     */
    private String traceTypeFromCode(String originalValue) {
        final TraceType traceType = TraceType.fromCode(originalValue);
        if (traceType != null) {
            switch (traceType) {
                case DIFFERENCE_TRACE:
                    return context.getString(R.string.difference_trace);
                case REFERENCE:
                    return context.getString(R.string.reference);
                case REVERSE_TRACE:
                    return context.getString(R.string.reverse_trace);
                case STANDARD_TRACE:
                    return context.getString(R.string.standard_trace);
            }
        }
        return context.getString(R.string.unknown);
    }

    /**
     * Maps the int code from the file to a localized fiber name. For example, 655 gives the g655
     * string and 0 gives the unknown string.
     */
    private String fiberTypeFromCode(int originalValue) {
        final FiberType fiberType = FiberType.fromCode(originalValue);
        if (fiberType != null) {
            switch (fiberType) {
                case MULTIMODE:
                    return context.getString(R.string.g651_multi_mode);
                case CONVENTIONAL_SMF:
                    return context.getString(R.string.g652_conventional_smf);
                case DISPERSION_SHIFTED_SMF:
                    return context.getString(R.string.g653_dispersion_shifted_smf);
                case NON_ZERO_DISPERSION_SHIFTED_SMF:
                    return context.getString(R.string.g655_non_zero_dispersion_shifted_smf);
            }
        }
        return context.getString(R.string.unknown);
    }

    /**
     * Each case first sets nameId, then reads from SorInfo, then formats the value. Text fields
     * are passed through unchanged. The unit stays null for text fields, the date, the refraction
     * index, the averaging time and the number of averages.
     */
    public SorParameter getParameter(Parameter parameter) {
        // Every case assigns nameId before its SorInfo read, so if that read throws, the catch
        // block still returns the right label.
        int nameId = 0;
        String value = "";
        String unit = null;

        try {
            // Switching on a null enum throws NullPointerException, so callers must pass a
            // non-null parameter.
            switch (parameter) {
                case TRACE_LENGTH:
                    nameId = R.string.trace_length;
                    // Lengths keep four decimals, for example 12.34567 becomes "12.3457" with the
                    // km unit.
                    value = stringFormatter.formatLengthKm(SorInfo.getLength(sorHandle));
                    unit = stringFormatter.getKm();
                    break;
                case TRACE_ORL:
                    nameId = R.string.trace_orl;
                    value = stringFormatter.formatLevelDb(SorInfo.getOrl(sorHandle));
                    unit = stringFormatter.getDb();
                    break;
                case TRACE_LOSS:
                    nameId = R.string.trace_loss;
                    value = stringFormatter.formatLevelDb(SorInfo.getLoss(sorHandle));
                    unit = stringFormatter.getDb();
                    break;

                case DATE:
                    nameId = R.string.date_time;
                    value = stringFormatter.formatDatetime(SorInfo.getDateTime(sorHandle));
                    break;
                case CABLE_ID:
                    nameId = R.string.cable_id;
                    value = SorInfo.getCableId(sorHandle);
                    break;
                case FIBER_ID:
                    nameId = R.string.fiber_id;
                    value = SorInfo.getFiberId(sorHandle);
                    break;
                case FIBER_TYPE:
                    nameId = R.string.fiber_type;
                    // The integer code is shown as a localized name, not as a number.
                    value = fiberTypeFromCode(SorInfo.getFiberType(sorHandle));
                    break;
                case ORIGINATING_LOCATION:
                    nameId = R.string.originating_location;
                    value = SorInfo.getOriginatingLocation(sorHandle);
                    break;
                case TERMINATING_LOCATION:
                    nameId = R.string.terminating_location;
                    value = SorInfo.getTerminatingLocation(sorHandle);
                    break;
                case CONDITION:
                    nameId = R.string.condition;
                    value = conditionFromCode(SorInfo.getCondition(sorHandle));
                    break;
                case TRACE_TYPE:
                    nameId = R.string.trace_type;
                    value = traceTypeFromCode(SorInfo.getTraceType(sorHandle));
                    break;
                case CABLE_CODE:
                    nameId = R.string.cable_code;
                    value = SorInfo.getCableCode(sorHandle);
                    break;
                case OPERATOR:
                    nameId = R.string.operator;
                    value = SorInfo.getOperator(sorHandle);
                    break;
                case COMMENT:
                    nameId = R.string.comment;
                    value = SorInfo.getComment(sorHandle);
                    break;
                case SUPPLIER_NAME:
                    nameId = R.string.supplier_name;
                    value = SorInfo.getSupplierName(sorHandle);
                    break;
                case OTDR_MAINFRAME_ID:
                    nameId = R.string.otdr_mainframe_id;
                    value = SorInfo.getOtdrMainframeId(sorHandle);
                    break;
                case OTDR_MAINFRAME_SN:
                    nameId = R.string.otdr_mainframe_sn;
                    value = SorInfo.getOtdrMainframeSn(sorHandle);
                    break;
                case OPTICAL_MODULE_ID:
                    nameId = R.string.optical_module_id;
                    value = SorInfo.getOtdrOpticalModuleId(sorHandle);
                    break;
                case OPTICAL_MODULE_SN:
                    nameId = R.string.optical_module_sn;
                    value = SorInfo.getOtdrOpticalModuleSn(sorHandle);
                    break;
                case SOFTWARE_REVISION:
                    nameId = R.string.software_revision;
                    value = SorInfo.getSoftwareRevision(sorHandle);
                    break;
                case OTHER_INFO:
                    nameId = R.string.other_info;
                    value = SorInfo.getOtherInfo(sorHandle);
                    break;

                case ACTUAL_WAVELENGTH:
                    nameId = R.string.actual_wavelength;
                    value = stringFormatter.formatWavelengthNm(SorInfo.getActualWavelength(sorHandle));
                    unit = stringFormatter.getNm();
                    break;
                case REFRACTION_INDEX:
                    nameId = R.string.refraction_index;
                    value = stringFormatter.formatRefractionIndex(SorInfo.getRefractionIndex(sorHandle));
                    break;
                case DISTANCE_RANGE:
                    nameId = R.string.distance_range;
                    // The range uses no decimals, so 24.6 becomes "25", unlike the four-decimal
                    // section begin and end.
                    value = stringFormatter.formatRangeKm(SorInfo.getDistanceRange(sorHandle));
                    unit = stringFormatter.getKm();
                    break;
                case SECTION_BEGIN:
                    nameId = R.string.section_begin;
                    value = stringFormatter.formatLengthKm(SorInfo.getSectionBegin(sorHandle));
                    unit = stringFormatter.getKm();
                    break;
                case SECTION_END:
                    nameId = R.string.section_end;
                    value = stringFormatter.formatLengthKm(SorInfo.getSectionEnd(sorHandle));
                    unit = stringFormatter.getKm();
                    break;
                case RESOLUTION:
                    nameId = R.string.resolution;
                    // A plain %f keeps six decimals, so 0.5 becomes "0.500000".
                    value = stringFormatter.formatResolutionM(SorInfo.getResolution(sorHandle));
                    unit = stringFormatter.getM();
                    break;
                case PULSE_WIDTH:
                    nameId = R.string.pulse_width;
                    // The pulse width is cut to an int before formatting, so 10.9 is shown as
                    // "10".
                    value = stringFormatter.formatPulseWidthNs(SorInfo.getPulseWidth(sorHandle));
                    unit = stringFormatter.getNs();
                    break;
                case AVERAGING_TIME:
                    nameId = R.string.averaging_time;
                    // Shown as minutes:seconds with no unit string. For example, 125 s becomes
                    // "2:05".
                    value = stringFormatter.formatMeasurementTime(SorInfo.getAveragingTime(sorHandle));
                    break;
                case NUMBER_OF_AVERAGES:
                    nameId = R.string.number_of_averages;
                    // Shown as a bare integer with no grouping or unit, for example "1024".
                    value = Integer.toString(SorInfo.getNumberOfAverages(sorHandle));
                    break;
                case BACKSCATTER_COEFFICIENT:
                    nameId = R.string.backscatter_coefficient;
                    value = stringFormatter.formatLevelDb(SorInfo.getBackscatterCoefficient(sorHandle));
                    unit = stringFormatter.getDb();
                    break;
                case EVENT_LOSS_THRESHOLD:
                    nameId = R.string.loss_threshold;
                    value = stringFormatter.formatLevelDb(SorInfo.getEventLossThreshold(sorHandle));
                    unit = stringFormatter.getDb();
                    break;
                case REFLECTANCE_THRESHOLD:
                    nameId = R.string.reflectance_threshold;
                    value = stringFormatter.formatLevelDb(SorInfo.getReflectanceThreshold(sorHandle));
                    unit = stringFormatter.getDb();
                    break;
                case END_OF_FIBER_THRESHOLD:
                    nameId = R.string.end_of_fiber_threshold;
                    value = stringFormatter.formatLevelDb(SorInfo.getEndOfFiberThreshold(sorHandle));
                    unit = stringFormatter.getDb();
                    break;
                case FIBER_LOSS_THRESHOLD:
                    nameId = R.string.fiber_loss;
                    // The unit is composed from the current dB and km strings, by default "dB/km".
                    value = stringFormatter.formatLevelPerLengthDbKm(SorInfo.getFiberLossThreshold(sorHandle));
                    unit = stringFormatter.getDbKm();
                    break;

                // This branch only fires for a constant that has no case. It sits inside the try,
                // but IllegalArgumentException is not caught below, so it reaches the caller.
                default:
                    throw new IllegalArgumentException("parameter is not supported");
            }
        } catch (IndexOutOfBoundsException e) {
            value = context.getString(R.string.unknown);
            unit = null;
        }

        return createParameterWithName(nameId, value, unit);
    }

}
