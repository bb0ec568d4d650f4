package com.rentaria.filesystem;

import com.rentaria.filesystem.locator.Locator;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

public interface Node {
    String getId();
    Locator getLocator();
    Name getName();

    Node getParent();

    List<Node> getChildren() throws FilesystemException;

    /**
     * Returns a list, so several children may share one name.
     */
    List<Node> getChildren(Name name) throws FilesystemException;

    Node getChild(String name) throws FilesystemException;

    boolean isFolder();
    boolean isFile();

    Date getModificationDate();

    /**
     * @param name filename should not contain file extension that is associated with it's mime type,
     *             for example, name "file.pdf" with mime type "application/pdf" should be passed as "file"
     */
    Node createNewFile(Name name, NamesGenerator nameGenerator, InputStream inputStream)
            throws FilesystemException;

    /**
     * @param name folder shouldn't be null
     */
    Node createFolder(String name) throws FilesystemException;

    InputStream getContentsStream() throws FilesystemException;

    void overwriteContents(InputStream contentsStream) throws FilesystemException;

    /**
     * A refused copy is reported as a result value, not as a FilesystemException.
     */
    enum CopyingResult {
        Success,
        CantBeCopiedHere,
    }

    /**
     * Takes a NamesGenerator so a name clash in this folder can get an alternative name.
     */
    CopyingResult copyHere(Node source, NamesGenerator namesGenerator) throws FilesystemException;
    void rename(Name newName) throws FilesystemException;
    void delete() throws FilesystemException;
}
