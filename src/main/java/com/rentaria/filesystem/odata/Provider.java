/*
 * Maps filesystem lookups onto OData queries through the shared ServiceRequestor. Lookup by id
 * filters the file set and then the tag set by GUID. A locator path is walked from a new RootTag
 * by child id. createFolderRecursively walks the same way, but when an id misses it falls back to
 * a name match and then creates the folder.
 */
package com.rentaria.filesystem.odata;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.filesystem.locator.Component;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;

import java.util.List;

import org.core4j.Enumerable;
import org.odata4j.core.OEntity;

public class Provider implements com.rentaria.filesystem.Provider{

    /**
     * Locators are checked against this string, which equals OData.SCHEME.
     */
    public final static String SCHEME = "com-rentaria-filesystem-odata";
    private final static String ROOT_PATH = "/";
    
    private ServiceRequestor requestor;
    private TypesMapper typesMapper;
    
    public Provider(ServiceRequestor requestor, TypesMapper typesMapper) {
        ExceptionsUtils.throwIfArgumentIsNull(requestor, "requestor");
        this.requestor = requestor;
        
        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;
    }

    @Override
    public boolean isNodesIdsSupported() {
        return true;
    }

    private static String composeFilterByGuidExpression(String guidStr) {
        // For example, "abc" becomes "Id eq guid'abc'".
        return "Id eq guid'" + guidStr + "'";
    }

    
    private Node getNodeById(EntityType typeOfNodesToLook, String id) 
            throws com.rentaria.filesystem.FilesystemException {
        String filterCondition = composeFilterByGuidExpression(id);
        String setName = Constants.getSetNameForType(typeOfNodesToLook);
        Enumerable<OEntity> resultsSet = requestor.
                getEntities(setName).filter(filterCondition).execute();

        // More than one match raises IllegalStateException, and no match returns null.
        if (resultsSet.count() > 1) {
            throw new IllegalStateException("Filtering by unique id produced several results...");
        }

        Node result = null;
        if (resultsSet.count() == 1) {
            // Entities found by id are built with a null parent.
            result = new Entity(typeOfNodesToLook, resultsSet.first(), requestor, typesMapper, null);
        }
        return result;
    }
    
    @Override
    public Node getNodeById(String id) 
            throws com.rentaria.filesystem.FilesystemException {
        // Null or empty ids are rejected, and a file wins over a tag that has the same id.
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(id, "id");

        // files are looked up first, then tags
        Node result = getNodeById(EntityType.File, id);
        if (result == null) {
            result = getNodeById(EntityType.Tag, id);
        }
        return result;
    }

    @Override
    public Node getRoot() throws com.rentaria.filesystem.FilesystemException {
        // Each call builds a fresh RootTag on the same requestor and mapper.
        return new RootTag(requestor, typesMapper);
    }

    @Override
    public String getRootPath() {
        return ROOT_PATH;
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    /*
     * Creates folder recursively. Existing children are reused by id or by 
     * name, missing folders are created.
     */
    @Override
    public Node createFolderRecursively(Locator locator) 
            throws com.rentaria.filesystem.FilesystemException {
        
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        if (!locator.getScheme().equals(SCHEME)) {
            throw new IllegalArgumentException("can't create folder using locator with incompatible scheme");
        }
        
        List<Component> components = locator.getPathComponents();
        
        Node parentToBeLookingFrom = getRoot();
        
        // For each component, the child is first looked up by id, then by name, and otherwise
        // created; the node reached becomes the parent for the next component.
        for (Component curr : components) {
            Node currFolderCandidate = parentToBeLookingFrom.getChild(curr.id);
            
            if (currFolderCandidate == null) {
                Name folderName = Name.makeWithUndefinedMimeType(curr.name);
                List<Node> nodesWithSameName = 
                        parentToBeLookingFrom.getChildren(folderName);
                
                // An empty list from getChildren means that no child has this name.
                if (!nodesWithSameName.isEmpty()) {
                    // When several children share the name, the first one returned is reused.
                    currFolderCandidate = nodesWithSameName.get(0);
                }
                else {
                    currFolderCandidate = parentToBeLookingFrom.createFolder(curr.name);
                }
            }
            
            if (currFolderCandidate == null) {
                // Raised when createFolder returns null without throwing.
                throw new IllegalStateException("There was no errors but folder wasn't created...");
            }
            
            parentToBeLookingFrom = currFolderCandidate;
        }
        
        // A locator with no components returns the root itself.
        return parentToBeLookingFrom;
    }
    
    private Node findNodeWithParents(Locator locator) throws FilesystemException {
        List<Component> components = locator.getPathComponents();
        // Only non-root locators reach here from nodeForLocator, so an empty path breaks that
        // rule.
        if (components.size() == 0) {
            throw new IllegalStateException("non-root locator path has no components");
        }
        Node currNode = getRoot();
        
        for (Component curr : components) {
            Node currNodeCandidate = currNode.getChild(curr.id);
            if (currNodeCandidate == null) {
                // There is no such files
                currNode = null;
                break;
            }
            currNode = currNodeCandidate;
        }
        
        return currNode;
    }
    
    /*
     * Tries to find node specified by locator.
     * @throws com.rentaria.filesystem.FilesystemException if any error occurs during search.
     * @throws IllegalArgumentException if provided locator scheme differs 
     *  with supporting scheme
     */
    @Override
    public Node nodeForLocator(Locator locator) 
            throws com.rentaria.filesystem.FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        if (!locator.getScheme().equals(SCHEME)) {
            throw new IllegalArgumentException("can't get node for incompatible locator");
        }
        
        // Root locators skip the walk, and every other locator goes through id lookups from the
        // root.
        return locator.isRoot() ? getRoot() : findNodeWithParents(locator);
    }

}
