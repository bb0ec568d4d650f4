/*
 * Converts between absolute paths and their components under a root, and between raw file names
 * and Name values carrying a mime type. getPathComponents checks that both paths are absolute,
 * uses java.net.URI relativization to get the part of path under root and splits it on the
 * platform separator. The raw-name helpers map extensions to mime types through a TypesMapper in
 * both directions, matching extensions case-insensitively. cutOffExtension strips a supported or
 * final extension from a plain name.
 */
package com.rentaria.filesystem.impl;

import com.rentaria.fiberizer.SupportedExtensions;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.utils.common.ExceptionsUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathsUtils {
    static public final String ROOT_PATH = File.separator;

    /**
     * String.split takes the separator as a regular expression and drops trailing empty strings,
     * so "a/b/" gives [a, b].
     */
    private static String[] splitRelativePath(String path) {
        assert path != null;
        assert path.length() > 0;

        return path.split(File.separator);
    }

    public static boolean isAbsolutePath(String path) {
        return new File(path).isAbsolute();
    }

    /**
     * The string must be non-empty, since charAt throws on an empty one; the same holds for
     * removeTrailingSlashIfRequired.
     */
    private static String appendTrailingSlashIfRequired(String path) {
        if (path.charAt(path.length() - 1) != File.separatorChar)
            return path + File.separatorChar;
        else
            return path;
    }

    private static String removeTrailingSlashIfRequired(String path) {
        if (path.charAt(path.length() - 1) == File.separatorChar)
            return path.substring(0, path.length() - 1);
        else
            return path;
    }

    /**
     * Treats /data and /data/ as the same path.
     */
    private static boolean isSamePaths(String a, String b) {
        return removeTrailingSlashIfRequired(a).equals(removeTrailingSlashIfRequired(b));
    }

    /**
     * Returns the components of path below root, or an empty list when both name the same folder.
     * Example: root /data and path /data/a/b/ give the relative part a/b/ and so [a, b]. Throws
     * IllegalArgumentException when either path is not absolute, is not a valid URI path, or is
     * not under root.
     */
    public static List<String> getPathComponents(String root, String path) {
        ExceptionsUtils.throwIfArgumentIsNull(root, "root");
        if (!isAbsolutePath(root))
            throw new IllegalArgumentException("root shoulb be absolute path");
        ExceptionsUtils.throwIfArgumentIsNull(path, "path");
        if (!isAbsolutePath(path))
            throw new IllegalArgumentException("path should be absolute path");

        List<String> result;
        if (isSamePaths(root, path)) {
            result = new ArrayList<>();
        } else {
            root = appendTrailingSlashIfRequired(root);
            try {
                if (root.equals(path)) {
                    result = new ArrayList<>();
                } else {
                    URI rootUri = new URI(null, null, root, null);
                    URI pathUri = new URI(null, null, path, null);

                    URI relativePart = rootUri.relativize(pathUri);
                    // relativize returns its argument itself when root is not a prefix of path, so
                    // an identity comparison detects a path outside root.
                    if (relativePart == pathUri)
                        throw new IllegalArgumentException("Root should be root path for path. Root is: "+rootUri+", path is: "+pathUri);
                    String[] relativeParts = splitRelativePath(relativePart.getPath());
                    result = new ArrayList<>(relativeParts.length + 1);
                    Collections.addAll(result, relativeParts);
                }
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("wrong format of root or path");
            }
        }

        return result;
    }

    /**
     * Case-insensitive suffix test with a dot prepended to each extension; "Photo.JPG" matches
     * "jpg". Stops at the first match.
     */
    public static boolean hasOneOfExtensions(String fileNameWithExtension, List<String> extensions) {
        boolean found = false;
        for (String extension : extensions) {
            if (PathsUtils.endsWith(fileNameWithExtension, "."+extension, false)) {
                found = true;
                break;
            }
        }

        return found;
    }

    static public boolean hasOneOfMappedExtensions(String fileNameWithExtension, TypesMapper mapper) {
        return hasOneOfExtensions(fileNameWithExtension, mapper.getRawTypes());
    }

    private static boolean endsWith(String whole, String end, boolean caseSensitive) {
        return caseSensitive ? whole.endsWith(end) : whole.toLowerCase().endsWith(end.toLowerCase());
    }

    /**
     * Strips the first mapper extension that the raw name ends with and takes its mime type, so
     * "report.pdf" with pdf mapped gives the name "report" with the mime type of pdf. A raw name
     * with no mapped extension is rejected with IllegalStateException.
     */
    public static Name makeNameFromRawName(String rawName, TypesMapper typesMapper) {
        List<String> extensions = typesMapper.getRawTypes();
        for(String extension : extensions) {
            String extensionWithADot = "."+extension;
            if (endsWith(rawName, extensionWithADot, false)) {
                String rawNameWithoutExtension = rawName.substring(0, rawName.length() - extensionWithADot.length());
                return new Name(rawNameWithoutExtension, typesMapper.toMimeType(extension));
            }
        }

        throw new IllegalStateException("File node references file with unsupported extension");
    }

    /**
     * Inverse of makeNameFromRawName: an undefined mime type keeps the bare name, otherwise a dot
     * and the mapped extension are appended; an unmapped mime type is rejected.
     */
    public static String makeRawNameFromName(Name name, TypesMapper typesMapper) {
        String rawName;
        if (name.mimeType.isUndefined()) {
            rawName = name.name;
        } else {
            String extension = typesMapper.toRawType(name.mimeType);
            if (extension == null) {
                throw new IllegalArgumentException("unsupported mime type");
            }
                rawName = name.name + "." + extension;
        }

        return rawName;
    }

    /**
     * Supported extensions are tried first with a case-sensitive suffix test and removed as
     * listed; otherwise everything from the last dot on is cut, so "archive.tar.gz" becomes
     * "archive.tar" unless a supported extension matches. A name without a dot is returned
     * unchanged.
     */
    public static String cutOffExtension(String name) {
        assert name != null;

        for (String extension : SupportedExtensions.extensions) { // remove extensions
            if (name.endsWith(extension)) {
                int extensionStartPos = name.length() - extension.length();
                assert extensionStartPos <= name.length();
                name = name.substring(0, extensionStartPos);
                return name;
            }
        }

        // all other
        int lastPointPos = name.lastIndexOf('.');
        if (lastPointPos != -1) {
            name = name.substring(0, lastPointPos);
        }

        return name;
    }
}
