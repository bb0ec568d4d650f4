/*
 * Produces a file name that does not clash with its siblings by adding or raising a bracketed
 * index before the extension. cutOffExtension splits a name into base and extension.
 * generateAlternativeName scans siblings with the same MIME type and extension for the highest
 * index already used, and appendIndex builds the result from that index plus one.
 */
package com.rentaria.fiberizer.activities;

import android.util.Pair;

import com.rentaria.fiberizer.SupportedExtensions;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.utils.common.ExceptionsUtils;

import java.util.List;

public class UniqueNamesGenerator implements NamesGenerator {

	private Pair<String, String> cutOffExtension(String originalName) {
		assert originalName != null;
		// Supported extensions are tried first, and the first character of the matched suffix is
		// treated as the separator and dropped. Otherwise the last period splits the name, so
		// "a.b.c" gives ("a.b", "c"), and a name with no period gives an empty extension.
		for(String fileExt : SupportedExtensions.extensions) {
			if (originalName.endsWith(fileExt)) {
				int periodPos = originalName.length() - fileExt.length();
				assert periodPos <= originalName.length();
				return Pair.create(originalName.substring(0, periodPos), 
						originalName.substring(periodPos + 1, originalName.length()));
			}
		}
		int periodPos = originalName.lastIndexOf('.');
		boolean hasExtension = periodPos != -1;
		return Pair.create(hasExtension ? originalName.substring(0, periodPos) : originalName, 
			               hasExtension ? originalName.substring(periodPos + 1, originalName.length()): "");
	}
	
	private String appendIndex(Pair<String, String> nameAndExt, int i) {
		// ("trace", "ext") with 2 gives "trace (2).ext"; an empty extension gives "trace (2)".
		String indexedNamePart = nameAndExt.first + " (" + Integer.toString(i) + ")";
		if (nameAndExt.second.length() > 0) {
			return indexedNamePart + "." + nameAndExt.second;	
		}
		return indexedNamePart;
	}

	@Override
	public Name generateAlternativeName(Name originalName, List<Name> siblingsNames) {
		ExceptionsUtils.throwIfArgumentIsNull(originalName, "originalName");		
		ExceptionsUtils.throwIfArgumentIsNull(siblingsNames, "siblingsNames");		
				
		int alternativeNameIndex = -1;
		Pair<String, String> nameAndExt = cutOffExtension(originalName.name);
		String nameWithoutExt = nameAndExt.first;
		
		for (Name name : siblingsNames) {
			if (name.mimeType.equals(originalName.mimeType)) {
				Pair<String, String> currNameAndExt = cutOffExtension(name.name);
				if (currNameAndExt.second.equals(nameAndExt.second)) {
					String currNameWithoutExt = currNameAndExt.first;
					
					// Any longer base that starts with the original base counts, and the number
					// between its first "(" and first ")" is taken, so a sibling base "trace (3)"
					// yields 3 for base "trace".
					boolean isIndexedVersion = 
						currNameWithoutExt.length() > nameWithoutExt.length() 
						&& currNameWithoutExt.startsWith(nameWithoutExt);
					if (isIndexedVersion) {						
						String indexPart = currNameWithoutExt.substring(
								nameWithoutExt.length(), currNameWithoutExt.length());
						final int openBracketPos = indexPart.indexOf('(');
						final int closedBracketPos = indexPart.indexOf(')');
						if (openBracketPos != -1 && closedBracketPos != -1 && closedBracketPos > openBracketPos) {
							String indexStr = indexPart.substring(openBracketPos + 1, closedBracketPos);
							try {
								int currentIndex = Integer.parseInt(indexStr);
								alternativeNameIndex = Math.max(currentIndex, alternativeNameIndex);
							} catch (NumberFormatException e) {
								// bracketed text is not an index
							}
						}														
					}										
				}
			}			
		}		
		// For base "trace" and extension "ext", siblings "trace (1).ext" and "trace (3).ext" give
		// index 3 and the result "trace (4).ext". An equal sibling alone gives 0, which becomes
		// "trace (1).ext". With neither, the original name is returned.
		if (alternativeNameIndex == -1) {
			// originalName itself may already be taken by a sibling
			for (Name name : siblingsNames) {
				if (name.equals(originalName)) {
					alternativeNameIndex = 0;
					break;
				}
			}			
		}		
		return alternativeNameIndex != -1
			   ? new Name(appendIndex(nameAndExt, alternativeNameIndex + 1), originalName.mimeType)
			   : originalName;
	}

}
