/*
 * Holds one named step of a path, with an optional id that is null when absent. Equality and
 * hashing use both fields.
 */
package com.rentaria.filesystem.locator;

import com.rentaria.utils.common.ExceptionsUtils;

public class Component {

    public final String name;
    public final String id;

    public Component(String name, String id) {
        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        this.name = name;
        this.id = id;
    }

    public Component(String name) {
        this(name, null);
    }

    public boolean isIdDefined() {
        return id != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Component component = (Component) o;

        // Two components with the same name but different ids are unequal, and a null id matches
        // only another null id.
        if (id != null ? !id.equals(component.id) : component.id != null) return false;
        if (!name.equals(component.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

}
