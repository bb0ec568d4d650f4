/*
 * Lets a filesystem view show only files whose name carries one of a fixed set of MIME types.
 */
package com.rentaria.fiberizer.activities;

import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.Name;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MimeTypesFilesFilter implements FilesystemViewModel.FilesFilter {

    private final List<MimeType> allowedTypes;

    public MimeTypesFilesFilter(List<MimeType> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    public boolean isFileShouldBeShown(Name fileName) {
        // Membership is tested with indexOf, so matching goes through MimeType.equals.
        return allowedTypes.indexOf(fileName.mimeType) != -1;
    }

    public static MimeTypesFilesFilter make(MimeType ...types) {
        // make copies the varargs into a new list.
        List<MimeType> types_ = new ArrayList<MimeType>(types.length);
        Collections.addAll(types_, types);
        return new MimeTypesFilesFilter(types_);
    }
}
