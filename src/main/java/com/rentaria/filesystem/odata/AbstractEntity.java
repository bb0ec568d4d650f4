/*
 * Base for nodes of a filesystem tree backed by an OData service, where Tag entities act as
 * folders and every other entity type acts as a file. Subclasses supply the raw child entities for
 * each EntityType through getChildEntities. getChildAbstractEntities keeps only the supported
 * server type names and wraps each kept entity in an Entity linked back to this node, and every
 * child lookup builds on that. The helpers create either a root tag or a file that has no tag; a
 * file is created by zipping its body and sending the file and the body together in one request
 * through the shared ServiceRequestor.
 */
package com.rentaria.filesystem.odata;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.core4j.Enumerable;
import org.odata4j.core.Guid;
import org.odata4j.core.OEntity;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.ORelatedEntityLink;

public abstract class AbstractEntity implements Node
{
    private EntityType type;
    private ServiceRequestor requestor;
    private TypesMapper typesMapper;
    /**
     * Null for a node without a parent, since the constructor does not check it; getParent then
     * returns null.
     */
    private AbstractEntity parent;
    /**
     * Stays null until a subclass calls setCachedModificationDate; getModificationDate only
     * returns this value and never asks the service.
     */
    private Date cachedModificationDate;

    protected final EntityType getType()
    {
        return type;
    }

    protected final ServiceRequestor getRequestor()
    {
        return requestor;
    }

    protected final TypesMapper getTypesMapper()
    {
        return typesMapper;
    }

    @Override
    public Node getParent()
    {
        return parent;
    }

    @Override
    public boolean isFolder()
    {
        return type == EntityType.Tag;
    }

    @Override
    public boolean isFile()
    {
        return !isFolder();
    }

    public AbstractEntity(EntityType type, ServiceRequestor requestor, TypesMapper typesMapper, AbstractEntity parent)
    {
        ExceptionsUtils.throwIfArgumentIsNull(type, "type");
        this.type = type;

        ExceptionsUtils.throwIfArgumentIsNull(requestor, "requestor");
        this.requestor = requestor;

        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;

        this.parent = parent;
    }

    /**
     * Fully qualified server type names that getChildAbstractEntities keeps, built fresh on each
     * call. Any other type, including the report template tag type, is skipped.
     */
    private static List<String>
    getSupportedEntitiesTypes()
    {
        List<String> result = new ArrayList<String>();
        result.add(Constants.SOR_FILE_ODATA_ENTITY_TYPE);
        result.add(Constants.PDF_FILE_ODATA_ENTITY_TYPE);
        result.add(Constants.TAG_ODATA_ENTITY_TYPE);

        return result;
    }

    protected abstract Enumerable<OEntity>
    getChildEntities(EntityType type) throws FilesystemException;

    protected final List<AbstractEntity>
    getChildAbstractEntities(EntityType type) throws FilesystemException
    {
        Enumerable<OEntity> rawEntities = getChildEntities(type);
        // count() only presizes the list; entities that are filtered out leave it shorter.
        List<AbstractEntity> entities = new ArrayList<AbstractEntity>(rawEntities.count());
        List<String> supportedEntitiesTypes = getSupportedEntitiesTypes();
        for(OEntity rawEntity : rawEntities)
        {
            // Each kept entity is wrapped with the requested type, not with one taken from its own
            // server type, so asking for Tag yields folders and asking for File yields files.
            if (supportedEntitiesTypes.indexOf(rawEntity.getEntityType().getFullyQualifiedTypeName()) != -1)
                entities.add(new Entity(type, rawEntity, getRequestor(), getTypesMapper(), this));
        }

        return entities;
    }

    @Override
    public List<Node> getChildren() throws FilesystemException
    {
        if (!isFolder())
            throw new UnsupportedOperationException("getChilder is undefined for non-folder enities");

        // Tags come before files in the result. Each call fetches both kinds anew through
        // getChildEntities, so one listing costs two lookups.
        List<AbstractEntity> tags = getChildAbstractEntities(EntityType.Tag);
        List<AbstractEntity> files = getChildAbstractEntities(EntityType.File);
        ArrayList<Node> children = new ArrayList<Node>(tags.size() + files.size());
        children.addAll(tags);
        children.addAll(files);

        return children;
    }

    @Override
    public List<Node> getChildren(Name name) throws FilesystemException
    {
        if (!isFolder())
            throw new UnsupportedOperationException("getChildren is undefined for non-folder entities");
        ExceptionsUtils.throwIfArgumentIsNull(name, "name");

        List<Node> result = new ArrayList<Node>();
        // An undefined MIME type marks a folder name, so only tags are searched; any other name
        // searches only files. Matching uses Name.equals, and every match is returned, duplicates
        // included.
        if(name.mimeType.isUndefined())
        {
            List<AbstractEntity> tags = getChildAbstractEntities(EntityType.Tag);
            for(AbstractEntity tag : tags)
            {
                if (tag.getName().equals(name))
                    result.add(tag);
            }
        }
        else
        {
            List<AbstractEntity> files = getChildAbstractEntities(EntityType.File);
            for(AbstractEntity file : files)
            {
                if (file.getName().equals(name))
                    result.add(file);
            }
        } 

        return result;
    }

