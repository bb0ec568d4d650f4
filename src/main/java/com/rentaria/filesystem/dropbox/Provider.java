/*
 * Exposes the Dropbox account as a filesystem provider rooted at "/", building File nodes through
 * ApiUtils with the shared client and type mapper. Locators are accepted only with this provider's
 * scheme and an absolute path, and nodeForLocator delegates to NodeUtils to build a node together
 * with its parent chain. createFolderRecursively looks for an existing folder before asking
 * Dropbox to create one. Node ids are not supported.
 */
package com.rentaria.filesystem.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.FilesystemUtils;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.filesystem.impl.NodeUtils;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides {@see Provider} implementation for dropbox root node
 *
 */
public class Provider implements com.rentaria.filesystem.Provider {

    /**
     * Must equal File.SCHEME so locators produced by File nodes pass the scheme checks below.
     */
    public static final String SCHEME = "com-rentaria-filesystem-dropbox";

    @NotNull
    private DropboxAPI<AndroidAuthSession> dropboxAPI;
    @NotNull
    private TypesMapper typesMapper;
    private final String rootPath;

    @SuppressWarnings({"ConstantConditions", "NullableProblems"})
    public Provider(@NotNull DropboxAPI<AndroidAuthSession> dropboxAPI, @NotNull TypesMapper typesMapper) {
        ExceptionsUtils.throwIfArgumentIsNull(dropboxAPI, "dropboxAPI");
        this.dropboxAPI = dropboxAPI;

        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;

        this.rootPath = "/";
    }

    @Override
    public boolean isNodesIdsSupported() {
        return false;
    }

    @SuppressWarnings({"NullableProblems", "ConstantConditions"})
    @Nullable
    @Override
    public Node getNodeById(@NotNull String id) throws FilesystemException {
        throw new UnsupportedOperationException("dropbox doesn't supports getNodeById");
    }

    @NotNull
    @SuppressWarnings("ConstantConditions")
    @Override
    public File getRoot() throws FilesystemException {
        // The root node is created with no parent.
        return ApiUtils.createNodeForPath(dropboxAPI, rootPath, typesMapper, null);
    }

    @Override
    public String getRootPath() {
        return rootPath;
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @SuppressWarnings({"ConstantConditions", "NullableProblems"})
    @Nullable
    @Override
    public Node createFolderRecursively(@NotNull Locator locator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");

        if (!locator.getScheme().equals(SCHEME)) {
            throw new IllegalArgumentException("can't create folder using locator with incompatible scheme");
        }

        String path = locator.getPath().toString();
        // If a folder already exists at the path, it is returned without a create call. This
        // lookup node carries no parent link.
        Node node = ApiUtils.createNodeForPath(dropboxAPI, path, typesMapper, null);
        if (node == null || !node.isFolder()) {
            try {
                dropboxAPI.createFolder(path);

                Locator pathLocator = Locator.makeFromPath(SCHEME, path);
                // Re-resolving through nodeForLocator gives the created folder its chain of parent
                // nodes, unlike the lookup above.
                node = nodeForLocator(pathLocator);
            } catch (DropboxServerException e) {
                node = null;
                // A server error with code 403 is not rethrown and leaves the method returning
                // null. All other server errors and DropboxExceptions become FilesystemException.
                if (e.error != 403) {
                    throw new FilesystemException("Error during dropbox folder creation", e);
                }
            } catch (DropboxException e) {
                throw new FilesystemException("Error during dropbox folder creation", e);
            }
        }

        return node;
    }

    @SuppressWarnings({"ConstantConditions", "NullableProblems"})
    @NotNull
    @Override
    public Node nodeForLocator(@NotNull Locator locator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");

        if (!locator.getScheme().equals(SCHEME)) {
            throw new IllegalArgumentException("can't retreive node for locator with incompatible scheme");
        }

        String path = locator.getPath().toString();
        java.io.File file = new java.io.File(path);
        if (!file.isAbsolute()) {
            throw new IllegalArgumentException("path should be absolute");
        }
        // The path is rejected only when both checks fail: it is neither reachable through this
        // provider nor under the root path.
        if (!FilesystemUtils.isPathReachable(this, path) && !FilesystemUtils.isParent(getRootPath(), path)) {
            throw new IllegalArgumentException("path should be child of root path");
        }

        return NodeUtils.nodeForPathWithParents(this, path);
    }
}
