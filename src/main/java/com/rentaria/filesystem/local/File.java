/*
 * Implements Node over a local java.io.File, keeping the parent node it was listed from and a
 * TypesMapper that translates file extensions to mime types and back. Children are listed only for
 * folders and for files whose extension the mapper knows, so getName can derive a Name for each.
 * Lookups by name rebuild the raw file name and check that it exists on disk. Creation, overwrite,
 * deletion and renaming act on the disk directly, and copying into a folder is delegated to
 * NodeUtils.copy with unique names.
 */
package com.rentaria.filesystem.local;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.FilesystemUtils;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.filesystem.impl.NodeUtils;
import com.rentaria.filesystem.impl.PathsUtils;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.StreamUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class File implements Node {
    /**
     * Locator scheme of local nodes; Filesystem.SCHEME holds the same string.
     */
    public static final String SCHEME = "com-rentaria-filesystem-local";

    private java.io.File file;
    private TypesMapper typesMapper;
    /**
     * Null for a node built with the two-argument constructor; children created by this class
     * point back to the node that listed them.
     */
    private File parent;

    public File(java.io.File file, TypesMapper typesMapper) {
        this(file, typesMapper, null);
    }

    public File(java.io.File file, TypesMapper typesMapper, File parent) {
        ExceptionsUtils.throwIfArgumentIsNull(file, "file");
        this.file = file;
        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;
        this.parent = parent;
    }

    @Override
    public Locator getLocator() {
        return Locator.makeFromPath(SCHEME, file.getAbsolutePath());
    }

    @Override
    public Name getName() {
        // Folders keep their full name with an undefined mime type; for files the mapped extension
        // is split off, and an unmapped extension makes makeNameFromRawName throw.
        return file.isDirectory() ? Name.makeWithUndefinedMimeType(file.getName()) : PathsUtils.makeNameFromRawName(file.getName(), typesMapper);
    }

    @Override
    public String getId() {
        // Local nodes carry no id, and getChild(String) likewise returns null.
        return null;
    }

    @Override
    public File getParent() {
        return this.parent;
    }

    @Override
    public boolean isFolder() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return !isFolder();
    }

    @Override
    public List<Node> getChildren() throws FilesystemException {
        if (!this.file.isDirectory()) {
            throw new UnsupportedOperationException("file is not a directory");
        }

        // listFiles returns null on an I/O error, which is reported as FilesystemException.
        java.io.File[] files = file.listFiles();
        if (files == null)
            throw new FilesystemException("can't list folder " + file.getAbsolutePath());
        List<Node> children = new ArrayList<>(files.length);
        for(java.io.File file : files) {
            // Files with unmapped extensions are skipped, since getName would throw for them.
            if (file.isDirectory() || PathsUtils.hasOneOfMappedExtensions(file.getName(), typesMapper))
                children.add(new File(file, typesMapper, this));
        }

        return children;
    }

    /**
     * Returns a one-element list when the raw name exists on disk and null, not an empty list,
     * when it does not; NodeUtils checks for null to detect a clash.
     */
    @Override
    public List<Node> getChildren(Name name) throws FilesystemException {
        if (!isFolder()) {
            throw new UnsupportedOperationException("non-folder nodes doesn't supports getChild operation");
        }
        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("name can't be empty string");
        }

        String rawName = PathsUtils.makeRawNameFromName(name, typesMapper);
        java.io.File childFile = new java.io.File(file.getAbsolutePath(), rawName);
        return childFile.exists() ? NodeUtils.makeOneItemList(new File(childFile, typesMapper, this)) : null;
    }

    @Override
    public Node getChild(String id) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(id, "id");

        // unsupported
        return null;
    }

    @Override
    public Date getModificationDate() {
        long milliseconds = file.lastModified();
        // lastModified returns 0 when the file is missing or cannot be read, which is mapped to
        // null.
        return milliseconds == 0 ? null : new Date(milliseconds);
    }

    @Override
    public InputStream getContentsStream() throws FilesystemException {
        if (file.isDirectory()) {
            throw new UnsupportedOperationException("getContentStream can't be applied to directories");
        }

        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            throw new FilesystemException(ex);
        }
    }

    /**
     * FileOutputStream creates or truncates the target; the output is closed in finally even when
     * copying fails, and a close failure is only printed. contentsStream is left open for the
     * caller.
     */
    private void writeFile(java.io.File file, InputStream contentsStream) throws FilesystemException {
        FileOutputStream outputStream = null;
        try {
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException ex) {
                throw new FilesystemException("can't open target file (" + file.getAbsolutePath() + ")");
            }
            try {
                StreamUtils.copyStreams(contentsStream, outputStream);
            } catch (FileNotFoundException ex) {
                throw new FilesystemException("can't open target file (" + file.getAbsolutePath() + ")");
            } catch (IOException ex) {
                throw new FilesystemException("can't copy file from source to target (" + file.getAbsolutePath() + ")");
            }

        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public File createNewFile(Name name, NamesGenerator namesGenerator, InputStream contentsStream) throws FilesystemException {
        if (!isFolder()) {
            throw new UnsupportedOperationException("can't create file for non-folder node");
        }
        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("wrong name");
        }
        ExceptionsUtils.throwIfArgumentIsNull(contentsStream, "contentsStream");

        // When name is taken in this folder, the generator supplies another one.
        Name uniqueName = NodeUtils.generateUniqueNameIfRequired(this, name, namesGenerator);
        String rawUniqueName = PathsUtils.makeRawNameFromName(uniqueName, typesMapper);

        writeFile(new java.io.File(file, rawUniqueName), contentsStream);

        // Looks the written file up again so the returned node has this folder as its parent.
        return (File) getChildren(uniqueName).get(0);
    }

    @Override
    public void overwriteContents(InputStream contentsStream) throws FilesystemException {
        writeFile(file, contentsStream);
    }

    @Override
    public File createFolder(String name) throws FilesystemException {
        if (!isFolder()) {
            throw new UnsupportedOperationException();
        }

        java.io.File dir = new java.io.File(file, name);
        // mkdir returns false when the folder exists or cannot be made, which gives null, so
        // callers must check; on success the new folder is looked up as a child of this node.
        return !dir.mkdir() ? null : (File) getChildren(Name.makeWithUndefinedMimeType(name)).get(0);
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory;
     * the first failure aborts with FilesystemException, and entries already deleted stay gone.
     */
    private void deleteRecursively(java.io.File file) throws FilesystemException {
        assert file != null;

        if (file.isDirectory()) {
            java.io.File[] children = file.listFiles();
            if (children == null)
                throw new FilesystemException("can't list folder " + file.getAbsolutePath());
            for (java.io.File child : children)
                deleteRecursively(child);
        }

        if (!file.delete())
            throw new FilesystemException("can't delete file " + file.getAbsolutePath());
    }

    @Override
    public void delete() throws FilesystemException {
        deleteRecursively(file);
    }

    @Override
    public CopyingResult copyHere(Node sourceNode, NamesGenerator namesGenerator) throws FilesystemException {
        if (!isFolder()) {
            throw new UnsupportedOperationException("non-folder nodes doesn't support copyHere");
        }
        ExceptionsUtils.throwIfArgumentIsNull(sourceNode, "sourceNode");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

        Locator sourceNodeLocator = sourceNode.getLocator();
        Locator thisNodeLocator = getLocator();

        CopyingResult result;
        if (!FilesystemUtils.canBeCopied(thisNodeLocator, sourceNodeLocator)) {
            result = CopyingResult.CantBeCopiedHere;
        } else {
            NodeUtils.copy(this, sourceNode, NodeUtils.SameNamesInSameFolderPolicy.GenerateUniqueNames, namesGenerator);
            result = CopyingResult.Success;
        }
        return result;
    }

    @Override
    public void rename(Name newName) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(newName, "newName");

        String rawNewName = PathsUtils.makeRawNameFromName(newName, typesMapper);

        // The file stays in its parent directory; the new name goes through the mapper, so a file
        // gets the extension of its mime type.
        java.io.File renamedFile = new java.io.File(file.getParent(), rawNewName);
        if(!file.renameTo(renamedFile)) {
            throw new FilesystemException("local filesystem node renaming error");
        }
        // Later calls on this node use the renamed path.
        file = renamedFile;
    }
}
