/*
 * Holds a path as an ordered list of name and id components, parsed from absolute path strings
 * with or without ids. Parent checks compare components one by one from the start. Both string
 * forms write the components back out after PathsUtils.ROOT_PATH. The leaf component can be
 * replaced in place, so every holder of the same Path object sees that change.
 */
package com.rentaria.filesystem.locator;

import com.rentaria.filesystem.impl.PathsUtils;
import com.rentaria.utils.common.ExceptionsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Path is defined as linear structure of Component objects
 * identifing location of the file inside the filesystem.
 */
public class Path {

    private final List<Component> components;

    public Path(List<Component> components) {
        ExceptionsUtils.throwIfArgumentIsNull(components, "components");
        // The list is copied, so later changes to the caller's list do not reach this path, and
        // setLeafComponent can change it without affecting the caller.
        this.components = new ArrayList<Component>(components);
    }

    private static Path makeFromNamesAndIds(List<String> names, List<String> ids) {
        // A null ids list means no component has an id; a non-null list must match names one to
        // one.
        if (ids != null && ids.size() != names.size()) throw new IllegalArgumentException("wrong id parameter");
        List<Component> components = new ArrayList<Component>(names.size());
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            String id = (ids == null) ? null : ids.get(i);
            components.add(new Component(name, id));
        }
        return new Path(components);
    }

    public static Path makeFromPath(String path) {
        if (path == null || !PathsUtils.isAbsolutePath(path))
            throw new IllegalArgumentException("wrong path parameter");
        return makeFromNamesAndIds(PathsUtils.getPathComponents(PathsUtils.ROOT_PATH, path), null);
    }

    public static Path makeFromPathWithIds(String path) {
        if (path == null || !PathsUtils.isAbsolutePath(path))
            throw new IllegalArgumentException("wrong path parameteres");
        List<String> components = PathsUtils.getPathComponents(PathsUtils.ROOT_PATH, path);
        List<String> names = new ArrayList<String>(components.size());
        List<String> ids = new ArrayList<String>(components.size());
        // each component has the form "name (id)", the id may be empty
        for (String component : components) {
            // Example: "report (42)" has length 11, ')' at 10 and '(' at 7, and the space at 6.
            // This gives the name "report" and the id "42". "x ()" gives an id of null.
            if (component.length() == 0) throw new IllegalArgumentException("path contains empty components ?");
            // lastIndexOf is used, so a name may itself hold parentheses; only the last "(…)" is
            // read as the id.
            int closingParenIndex = component.lastIndexOf(')');
            if (closingParenIndex != component.length() - 1)
                throw new IllegalArgumentException("path contains component without id ?");
            int openingParenIndex = component.lastIndexOf('(');
            if (openingParenIndex == -1)
                throw new IllegalArgumentException("path contains component with no opening id paren ?");
            // An index of 0 or 1 would leave no room for a name of one or more characters followed
            // by the space, so "(1)" and " (1)" are rejected.
            if (openingParenIndex <= 1) throw new IllegalArgumentException("path contains component without name ?");
            if (component.charAt(openingParenIndex - 1) != ' ')
                throw new IllegalArgumentException("paren contains componentwith id not preceded with space ?");
            String name = component.substring(0, openingParenIndex - 1);
            names.add(name);
            String id = component.substring(openingParenIndex + 1, closingParenIndex);
            if (id.length() == 0) id = null;
            ids.add(id);
        }
        return makeFromNamesAndIds(names, ids);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Path path = (Path) o;

        return components.equals(path.components);

    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }

    public List<Component> getComponents() {
        // Returns a copy, so callers cannot change this path through the list.
        return new ArrayList<Component>(components);
    }

    private static boolean isSameIds(String firstId, String secondId) {
        // A null id matches only null, so a path without ids never counts as an ancestor of the
        // same path with ids.
        return (firstId == null && secondId == null) || (firstId != null && firstId.equals(secondId));
    }

    // number of levels between this path and potentialChild, -1 if potentialChild is not below this path
    private int getDistanceToChild(Path potentialChild) {
        int distance = -1;
        List<Component> potentialChildComponents = potentialChild.getComponents();
        List<Component> thisComponents = getComponents();
        if (thisComponents.size() <= potentialChildComponents.size()) {
            for (int i = 0; i < thisComponents.size(); i++) {
                Component potentialChildComponent = potentialChildComponents.get(i);
                Component thisComponent = thisComponents.get(i);
                boolean sameNames = potentialChildComponent.name.equals(thisComponent.name);
                boolean sameIds = isSameIds(thisComponent.id, potentialChildComponent.id);
                if (!(sameNames && sameIds)) {
                    return distance;
                }
            }
            distance = potentialChildComponents.size() - thisComponents.size();
        }
        return distance;
    }

    public boolean isParent(Path potentialChild) {
        // A distance of 0 means an equal path, so a path is never its own parent.
        return getDistanceToChild(potentialChild) > 0;
    }

    public boolean isImmediateParent(Path potentialChild) {
        return getDistanceToChild(potentialChild) == 1;
    }

    public Path getParent() {
        // The subList is copied by the constructor, so the parent does not share storage with this
        // path. A root path has no parent and returns null.
        return isRoot() ? null : new Path(components.subList(0, components.size() - 1));

    }

    public boolean isRoot() {
        return components.size() == 0;
    }

    @Override
    public String toString() {
        // Example: components "a" and "b" give ROOT_PATH + "a" + File.separator + "b". Ids are
        // left out, so this form drops them.
        StringBuilder sb = new StringBuilder(PathsUtils.ROOT_PATH);
        final int componentsSize = components.size();
        for (int i = 0; i < componentsSize; i++) {
            Component component = components.get(i);
            sb.append(component.name);
            if (i != componentsSize - 1) {
                sb.append(File.separator);
            }
        }
        return sb.toString();
    }

    public String toStringWithIds() {
        StringBuilder stringBuilder = new StringBuilder(PathsUtils.ROOT_PATH);
        final int componentsSize = components.size();
        for (int i = 0; i < componentsSize; i++) {
            Component component = components.get(i);
            // Every component gets its parentheses, with an empty "()" when the id is null.
            // makeFromPathWithIds reads that back as null.
            stringBuilder.append(component.name).append(' ').append('(');
            if (component.id != null) stringBuilder.append(component.id);
            stringBuilder.append(')');
            if (i != componentsSize - 1) stringBuilder.append(File.separator);
        }
        return stringBuilder.toString();
    }

    public Component getLeafComponent() {
        // Returns null for the root path, which has no components.
        return  components.size() > 0?components.get(components.size() - 1) : null;
    }

    public void setLeafComponentName(String name) {
        if (components.size() > 0) {

        }
    }

    public void setLeafComponent(Component component) {
        // On the root path this does nothing. Otherwise the last component is replaced in this
        // same object, which is how Locator.setName renames the leaf.
        if(components.size() > 0){
            components.remove(components.size() - 1);
            components.add(component);
        }
    }
}
