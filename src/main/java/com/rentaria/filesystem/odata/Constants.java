/*
 * String names shared across the OData filesystem code: server entity type names, property names,
 * entity set names, navigation link names and service function names. It also maps an EntityType
 * to its entity set.
 */
package com.rentaria.filesystem.odata;

public class Constants
{
    /**
     * Tag maps to the Tags set and File to the Files set. Any other EntityType throws
     * IllegalStateException, and null fails in the switch with NullPointerException.
     */
    public static String getSetNameForType(EntityType type)
    {
        switch(type)
        {
            case Tag:
                return TAGS_SET_NAME;
            case File:
                return FILES_SET_NAME;
            default:
                throw new IllegalStateException("wrong type");
        }
    }

    /**
     * Compared against getFullyQualifiedTypeName of raw entities; only the SOR, PDF and Tag names
     * are in AbstractEntity's supported list.
     */
    public static final String SOR_FILE_ODATA_ENTITY_TYPE = "FiberizerWeb.Site.DataAccessLayer.Context.SorFile";
    public static final String PDF_FILE_ODATA_ENTITY_TYPE = "FiberizerWeb.Site.DataAccessLayer.Context.PdfFile";
    public static final String TAG_ODATA_ENTITY_TYPE = "FiberizerWeb.Site.DataAccessLayer.Context.Tag";
    public static final String REPORT_TEMPLATE_TAG_ODATA_ENTITY_TYPE = "FiberizerWeb.Site.DataAccessLayer.Context.ReportTemplateTag";

    /**
     * Key shared by a file entity and its body; both are set from one GUID when a file is created.
     */
    public static final String ID_PROPERTY_NAME = "Id";
    public static final String NAME_PROPERTY_NAME = "Name";
    public static final String LAST_MODIFIED_PROPERTY_NAME = "LastModified";
    public static final String FILE_BODY_ID_PROPERTY_NAME = "FileBodyId";
    public static final String FILE_BODY_DATA_PROPERTY_NAME = "Data";

    public static final String TAGS_SET_NAME = "Tags";
    public static final String FILES_SET_NAME = "Files";
    public static final String FILE_BODIES_SET_NAME = "FileBodies";

    public static final String FILE_LINK_NAME = "File";
    public static final String FILE_BODY_LINK_NAME = "FileBody";
    public static final String PARENT_TAG_LINK_NAME = "ParentTag";
    public static final String PARENT_TAGS_LINK_NAME = "ParentTags";
    public static final String CHILD_TAGS_LINK_NAME = "ChildTags";
    public static final String CHILD_FILES_LINK_NAME = "ChildFiles";

    public static final String GET_PARENTLESS_FILES_FUNCTION_NAME = "GetParentlessFiles";
    public static final String GET_VERSION_FUNCTION_NAME = "GetVersion";
    public static final String CREATE_SAMPLES_FUNCTION_NAME = "CreateSamples";
}
