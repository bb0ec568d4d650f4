/*
 * Immutable file or folder name bundled with its MimeType; both must be non-null.
 */
package com.rentaria.filesystem;

import com.rentaria.utils.common.ExceptionsUtils;

public final class Name {
    public final String name;
    public final MimeType mimeType;

    public Name(String name, MimeType mimeType) {
        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        ExceptionsUtils.throwIfArgumentIsNull(mimeType, "mimeType");

        this.name = name;
        this.mimeType = mimeType;
    }

    /**
     * Shortcut for names whose type is unknown; the name still goes through the same null check.
     */
    public static Name makeWithUndefinedMimeType(String name) {
        return new Name(name, MimeType.makeUndefined());
    }

    /**
     * Looks only at the name string, so an empty name with a defined mime type still counts as
     * empty.
     */
    public boolean isEmpty() {
        return name.length() == 0;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null)
            return false;

        if (other == this)
            return true;

        if (!(other instanceof Name))
            return false;

        Name otherName = (Name) other;

        // Two names with the same text but different mime types are not equal.
        return name.equals(otherName.name) && mimeType.equals(otherName.mimeType);
    }
}
