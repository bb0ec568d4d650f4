/*
 * Wraps one Dropbox metadata entry as a filesystem node and serves names, children, streams and
 * edits through a shared DropboxAPI client. Each instance holds the entry snapshot it was built
 * from plus an optional parent link, and getChildren and createFolder build new instances that
 * point back to this one. Listings and content streams are fetched from the server on each call,
 * while writes buffer the whole input in memory and upload it with overwrite semantics. Only
 * rename replaces the stored entry. Copies between nodes of the same scheme run as a server-side
 * Dropbox copy, and other copies go through a generic node-by-node copy.
 */
package com.rentaria.filesystem.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides {@see Node} implementation for dropbox files and folder
 *
 */
public class File implements Node {
    /**
     * Same string as Provider.SCHEME, so locators built here are accepted by the provider, and
     * copyHere can compare schemes to detect a copy within Dropbox.
     */
    public static final String SCHEME = "com-rentaria-filesystem-dropbox";

    @NotNull
    private DropboxAPI<AndroidAuthSession> dropboxAPI;

    @NotNull
    private TypesMapper typesMapper;

    /**
     * Metadata snapshot. Its path is used as the absolute path in every remote call, and isDir
     * decides between folder and file behaviour.
     */
    @NotNull
    private DropboxAPI.Entry entry;

    /**
     * Null for nodes created without a parent, such as the root returned by Provider.getRoot or
     * nodes built by Provider.createFolderRecursively.
     */
    @Nullable
    private File parent;

    @SuppressWarnings("ConstantConditions")
    File(@NotNull DropboxAPI<AndroidAuthSession> dropboxAPI, @NotNull DropboxAPI.Entry entry, @NotNull TypesMapper typesMapper, @Nullable File parent) {
        ExceptionsUtils.throwIfArgumentIsNull(dropboxAPI, "dropboxAPI");
        this.dropboxAPI = dropboxAPI;

        ExceptionsUtils.throwIfArgumentIsNull(entry, "entry");
        this.entry = entry;

        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;

        this.parent = parent;
    }

    @NotNull
    @SuppressWarnings("ConstantConditions")
    @Override
    public Locator getLocator() {
        return Locator.makeFromPath(SCHEME, getAbsolutePath());
    }

    @NotNull
    @Override
    public Name getName() {
        // Folders keep their raw name with an undefined MIME type. Files are converted through the
        // type mapper, and other methods convert a Name back with makeRawNameFromName when they
        // build paths.
        return entry.isDir ? Name.makeWithUndefinedMimeType(entry.fileName()) : PathsUtils.makeNameFromRawName(entry.fileName(), typesMapper);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public String getId() {
        // Node ids are not used for Dropbox, so this returns null in every case, matching
        // Provider.isNodesIdsSupported returning false.
        return null;
    }

    @Override
    public Node getParent() {
        return parent;
    }

    @Override
    public boolean isFolder() {
        return entry.isDir;
    }

    @Override
    public boolean isFile() {
        return !isFolder();
    }

    @SuppressWarnings("ConstantConditions")
    @NotNull
    @Override
    public List<Node> getChildren() throws FilesystemException {
        if (!isFolder()) {
            throw new UnsupportedOperationException("non-folder nodes doesn't supports getChild operation");
        }

        try {
            // Asks for fresh metadata with the listing enabled (true argument) on each call, so
            // children reflect the server state rather than this node's snapshot.
            DropboxAPI.Entry entryWithChildren = dropboxAPI.metadata(entry.path, 0, null, true, null);

            List<DropboxAPI.Entry> contents = entryWithChildren.contents;
            assert contents != null;

            List<Node> children = new ArrayList<>(contents.size());
            // The loop variable shadows the entry field, so inside the loop entry means the child
            // being examined.
            for (DropboxAPI.Entry entry : contents) {
                // folders also should be added if they are not match filter for types
                boolean fileHaveValidExtension = entry.isDir || PathsUtils.hasOneOfMappedExtensions(entry.fileName(), typesMapper);
                // Deleted entries are dropped. Files whose extension is not mapped by typesMapper
                // are also dropped, while folders are kept whatever their name.
                if (!entry.isDeleted) {
                    if (fileHaveValidExtension) {
                        children.add(new File(dropboxAPI, entry, typesMapper, this));
                    }
                }
            }

            return children;
        } catch (DropboxException e) {
            throw new FilesystemException("error during retreiving children using dropbox api", e);
        }
    }

    @NotNull
    @Override
    public List<Node> getChildren(@NotNull Name name) throws FilesystemException {
        if (!isFolder()) {
            throw new UnsupportedOperationException("non-folder nodes doesn't supports getChild operation");
        }

        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("name can't be empty string");
        }

        String rawName = PathsUtils.makeRawNameFromName(name, typesMapper);

        // Joins paths with java.io.File, e.g. folder "/docs" and raw name "a.txt" give
        // "/docs/a.txt". createNewFile reads element 0 of the result, and copyHere treats a
        // non-empty result as a name clash.
        java.io.File childPath = new java.io.File(getAbsolutePath(), rawName);
        //noinspection ConstantConditions
        return NodeUtils.makeOneItemList(ApiUtils.createNodeForPath(dropboxAPI, childPath.getAbsolutePath(), typesMapper, this));
    }

