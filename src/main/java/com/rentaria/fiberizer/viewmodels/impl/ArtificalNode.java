/*
 * A Node that lives only in memory. It always reports itself as a folder, has no id, and returns
 * the name, parent and child list it was built with. Every other Node operation throws
 * UnsupportedOperationException: locator, lookup by name or id, modification date, contents, file
 * or folder creation, overwrite, delete, copy and rename. Callers can therefore only walk it as a
 * tree through getName, getParent, getChildren and isFolder or isFile. setParent is its single
 * mutator.
 */
package com.rentaria.fiberizer.viewmodels.impl;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

public final class ArtificalNode implements Node {
    private Name name;
    private List<Node> children;
    private Node parent;

    /**
     * Builds a node with an empty name and an undefined MIME type, no parent and null children, so
     * getChildren returns null for this node.
     */
    public ArtificalNode(){
        this(new Name("", MimeType.makeUndefined()), null, null);
    }

    /**
     * Package-private. Only the name is checked for null. The children list is stored by
     * reference, so later changes the caller makes to it show through getChildren.
     */
    ArtificalNode(Name name, Node parent, List<Node> children) {
        ExceptionsUtils.throwIfArgumentIsNull(name, "name");

        this.name = name;
        this.parent = parent;
        this.children = children;
    }

    @Override
    public Locator getLocator() {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports getLocator");
    }

    @Override
    public Name getName() {
        return name;
    }

    /**
     * Returns null instead of throwing, unlike the lookup and content members below.
     */
    @Override
    public String getId() {
        return null;
    }

    @Override
    public Node getParent() {
        return parent;
    }

    /**
     * Lets a node built without a parent be attached to one afterwards.
     */
    public final void setParent(Node parent) {
        this.parent = parent;
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * Derived from isFolder, so it is always false.
     */
    @Override
    public boolean isFile() {
        return !isFolder();
    }

    @Override
    public List<Node> getChildren() {
        return children;
    }

    /**
     * Throws for every name, including names that match a child in the stored list.
     */
    @Override
    public List<Node> getChildren(Name name) throws FilesystemException {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports getChild(Name)");
    }

    @Override
    public Node getChild(String id)
            throws FilesystemException {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports getChild(String)");
    }
    @Override
    public Date getModificationDate() {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports getModificationDate");
    }

    /**
     * Folders here have no content stream, so reading one always fails.
     */
    @Override
    public InputStream getContentsStream() throws FilesystemException {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports getContentStream");
    }

    @Override
    public Node createNewFile(Name name, NamesGenerator generator,
                                    InputStream contentsStream) throws FilesystemException {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports createNewFile");
    }

    @Override
    public void overwriteContents(InputStream contentsStream) throws FilesystemException {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports overwriteContents");
    }

    /**
     * The return type is narrowed to ArtificalNode, but the method never returns.
     */
    @Override
    public ArtificalNode createFolder(String name) throws FilesystemException {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports createFolder");
    }

    @Override
    public void delete() throws FilesystemException {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports delete");
    }

    @Override
    public CopyingResult copyHere(Node node, NamesGenerator namesGenerator)
            throws FilesystemException {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports copyHere");
    }

    @Override
    public void rename(Name newName) throws FilesystemException {
        throw new UnsupportedOperationException("ArtificalNode doesn't supports rename");
    }
}
