/*
 * Builds two mappers that lead to the same two MimeTypes constants. One is keyed by file extension
 * and ignores case; the other is keyed by OData entity type names and matches case exactly. Each
 * call returns a new TypesMapper, so callers never share mapping state.
 */
package com.rentaria.fiberizer;

import com.rentaria.filesystem.TypesMapper;

public class TypesMappersFactory {
    public static TypesMapper makeExtensionToMimeTypesMapper() {
        final TypesMapper mapper = new TypesMapper();

        // Extensions are registered without a leading dot, and the two-part "sor.pdf" is its own
        // entry.
        mapper.addCaseInsensitiveTypeMapping("sor", MimeTypes.SOR_FILE);
        mapper.addCaseInsensitiveTypeMapping("sor.pdf", MimeTypes.REPORT_FILE);

        return mapper;
    }

    public static TypesMapper makeODataEntityTypeToMimeTypesMapper() {
        final TypesMapper mapper = new TypesMapper();

        mapper.addCaseSensitiveTypeMapping("FiberizerWeb.Site.DataAccessLayer.Context.SorFile", MimeTypes.SOR_FILE);
        mapper.addCaseSensitiveTypeMapping("FiberizerWeb.Site.DataAccessLayer.Context.PdfFile", MimeTypes.REPORT_FILE);

        return mapper;
    }
}
