/*
 * Stands in for the top of the OData tag tree as a Tag-typed AbstractEntity with no id and the
 * root locator. Its children are the parentless files returned by the GetParentlessFiles function
 * and the tags whose ParentTag is null. New files and folders made here are wrapped with this node
 * as parent. Reading or overwriting contents, delete and rename throw
 * UnsupportedOperationException.
 */
package com.rentaria.filesystem.odata;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.filesystem.impl.NodeUtils;
import com.rentaria.filesystem.impl.PathsUtils;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;
import com.sun.jersey.api.client.ClientHandlerException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.core4j.Enumerable;
import org.odata4j.core.OEntity;
import org.odata4j.core.OQueryRequest;
import org.odata4j.exceptions.ODataProducerException;

public class RootTag extends AbstractEntity {
    
    private final static String PARENT_TAG_IS_NULL_FILTER_EXPRESSION = 
            "ParentTag eq null";
            
    public RootTag(ServiceRequestor requestor, TypesMapper typesMapper) throws FilesystemException {
        super(EntityType.Tag, requestor, typesMapper, null);
    }

    @Override
    public Locator getLocator() {
        return Locator.makeRootLocator(Provider.SCHEME);
    }

    @Override
    public Name getName() {
        return new Name(PathsUtils.ROOT_PATH, MimeType.makeUndefined());
    }

    @Override
    public String getId() {
        // The root has no server-side id, so it returns null.
        return null;
    }

    @Override
    public InputStream getContentsStream() throws FilesystemException {
        throw new UnsupportedOperationException("RootTag doesn't supports getContentStream");
    }

    @Override
    public Node createNewFile(Name name, NamesGenerator namesGenerator, 
            InputStream contentsStream) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");
        ExceptionsUtils.throwIfArgumentIsNull(contentsStream, "contentsStream");
        
        // creates file independently in root
        OEntity createdFileEntity = createNewUnattachedFile(name, contentsStream);
        
        // The new entity is wrapped with this root as its parent.
        return new Entity(EntityType.File, createdFileEntity, 
                getRequestor(), getTypesMapper(), this);
    }

    @Override
    public void overwriteContents(InputStream contentsStream) throws FilesystemException {
        throw new UnsupportedOperationException("RootTag doesn't support overwrite contents");
    }

    @Override
    public Entity createFolder(String folderName) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(folderName, "name");

        // createRootTag is inherited, and the wrapper gets this node as its parent.
        return new Entity(EntityType.Tag, createRootTag(folderName), 
                getRequestor(), getTypesMapper(), this);
    }
    
    @Override
    public void delete() throws FilesystemException {
        throw new UnsupportedOperationException("RootTag doesn't supports delete");
    }
    
    @Override
    public CopyingResult copyHere(Node sourceNode, NamesGenerator namesGenerator) 
            throws FilesystemException {
        CopyingResult result;
        if (!isFolder()) {
            throw new UnsupportedOperationException("non-folder nodes doesn't support copyHere");
        }
        ExceptionsUtils.throwIfArgumentIsNull(sourceNode, "sourceNode");
        
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");
       
        // The source's locator scheme decides the branch: nodes from other providers are copied in
        // with NodeUtils.copy and LeaveAsIs, while OData nodes get CantBeCopiedHere without any
        // request.
        boolean sourceNodeIsFromOdata = 
                sourceNode.getLocator().getScheme().equals(Provider.SCHEME);
        
        if (!sourceNodeIsFromOdata) {
            // proceed with copy
            NodeUtils.copy(this, sourceNode, NodeUtils.SameNamesInSameFolderPolicy.LeaveAsIs, namesGenerator);
            result = CopyingResult.Success;
        }
        else {
            result = CopyingResult.CantBeCopiedHere;
        }
        
        return result;   
    }
    
    @Override
    public void rename(Name newName) throws FilesystemException {
        throw new UnsupportedOperationException("RootTag doesn't supports rename");
    }
    
    private Enumerable<OEntity> getRootFiles() throws ClientHandlerException {
        // The service function is queried through getEntities as if it were an entity set.
        Enumerable<OEntity> getRootFilesResults = 
                getRequestor().getEntities("GetParentlessFiles").execute();
        // Results are copied into a list so they can be enumerated again.
        List<OEntity> rootFiles = new ArrayList<OEntity>(getRootFilesResults.count());
        for (OEntity curr : getRootFilesResults) {
            rootFiles.add(curr);
        }
        // Wraps the copied list so callers can enumerate it more than once.
        return Enumerable.create(rootFiles);
    }
    
    /**
     * Only the query is built here; getChildEntities executes it.
     */
    private OQueryRequest<OEntity> getRootTagsQuery() {
        return getRequestor().getEntities("Tags").
                filter(PARENT_TAG_IS_NULL_FILTER_EXPRESSION);
    }
    
    /*
     * Root files come from a service function, root tags are the tags 
     * without a parent tag.
     */
    @Override
    protected Enumerable<OEntity> getChildEntities(EntityType childrenType) 
            throws FilesystemException {
        Enumerable<OEntity> result;
        try {
            // Client and producer errors become FilesystemException, while the
            // IllegalArgumentException for another entity type passes through unwrapped.
            switch (childrenType) {
                case File:
                    result = getRootFiles();
                    break;
                case Tag:
                    result = getRootTagsQuery().execute();
                    break;
                default:
                    throw new IllegalArgumentException("unsupported entity type");
            }
        } catch (ClientHandlerException ex) {
            throw new FilesystemException("can't retreive child entities", ex);
        } catch (ODataProducerException ex) {
            throw new FilesystemException("can't retreive child entities", ex);
        }
        return result;
    }

}