    @SuppressWarnings({"ConstantConditions", "NullableProblems"})
    @Nullable
    @Override
    public Node getChild(@NotNull String id) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(id, "id");

        // Ids are not supported, so after the null check this returns null for any id.
        return null;
    }

    @NotNull
    @SuppressWarnings("ConstantConditions")
    @Override
    public Date getModificationDate() {
        // A missing modification timestamp maps to the epoch (new Date(0)); otherwise the Dropbox
        // date string is parsed by RESTUtility.
        return entry.modified == null ? new Date(0) : RESTUtility.parseDate(entry.modified);
    }

    private String getAbsolutePath() {
        return entry.path;
    }

    @NotNull
    @SuppressWarnings("ConstantConditions")
    @Override
    public InputStream getContentsStream() throws FilesystemException {
        String path = getAbsolutePath();
        assert path != null;
        assert path.length() > 0;

        try {

            // A null revision requests the current file contents. The caller receives the open
            // stream and is responsible for closing it.
            return dropboxAPI.getFileStream(path, null);
        } catch (DropboxException e) {
            throw new FilesystemException("error during creating dropbox file stream", e);
        }
    }

    /**
     * Reads the whole input into memory first, because putFileOverwrite needs the byte length
     * before upload, so memory use grows with the file size.
     */
    private void writeFile(@NotNull java.io.File file, InputStream contentsStream) throws FilesystemException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            StreamUtils.copyStreams(contentsStream, outputStream);
            byte[] data = outputStream.toByteArray();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // Overwrite semantics: an existing file at this path is replaced rather than renamed
            // by the server.
            dropboxAPI.putFileOverwrite(file.getAbsolutePath(), in, data.length, null);
        } catch (IOException e) {
            throw new FilesystemException("error during creating dropbox file", e);
        } catch (DropboxException e) {
            throw new FilesystemException("error during creating dropbox file", e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @NotNull
    @Override
    public File createNewFile(@NotNull Name name, @Nullable NamesGenerator namesGenerator, @NotNull InputStream contentsStream) throws FilesystemException {
        if (!isFolder()) {
            throw new UnsupportedOperationException("can't create file for non-folder node");
        }

        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("wrong name");
        }

        ExceptionsUtils.throwIfArgumentIsNull(contentsStream, "contentsStream");

        // NodeUtils decides whether the requested name clashes with an existing child and, if so,
        // picks a new one through namesGenerator, which may be null.
        name = NodeUtils.generateUniqueNameIfRequired(this, name, namesGenerator);
        String rawUniqueName = PathsUtils.makeRawNameFromName(name, typesMapper);

        java.io.File absolutePath = new java.io.File(getAbsolutePath(), rawUniqueName);

        writeFile(absolutePath, contentsStream);

        // Re-reads the new child from Dropbox so the returned node carries server metadata. The
        // cast holds because getChildren(Name) builds its node through ApiUtils.createNodeForPath,
        // which yields File.
        return (File)getChildren(name).get(0);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void overwriteContents(@NotNull InputStream contentsStream) throws FilesystemException {
        if (!isFile()) {
            throw new UnsupportedOperationException("overwriteContents unsupported for non-file nodes");
        }

        ExceptionsUtils.throwIfArgumentIsNull(contentsStream, "contentsStream");

        // Uploads to this node's own path. The stored entry is not refreshed, so
        // getModificationDate keeps reporting the old snapshot.
        writeFile(new java.io.File(getAbsolutePath()), contentsStream);
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public File createFolder(@NotNull String name) throws FilesystemException {
        if (!isFolder()) {
            throw new UnsupportedOperationException();
        }

        java.io.File nodePath = new java.io.File(getAbsolutePath());
        java.io.File resultPath = new java.io.File(nodePath, name);

        try {
            //noinspection ConstantConditions
            DropboxAPI.Entry newFolderEntry = dropboxAPI.createFolder(resultPath.getAbsolutePath());
            // Built from the entry Dropbox returns, with this node as parent. The name argument is
            // joined to the path without validation.
            return new File(dropboxAPI, newFolderEntry, typesMapper, this);
        } catch (DropboxException e) {
            throw new FilesystemException("error during creating dropbox directory", e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void delete() throws FilesystemException {
        try {
            // Only the remote entry is removed; this object and its parent keep their in-memory
            // state.
            dropboxAPI.delete(getAbsolutePath());
        } catch (DropboxException e) {
            throw new FilesystemException("error during deleting dropbox entry", e);
        }
    }

    @Override
    public CopyingResult copyHere(@NotNull Node sourceNode, @NotNull NamesGenerator namesGenerator) throws FilesystemException {
        if (!isFolder()) {
            throw new UnsupportedOperationException();
        }

        ExceptionsUtils.throwIfArgumentIsNull(sourceNode, "sourceNode");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

        Locator sourceNodeLocator = sourceNode.getLocator();
        Locator thisNodeLocator = getLocator();
        // Incompatible locators produce CantBeCopiedHere instead of an exception.
        if (!FilesystemUtils.canBeCopied(thisNodeLocator, sourceNodeLocator)) {
            return CopyingResult.CantBeCopiedHere;
        }

        // Both nodes are on Dropbox, so the copy runs on the server and no bytes stream through
        // the device.
        if (sourceNodeLocator.getScheme().equals(thisNodeLocator.getScheme())) {
            // optimized code for same provider
            try {
                Name sourceNodeName = sourceNode.getName();
                String sourceNodeRawName = PathsUtils.makeRawNameFromName(sourceNodeName, typesMapper);

                java.io.File targetPath = new java.io.File(thisNodeLocator.getPath().toString(), sourceNodeRawName);
                // On a clash, an alternative name is generated against the current folder entry
                // names, and the raw name and target path are rebuilt from it.
                if (getChildren(sourceNodeName).size() != 0) {
                    sourceNodeName = namesGenerator.generateAlternativeName(sourceNodeName, FilesystemUtils.getFolderEntriesNames(this));
                    sourceNodeRawName = PathsUtils.makeRawNameFromName(sourceNodeName, typesMapper);
                    targetPath = new java.io.File(thisNodeLocator.getPath().toString(), sourceNodeRawName);
                }

                dropboxAPI.copy(sourceNodeLocator.getPath().toString(), targetPath.getAbsolutePath());

                return CopyingResult.Success;
            } catch (DropboxException e) {
                throw new FilesystemException("error during copying to dropbox node using optimized code", e);
            }
        }

        // For other schemes, contents are copied through NodeUtils, which generates unique names
        // when a name is already used in this folder.
        NodeUtils.copy(this, sourceNode, NodeUtils.SameNamesInSameFolderPolicy.GenerateUniqueNames, namesGenerator);

        return CopyingResult.Success;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void rename(@NotNull Name newName) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(newName, "newName");

        String oldPath = getAbsolutePath();
        String rawNewName = PathsUtils.makeRawNameFromName(newName, typesMapper);
        // Keeps the node in its folder: old path "/docs/a.txt" with a new name whose raw form is
        // "b.txt" gives "/docs/b.txt".
        String newPath = new java.io.File(new java.io.File(oldPath).getParent(), rawNewName).getAbsolutePath();

        try {
            // Replaces the snapshot with the moved entry, so later calls such as getLocator and
            // getContentsStream use the new path.
            entry = dropboxAPI.move(oldPath, newPath);
        } catch (DropboxException e) {
            throw new FilesystemException("error during renaming of dropbox node", e);
        }
    }
}
