package com.rentaria.filesystem.locator;

import com.rentaria.filesystem.impl.PathsUtils;
import com.rentaria.utils.common.ExceptionsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A class representaing a locator, a Locator
 * will uniquely identify node an any filesystems
 */
public final class Locator {

    private String scheme;
    private Path path;

    private Locator(String scheme, Path path) {
        ExceptionsUtils.throwIfArgumentIsNull(scheme, "scheme");
        ExceptionsUtils.throwIfArgumentIsNull(path, "path");
        this.scheme = scheme;
        this.path = path;
    }

    private static URI parseUrl(String url) {
        ExceptionsUtils.throwIfArgumentIsNull(url, "url");
        // URI.create throws IllegalArgumentException for malformed syntax instead of a checked
        // exception.
        return URI.create(url);
    }

    /**
     * makes Locator from url without ids,
     * {@link #makeFromUrlWithIds makeFromUrlWithIds}
     * .
     *
     * @param urlWithoutIds url for locator without ids.
     * @return Locator representing path without ids
     */
    public static Locator makeFromUrl(String urlWithoutIds) {
        ExceptionsUtils.throwIfArgumentIsNull(urlWithoutIds, "urlWithoutIds");
        URI url = parseUrl(urlWithoutIds);
        // Only the URI's decoded path is kept; authority, query and fragment are dropped. A URI
        // with no scheme or no path fails the null checks.
        return makeFromPath(url.getScheme(), url.getPath());
    }

    /**
     * makes locator using parameters without ids,
     * {@link #makeFromPathWithIds makeFromPathWithIds}
     * .
     *
     * @param scheme scheme for locator
     * @param path   path
     * @return Locator for scheme and path without ids
     */
    public static Locator makeFromPath(String scheme, String path) {
        ExceptionsUtils.throwIfArgumentIsNull(scheme, "scheme");
        ExceptionsUtils.throwIfArgumentIsNull(path, "path");
        return new Locator(scheme, Path.makeFromPath(path));
    }

    /**
     * makes new locator using scheme and path
     *
     * @param scheme scheme of new locator
     * @param path   Path to create locator from
     * @return newly created locator
     */
    public static Locator makeFromPath(String scheme, Path path) {
        // Null arguments are rejected by the constructor.
        return new Locator(scheme, path);
    }

    /**
     * creates Locator from string repesenting
     * scheme and url with ids,
     * it doesn't contains parsing of string's
     * lexical part, all resolving is done
     * using java.net.URI lexical parser
     *
     * @param urlWithIds url used as base to creation of Locator
     * @return Locator which created from urlWithIds
     */
    public static Locator makeFromUrlWithIds(String urlWithIds) {
        ExceptionsUtils.throwIfArgumentIsNull(urlWithIds, "urlWithIds");
        URI url = parseUrl(urlWithIds);
        // Same as makeFromUrl, but each path component must carry an id in the form "name (id)".
        return makeFromPathWithIds(url.getScheme(), url.getPath());
    }

    /**
     * makes locator using
     * scheme and path parameters
     * and as a <code>path</code>
     * parameter it assumes that path
     * parameter contains ids and surrounds
     * them in brackets <code>(id)</code>
     *
     * @param scheme scheme of locator
     * @param path   patha with ids to make locator of
     * @return Locator of scheme and path with ids
     */
    public static Locator makeFromPathWithIds(String scheme, String path) {
        ExceptionsUtils.throwIfArgumentIsNull(scheme, "scheme");
        ExceptionsUtils.throwIfArgumentIsNull(path, "path");
        return new Locator(scheme, Path.makeFromPathWithIds(path));
    }

    /**
     * makes locator for root node using given scheme
     *
     * @param scheme scheme of resulting locator
     * @return Locator representing the root node
     */
    public static Locator makeRootLocator(String scheme) {
        return makeFromPath(scheme, PathsUtils.ROOT_PATH);
    }

    public boolean isRoot() {
        return path.isRoot();
    }

    /**
     * returns scheme
     *
     * @return scheme of this locator
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * returns path
     *
     * @return path of this locator
     */
    public Path getPath() {
        return path;
    }

    /**
     * returns componenets of this locator
     *
     * @return list of components of this locator
     */
    public List<Component> getPathComponents() {
        return path.getComponents();
    }

