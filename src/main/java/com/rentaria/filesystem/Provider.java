package com.rentaria.filesystem;

import com.rentaria.filesystem.locator.Locator;

/**
 * FilesystemUtils.isPathReachable tests paths against getRootPath of a provider.
 */
public interface Provider {
    /**
     * @return scheme for which this provider was registered
     */
    String getScheme();

    /**
     * @return true if nodes of this provider can be identified by their ids, false otherwise
     */
    boolean isNodesIdsSupported();
    /**
     * Nodes could be identified differently inside different providers.
     */
    Node getNodeById(String id) throws FilesystemException;

    /**
     * @param locator locator of the node; its path doesn't contain filesystem scheme,
     *                for example, root folder should have path "/".
     */
    Node nodeForLocator(Locator locator) throws FilesystemException;

    Node getRoot() throws FilesystemException;

    Node createFolderRecursively(Locator locator) throws FilesystemException;

    /**
     * @return String that is prefix of resulting logical path on the filesystem.
     */
    String getRootPath();
}
