/*
 * Produces a substitute Name when the wanted one clashes with occupiedNames; it is passed to
 * Node.createNewFile and Node.copyHere.
 */
package com.rentaria.filesystem;

import java.util.List;

public interface NamesGenerator {
    Name generateAlternativeName(Name name, List<Name> occupiedNames);
}
