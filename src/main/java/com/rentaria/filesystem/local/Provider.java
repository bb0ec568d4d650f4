/*
 * Serves a directory on the local disk as a filesystem under SCHEME. The constructor turns the
 * root directory into the root node. Locator lookups first check the scheme, then that the path is
 * absolute, then that it is reachable from this provider, and only then build the node through
 * NodeUtils.nodeForPathWithParents. createFolderRecursively makes the directories on disk before
 * resolving them through nodeForLocator.
 */
package com.rentaria.filesystem.local;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.FilesystemUtils;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.filesystem.impl.NodeUtils;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;

public class Provider implements com.rentaria.filesystem.Provider {
    public static final String SCHEME = "com-rentaria-filesystem-local";
    /**
     * Created once in the constructor and returned unchanged by getRoot; getRootPath derives its
     * string from this node's locator path.
     */
    private File rootNode;
    private TypesMapper typesMapper;

    /**
     * Fails with IllegalArgumentException unless rootPath names an existing directory, so the
     * provider always starts from a real folder.
     */
    public Provider(String rootPath, TypesMapper typesMapper){
        java.io.File rootFile = new java.io.File(rootPath);
        if (!rootFile.isDirectory()) throw new IllegalArgumentException("rootPath must point to a directory");
        rootNode = new File(rootFile, typesMapper);
        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;
    }

    @Override
    public boolean isNodesIdsSupported() {
        // Nodes here are found only by path, so callers should check this before calling
        // getNodeById, which always throws.
        return false;
    }

    @Override
    public Node getNodeById(String id) throws FilesystemException {
        throw new UnsupportedOperationException("local filesystem doesn't supprots getNodeById");
    }

    @Override
    public File getRoot() throws FilesystemException {
        return rootNode;
    }

    @Override
    public String getRootPath() {
        return rootNode.getLocator().getPath().toString();
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @Override
    public Node createFolderRecursively(Locator locator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        // The scheme check comes first, so a locator for another provider is rejected before its
        // path is looked at.
        if (!locator.getScheme().equals(SCHEME))
            throw new IllegalArgumentException("can't create folder using locator with incompatible scheme");
        String path = locator.getPath().toString();
        if (!new java.io.File(path).isAbsolute())
            throw new IllegalArgumentException("path should be absolute");
        // isPathReachable is passed this provider, so the test is made against this provider's
        // root.
        if (!FilesystemUtils.isPathReachable(this, path))
            throw new IllegalArgumentException("path should be child of root path");
        java.io.File file = new java.io.File(path);
        // mkdirs returns false when the directory already exists or could not be created; only
        // the latter gives null, otherwise the result is the node for the folder.
        return (file.mkdirs() || file.isDirectory() ? nodeForLocator(locator) : null);
    }

    @Override
    public Node nodeForLocator(Locator locator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        if (!locator.getScheme().equals(SCHEME))
            throw new IllegalArgumentException("can't retreive node for locator with incompatible scheme");
        String path = locator.getPath().toString();
        if (!new java.io.File(path).isAbsolute())
            throw new IllegalArgumentException("path should be absolute");
        if (!FilesystemUtils.isPathReachable(this, path))
            throw new IllegalArgumentException("path should be child of root path");
        // All three checks above passed, so the node is built for a validated absolute path under
        // the root.
        return NodeUtils.nodeForPathWithParents(this, path);
    }

}
