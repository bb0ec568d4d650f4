/*
 * Two-way lookup between backend raw type strings and MimeType values, kept as an ordered list of
 * mappings that is searched linearly. Each mapping decides for itself whether raw types are
 * compared with or without case. Every lookup returns the first mapping that matches, so insertion
 * order settles ties. Lookups that find nothing return null rather than an undefined MimeType.
 */
package com.rentaria.filesystem;

import com.rentaria.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.List;

public class TypesMapper {
    /**
     * Kept in insertion order; several mappings may share the same MimeType.
     */
    private List<Mapping> mappings = new ArrayList<Mapping>();

    public void addCaseSensitiveTypeMapping(String rawType, MimeType mimeType) {
        addTypeMapping(rawType, mimeType, true);
    }

    public void addCaseInsensitiveTypeMapping(String rawType, MimeType mimeType) {
        addTypeMapping(rawType, mimeType, false);
    }

    public void addTypeMapping(String rawType, MimeType mimeType, boolean caseSensitive) {
        ExceptionsUtils.throwIfArgumentIsNull(rawType, "rawType");
        ExceptionsUtils.throwIfArgumentIsNull(mimeType, "mimeType");

        // The search applies the existing mappings' own case rules, not the new caseSensitive
        // flag. For example, after a case-sensitive "pdf", adding a case-insensitive "PDF" finds
        // no match and appends a second mapping, and toMimeType("pdf") still hits the first one.
        Mapping m = searchMappingForRawType(rawType);

        if (m != null) {
            if (m.isCaseSensitive() != caseSensitive)
                throw new IllegalArgumentException(
                        "A mapping for the rawType already exists, " +
                                "but with a different case sensitivity");

            // Re-adding keeps the stored raw type spelling and only swaps the MimeType:
            // case-insensitive "PDF" followed by "pdf" leaves the raw type as "PDF".
            m.setMimeType(mimeType);
        }
        else
            mappings.add(new Mapping(rawType, mimeType, caseSensitive));
    }

    public MimeType toMimeType(String rawType) {
        ExceptionsUtils.throwIfArgumentIsNull(rawType, "rawType");

        Mapping m = searchMappingForRawType(rawType);

        return m != null ? m.getMimeType() : null;
    }

    public String toRawType(MimeType mimeType) {
        ExceptionsUtils.throwIfArgumentIsNull(mimeType, "mimeType");

        // When several raw types map to the same MimeType, the earliest added one is returned.
        Mapping m = searchMappingForMimeType(mimeType);

        return m != null ? m.getRawType() : null;
    }

    public List<String> getRawTypes() {
        List<String> result = new ArrayList<>(mappings.size());

        for (Mapping m : mappings)
            result.add(m.getRawType());

        return result;
    }

    /**
     * Holds one entry per mapping in insertion order, so the same MimeType may appear more than
     * once.
     */
    public List<MimeType> getMimeTypes() {
        List<MimeType> result = new ArrayList<>(mappings.size());

        for (Mapping m : mappings)
            result.add(m.getMimeType());

        return result;
    }

    private Mapping searchMappingForRawType(String rawType) {
        for (Mapping m : mappings)
            if (m.sameRawType(rawType))
                return m;

        return null;
    }

    private Mapping searchMappingForMimeType(MimeType mimeType) {
        for (Mapping m : mappings)
            if (m.getMimeType().equals(mimeType))
                return m;

        return null;
    }

    /**
     * One raw-type entry. rawType and caseSensitive are fixed after construction, and only the
     * MimeType can be replaced.
     */
    private static class Mapping {
        private String rawType;
        private MimeType mimeType;
        private boolean caseSensitive;

        public Mapping(String rawType, MimeType mimeType, boolean caseSensitive) {
            ExceptionsUtils.throwIfArgumentIsNull(rawType, "rawType");
            ExceptionsUtils.throwIfArgumentIsNull(mimeType, "mimeType");

            this.rawType = rawType;
            this.mimeType = mimeType;
            this.caseSensitive = caseSensitive;
        }

        public String getRawType() {
            return this.rawType;
        }

        public MimeType getMimeType() {
            return this.mimeType;
        }

        public void setMimeType(MimeType mimeType) {
            ExceptionsUtils.throwIfArgumentIsNull(mimeType, "mimeType");

            this.mimeType = mimeType;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        /**
         * Case-insensitive mappings compare with equalsIgnoreCase, so a stored "PDF" matches
         * "pdf".
         */
        public boolean sameRawType(String rawType) {
            return caseSensitive ? this.rawType.equals(rawType) :
                    this.rawType.equalsIgnoreCase(rawType);
        }
    }
}