    /**
     * returns true if locator
     * supplied as the parameter
     * represents descentant of
     * this locator and false
     * otherwise
     *
     * @param potentialChild
     * @return true if potentialChild is a desentant of this locator, false otherwize
     * @see Path#isParent(Path)  ..
     */
    public boolean isParent(Locator potentialChild) {
        // Schemes must match, and the path must be strictly below this one, so a locator is not
        // its own parent.
        return getScheme().equals(potentialChild.getScheme()) && getPath().isParent(potentialChild.getPath());
    }

    /**
     * returns true if locator
     * supplied as parameter
     * repsents immediate descentant
     * of this locator
     *
     * @param potentialChild
     * @return true if potentialChild is immediate desentant of this locator, false otherwize
     * @see Path#isImmediateParent(Path)  ..
     */
    public boolean isImmediateParent(Locator potentialChild) {
        // Exactly one level below, with the same scheme.
        return getScheme().equals(potentialChild.getScheme()) && getPath().isImmediateParent(potentialChild.getPath());
    }

    /**
     * returns parent of the locator or null
     * if locator represents root of filesystem
     *
     * @return parent of locator, or null if locator represents filesystem root
     */
    public Locator getParent() {
        // A new Path is built for the parent, so setName on the result does not affect this
        // locator.
        return isRoot() ? null : makeFromPath(scheme, path.getParent());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Locator locator = (Locator) o;

        // Equality covers component ids as well as names, so the same path with and without ids
        // differs.
        if (!path.equals(locator.path)) return false;
        if (!scheme.equals(locator.scheme)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = scheme.hashCode();
        result = 31 * result + path.hashCode();
        return result;
    }

    /**
     * converts locator to string in format,
     * that is recognized by java.net.URI
     *
     * @return URI string of this locator without ids
     */
    @Override
    public String toString() {
        try {
            // The multi-argument URI constructor quotes illegal characters. It throws
            // URISyntaxException when the path does not begin with a slash, which surfaces here as
            // IllegalStateException.
            return new URI(scheme, null, path.toString(), null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("locator contains invalid path");
        }
    }

    /**
     * converts this Locator into URI with ids
     * represented as in {@link Path#toStringWithIds() Path.toStringWithIds()}
     *
     * @return string containing named with ids
     * @see Path#toStringWithIds()  ..
     */
    public String toStringWithIds() {
        try {
            return new URI(scheme, null, path.toStringWithIds(), null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("locator contains invalid path");
        }
    }

    /**
     * gets name of file represented by this locator
     *
     * @return name of node represented by this
     * locator or if this locator is locator representing
     * root of filesystem the root path is returned
     */
    public String getName() {
        // The root has no leaf component, so ROOT_PATH stands in as its name.
        return path.isRoot() ? PathsUtils.ROOT_PATH : path.getLeafComponent().name;
    }

    public String getNameWithoutExtension() {
        return PathsUtils.cutOffExtension(path.isRoot() ? PathsUtils.ROOT_PATH : path.getLeafComponent().name);
    }

    /**
     * Replaces the leaf with a component of the new name but the same id, mutating the shared Path
     * in place. Earlier getPath results see the change, and equals and hashCode shift. At the root
     * nothing changes and ROOT_PATH is returned.
     */
    public String setName(String name) {
        if (!path.isRoot()) {
            Component component = path.getLeafComponent();
            path.setLeafComponent(new Component(name, component.id));
        }
        return path.isRoot() ? PathsUtils.ROOT_PATH : path.getLeafComponent().name;
    }

    public String getId() {
        // null both at the root and when the leaf component has no id.
        return path.isRoot() ? null : path.getLeafComponent().id;
    }

    public static final class Measurement {

        public static final String SCHEME = "com-rentaria-measurement";
        /**
         * The pattern has no path separator, so getPathForDate yields a single component under the
         * root; S is milliseconds.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_S");

        public static synchronized String getPathForDate(final Date date) {
            return "/" + DATE_FORMAT.format(date);
        }

        public static String getPathForNow() {
            return getPathForDate(new Date());
        }

        public static Locator getLocatorForNow() {
            return new Locator(SCHEME, Path.makeFromPath(getPathForNow()));
        }
    }

}
