/*
 * Immutable pair of type and subtype strings, with the sentinel "undefined/undefined" standing for
 * an unknown type. Both parts must be non-null, and equality compares them exactly.
 */
package com.rentaria.filesystem;

import com.rentaria.utils.common.ExceptionsUtils;

public final class MimeType {
    /**
     * A value counts as undefined only when both parts equal this sentinel, so new
     * MimeType("undefined", "undefined") is undefined too, while "undefined/pdf" is defined.
     */
    private static final String UNDEFINED_TYPE = "undefined";
    private static final String UNDEFINED_SUBTYPE = "undefined";

    public final String type;
    public final String subtype;

    public MimeType(String type, String subtype) {
        ExceptionsUtils.throwIfArgumentIsNull(type, "type");
        ExceptionsUtils.throwIfArgumentIsNull(subtype, "subtype");

        this.type = type;
        this.subtype = subtype;
    }

    public static MimeType makeUndefined() {
        return new MimeType(UNDEFINED_TYPE, UNDEFINED_SUBTYPE);
    }

    public boolean isDefined() {
        return !isUndefined();
    }

    public boolean isUndefined() {
        return UNDEFINED_TYPE.equals(type) && UNDEFINED_SUBTYPE.equals(subtype);
    }

    @Override
    public String toString() {
        // Joins the parts with a slash; type "application" and subtype "pdf" give
        // "application/pdf".
        return type + "/" + subtype;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null)
            return false;

        if (other == this)
            return true;

        if (!(other instanceof MimeType))
            return false;

        MimeType otherMimeType = (MimeType) other;

        // The comparison is case-sensitive, so "Application/PDF" differs from "application/pdf".
        return type.equals(otherMimeType.type) && subtype.equals(otherMimeType.subtype);
    }
}
