/*
 * Static helpers over the filesystem abstractions: listing a folder's child names, testing path
 * containment, and deciding whether one Locator may be copied onto another. Path containment is
 * worked out with java.net.URI, and isPathReachable builds on isParent by using a Provider's root
 * path as the parent.
 */
package com.rentaria.filesystem;

import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class FilesystemUtils {
    public static List<Name> getFolderEntriesNames(Node folder) throws FilesystemException
    {
        // A null folder fails the argument check, and a file node is rejected with
        // IllegalArgumentException before getChildren is called; any FilesystemException from
        // getChildren propagates.
        ExceptionsUtils.throwIfArgumentIsNull(folder, "folder");

        if (!folder.isFolder())
            throw new IllegalArgumentException("folder should be folder, not file");

        List<Node> children = folder.getChildren();
        // Names come back in the order getChildren returns the nodes; an empty folder yields an
        // empty list.
        List<Name> result = new ArrayList<>(children.size());

        for (Node child : children)
            result.add(child.getName());

        return result;
    }

    public static boolean isParent(String parent, String child)
    {
        ExceptionsUtils.throwIfArgumentIsNull(parent, "parent");
        ExceptionsUtils.throwIfArgumentIsNull(child, "child");

        try {
            // Only the path component is set, so both strings are treated as bare paths rather
            // than full URLs; if either construction fails, the URISyntaxException becomes an
            // IllegalArgumentException.
            URI rootUri = new URI(null, null, parent, null);
            URI pathUri = new URI(null, null, child, null);
            // relativize returns the given URI itself when it is not below the root
            return rootUri.relativize(pathUri) != pathUri;
        }
        catch (URISyntaxException ex) {
            throw new IllegalArgumentException("parent or child has wrong format");
        }
    }

    public static boolean isPathReachable(Provider provider, String path)
    {
        ExceptionsUtils.throwIfArgumentIsNull(provider, "provider");
        // path is null-checked inside isParent; for example, root "/mnt" and path "/mnt/x" count
        // as reachable, while "/other" does not.
        return isParent(provider.getRootPath(), path);
    }

    public static boolean canBeCopied(Locator target, Locator source)
    {
        ExceptionsUtils.throwIfArgumentIsNull(target, "target");
        ExceptionsUtils.throwIfArgumentIsNull(source, "source");

        // Locators with different schemes can always be copied; with the same scheme the copy is
        // refused when source equals target or source.isParent(target) is true, such as copying a
        // folder into itself.
        return !target.getScheme().equals(source.getScheme()) ||
                !(source.isParent(target) || source.equals(target));
    }
}