    @Override
    public Node getChild(String id) throws FilesystemException
    {
        if (!isFolder())
            throw new UnsupportedOperationException("getChildren is undefined for non-folder entities");
        ExceptionsUtils.throwIfArgumentIsNull(id, "id");

        Node node;
        // Linear scan over a fresh getChildren listing. The first child whose id equals the
        // argument is returned, and null means no child matched.
        for(Iterator iterator = getChildren().iterator(); iterator.hasNext();)
        {
            node = (Node)iterator.next();
            if(id.equals(node.getId()))
                return node;
        }

        return null;
    }

    protected final void setCachedModificationDate(Date modificationDate)
    {
        this.cachedModificationDate = modificationDate;
    }

    /**
     * Returns the value of the first property with exactly this name. It returns null when no
     * property matches or when the value itself is null. The cast is unchecked, so a wrong type
     * only surfaces as ClassCastException where the caller uses the value.
     */
    protected static <T> T getPropertyValueOrNull(OEntity entity, String name, Class<T> returnClass)
    {
        for (OProperty<?> property : entity.getProperties())
        {
            if (name.equals(property.getName()))
                return (T)property.getValue();
        }

        return null;
    }

    @Override
    public Date getModificationDate()
    {
        return cachedModificationDate;
    }

    /**
     * Wraps the bytes as a single zip entry named content. The stream must be closed before
     * toByteArray so that the archive's central directory is written; without that step the result
     * is not a complete zip.
     */
    protected static byte[] zipData(byte[] data) throws FilesystemException
    {
        ByteArrayOutputStream targetStream = new ByteArrayOutputStream(data.length);
        ZipArchiveOutputStream zipStream = new ZipArchiveOutputStream(targetStream);

        try
        {
            zipStream.putArchiveEntry(new ZipArchiveEntry("content"));
            zipStream.write(data);
            zipStream.closeArchiveEntry();
            zipStream.close();
        }
        catch(IOException e)
        {
            throw new FilesystemException("error during zipping input data");
        }

        return targetStream.toByteArray();
    }

    protected final OEntity createNewUnattachedFile(Name name, InputStream contentsStream) throws FilesystemException //used for creating new files, which does not belong to any tag
    {
        try
        {
            // One random GUID serves as the Id of both the file entity and its body, which keeps
            // the two paired.
            final Guid guid = Guid.randomGuid();

            // get() only builds the entity locally. It is sent inlined with the body below, so a
            // single request creates both.
            OEntity fileToBeInlined = requestor.createPolymorphicEntity(Constants.FILES_SET_NAME, getTypesMapper().toRawType(name.mimeType))
                .properties(OProperties.guid(Constants.ID_PROPERTY_NAME, guid))
                .properties(OProperties.string(Constants.NAME_PROPERTY_NAME, name.name))
                .get();

            // The whole stream is read into memory and zipped before the upload.
            byte[] zippedBodyContents = zipData(StreamUtils.readWholeStreamData(contentsStream));

            OEntity fileBody = requestor.createEntity(Constants.FILE_BODIES_SET_NAME)
                .properties(OProperties.guid(Constants.ID_PROPERTY_NAME, guid))
                .properties(OProperties.binary(Constants.FILE_BODY_DATA_PROPERTY_NAME, zippedBodyContents))
                .inline(Constants.FILE_LINK_NAME, fileToBeInlined)
                .execute();

            // The File link of the created body is turned into a related-entity link and followed,
            // to fetch the file entity as the server stored it; that entity is what callers get
            // back.
            OLink link = fileBody.getLink(Constants.FILE_LINK_NAME, OLink.class);
            ORelatedEntityLink fileLink = OLinks.relatedEntity(link.getRelation(), link.getTitle(), link.getHref());
            return requestor.getEntity(fileLink, ServiceRequestor.EntityPolymorphity.Monomorphic).execute();
        }
        catch(IOException e)
        {
            throw new FilesystemException("can't read from contentsStream passed to createFile", e);
        }
        catch(com.sun.jersey.api.client.ClientHandlerException e)
        {
            throw new FilesystemException("error during creating remote entity", e);
        }
        catch (org.odata4j.exceptions.ODataProducerException e)
        {
            throw new FilesystemException("error during creating remote entity", e);
        }
    }

    protected final OEntity
    createRootTag(String name) throws FilesystemException
    {
        try
        {
            // Only Name is sent. The entity returned by execute, as the service created it, is
            // passed back.
            return requestor.createEntity(Constants.TAGS_SET_NAME)
                .properties(OProperties.string(Constants.NAME_PROPERTY_NAME, name))
                .execute();
        }
        catch (com.sun.jersey.api.client.ClientHandlerException e)
        {
            throw new FilesystemException("error during creating root tag", e);
        }
        catch (org.odata4j.exceptions.ODataProducerException e)
        {
            throw new FilesystemException("error during creating root tag", e);
        }
    }

    public static final String SCHEME = "com-rentaria-filesystem-odata";
}
