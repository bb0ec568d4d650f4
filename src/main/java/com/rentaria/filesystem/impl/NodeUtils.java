/*
 * Copies node trees between folders and resolves paths and names over the Node abstraction. copy
 * picks the name of the top node, then copyFolderNode recreates each folder with createFolder and
 * recurses over its children, while copyFileNode streams a file's contents into the target's
 * createNewFile. Under GenerateUniqueNames the child names of each source folder are first made
 * distinct by uniquifyNames, and a clash with the target is resolved through the NamesGenerator.
 * nodeForPathWithParents walks a provider's tree one path component at a time.
 */
package com.rentaria.filesystem.impl;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.FilesystemUtils;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.Provider;
import com.rentaria.utils.common.ExceptionsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NodeUtils {
    /**
     * Returns a mutable list sized for one element, used where a single lookup result must be
     * returned as a list.
     */
    public static <Item> List<Item> makeOneItemList(Item item) {
        ArrayList<Item> result = new ArrayList<>(1);
        result.add(item);
        return result;
    }

    /**
     * Opens the source stream, hands it to createNewFile and closes it in the finally block even
     * when creation throws; a close failure is only printed so it never replaces the creation
     * result. The asserts state the preconditions: target is a folder, source is a file, name is
     * non-empty.
     */
    private static void copyFileNode(Node targetFolderNode, Name resultName, NamesGenerator namesGenerator, Node sourceFileNode) throws FilesystemException {
        assert targetFolderNode != null && targetFolderNode.isFolder();
        assert resultName != null && !resultName.isEmpty();
        assert sourceFileNode != null && !sourceFileNode.isFolder();

        InputStream inputStream = null;
        try {
            inputStream = sourceFileNode.getContentsStream();
            // The generator is passed on so the target folder can pick another name when this one
            // is taken.
            targetFolderNode.createNewFile(sourceFileNode.getName(), namesGenerator, inputStream);
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps input order, so index i of the result is the name of nodes.get(i); copyFolderNode
     * relies on this pairing.
     */
    static public List<Name> extractNamesFromNodes(List<Node> nodes) {
        List<Name> result = new ArrayList<>(nodes.size());
        for (Node node : nodes)
            result.add(node.getName());
        return result;
    }

    /**
     * Works on a copy, leaving the caller's list untouched. For each index it takes the current
     * name out, asks the generator for an alternative avoiding all remaining names, and puts the
     * result back at the same index, so positions still line up with the source nodes.
     */
    private static List<Name> uniquifyNames(List<Name> names, NamesGenerator namesGenerator) {
        List<Name> result = new ArrayList<>(names);
        for(int nameIndex = 0; nameIndex < names.size(); nameIndex ++) {
            Name currName = result.get(nameIndex);
            // Removing the name first keeps it from being compared with itself.
            result.remove(currName);
            Name updatedName = namesGenerator.generateAlternativeName(currName, result);
            result.add(nameIndex, updatedName);
        }

        return result;
    }

    /**
     * LeaveAsIs returns the list as given, GenerateUniqueNames returns a new list of the same
     * length, and any other value is rejected.
     */
    private static List<Name> generateResultNamesAccordingToPolicy(List<Name> names, SameNamesInSameFolderPolicy policy, NamesGenerator namesGenerator) {
        switch(policy) {
            case LeaveAsIs:
                break;
            case GenerateUniqueNames:
                names = uniquifyNames(names, namesGenerator);
                break;
            default:
                throw new IllegalArgumentException("unknown SameNamesInSameFolderPolicy");
        }
        return names;
    }

    /**
     * Creates the folder under targetNode, then copies each child into it in source order,
     * recursing for subfolders so the same policy applies at every depth.
     */
    private static void copyFolderNode(Node targetNode, Node sourceNode, Name resultName, SameNamesInSameFolderPolicy sameNamesInSameFolderPolicy, NamesGenerator namesGenerator) throws FilesystemException {
        if (sourceNode.isFile())
            throw new IllegalArgumentException("sourceNode should be folder node");

        // createFolder can return null (the local implementation does when mkdir fails, for
        // example when the folder exists), which stops the copy with IllegalStateException.
        Node targetChildFolder = targetNode.createFolder(resultName.name);
        if (targetChildFolder == null)
            throw new IllegalStateException("we have created sourceNode, but it didn't here ?");

        List<Node> sourceChildren = sourceNode.getChildren();
        List<Name> resultNames = generateResultNamesAccordingToPolicy(extractNamesFromNodes(sourceChildren), sameNamesInSameFolderPolicy, namesGenerator);
        // Guards the index pairing of sourceChildren and resultNames used by the loop below.
        if (sourceChildren.size() != resultNames.size()) {
            throw new IllegalStateException("resultNames has wrong length");
        }

        for (int childIndex = 0; childIndex < sourceChildren.size(); childIndex ++) {
            Node sourceChild = sourceChildren.get(childIndex);
            Name resultSourceChildName = resultNames.get(childIndex);

            if (sourceChild.isFolder()) {
                copyFolderNode(targetChildFolder, sourceChild, resultSourceChildName, sameNamesInSameFolderPolicy, namesGenerator);
            } else {
                copyFileNode(targetChildFolder, resultSourceChildName, namesGenerator, sourceChild);
            }
        }
    }


    /**
     * A new top-level name is generated only under GenerateUniqueNames and only when the target
     * already holds a child with the source's name; otherwise the source name is kept, which under
     * LeaveAsIs can duplicate an existing entry.
     */
    static public void copy(Node targetNode, Node sourceNode, SameNamesInSameFolderPolicy sameNamesInSameFolderPolicy, NamesGenerator namesGenerator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(targetNode, "targetNode");
       	if(targetNode.isFile())
            throw new IllegalArgumentException("targetNode should be a folder");
        ExceptionsUtils.throwIfArgumentIsNull(sourceNode, "sourceNode");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

        boolean generateNewNodeName;

        // A non-null getChildren(name) means a same-named child exists; the local implementation
        // returns null, not an empty list, when nothing matches.
        if (sameNamesInSameFolderPolicy == SameNamesInSameFolderPolicy.GenerateUniqueNames && targetNode.getChildren(sourceNode.getName()) != null) {
            generateNewNodeName = true;
        } else {
            generateNewNodeName = false;
        }

        Name resultName;
        if (generateNewNodeName) {
            resultName = namesGenerator.generateAlternativeName(sourceNode.getName(), FilesystemUtils.getFolderEntriesNames(targetNode));
        } else {
            resultName = sourceNode.getName();
        }

        if (sourceNode.isFolder()) {
            copyFolderNode(targetNode, sourceNode, resultName, sameNamesInSameFolderPolicy, namesGenerator);
        } else {
            copyFileNode(targetNode, resultName, namesGenerator, sourceNode);
        }
    }

    /**
     * Returns null as soon as a component is missing. Example: root path /data and path /data/a/b
     * give components [a, b]; the root's child a is found, then its child b is returned. A path
     * equal to the root returns the root itself.
     */
    public static Node nodeForPathWithParents(Provider provider, String path) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(provider, "provider");
        ExceptionsUtils.throwIfArgumentIsNull(path, "path");

        Node root = provider.getRoot();
        List<String> components = PathsUtils.getPathComponents(provider.getRootPath(), path);
        if (components.size() == 0)
            return root;
        if (root.isFile())
            throw new IllegalStateException("Root node can't be file");

        Node node = root;
        for (String component : components) {
            // Path components carry no mime type, so they are looked up as names with an undefined
            // type.
            List<Node> children = node.getChildren(Name.makeWithUndefinedMimeType(component));
            // More than one match would make the walk ambiguous, so it is rejected instead of
            // picking one.
            if(children != null && children.size() > 1)
                throw new IllegalArgumentException("NodeUtils.nodeForPathWithParents doesn't support filesystems which" +
                        "can have several nodes with the same name in one folder");
            if (children != null && children.size() > 0)
                node = children.get(0);
            else
                node = null;
            if(node == null)
                return null;
        }

        return node;
    }

    /**
     * Keeps name when parentNode has no child of that name; otherwise the generator supplies an
     * alternative avoiding the names of all current children.
     */
    public static Name generateUniqueNameIfRequired(Node parentNode, Name name, NamesGenerator namesGenerator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

        Name resultName = name;
        List<Node> children = parentNode.getChildren(name);
        if(children != null) {
            resultName = namesGenerator.generateAlternativeName(name, NodeUtils.extractNamesFromNodes(parentNode.getChildren()));
        }
        return resultName;
    }


    /**
     * Chooses how copies treat siblings sharing a name: keep names unchanged, or rename through a
     * NamesGenerator.
     */
    static public enum SameNamesInSameFolderPolicy {
        LeaveAsIs,
        GenerateUniqueNames
    }
}
