/*
 * Builds the filesystem view models for the document and reports screens. Both get the same two
 * service entries, cloud first and local second, looked up by fixed scheme strings, plus fresh
 * dialog-based askers bound to the given context. They differ only in the view-model class and the
 * file filter.
 */
package com.rentaria.fiberizer.activities;

import android.content.Context;

import com.rentaria.fiberizer.MimeTypes;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.fiberizer.viewmodels.DocumentScreenFilesystemViewModel;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;
import com.rentaria.fiberizer.viewmodels.ReportsScreenFilesystemViewModel;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.List;

public class FilesystemViewModelFactory {

    /**
     * The document screen lists both SOR and report files.
     */
    public static DocumentScreenFilesystemViewModel makeDocumentScreenFilesystemViewModel(final Context context, UserInteractionBlocker userInteractionBlocker, ServicesContainer servicesContainer) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(servicesContainer, "container");

        return new DocumentScreenFilesystemViewModel(
                /* services */   makeEntriesList(context, servicesContainer),
                /* files filter */MimeTypesFilesFilter.make(MimeTypes.SOR_FILE, MimeTypes.REPORT_FILE),
                /* file name gen */new UniqueNamesGenerator(),
                /*st. name asker*/new DialogNewFolderNameAsker(context),
                /*fl. name asker*/new DialogNewNodeNameAsker(context),
                /*del. asker    */new DialogNodeDeletionUserPermissionsAsker(context),
                /*user. interact*/userInteractionBlocker
        );
    }

    /**
     * The reports screen lists only SOR files.
     */
    public static ReportsScreenFilesystemViewModel makeReportsScreenFilesystemViewModel(final Context context, UserInteractionBlocker userInteractionBlocker, ServicesContainer servicesContainer) {
        return new ReportsScreenFilesystemViewModel(
                /* services */   makeEntriesList(context, servicesContainer),
                /* files filter */MimeTypesFilesFilter.make(MimeTypes.SOR_FILE),
                /* file name gen */new UniqueNamesGenerator(),
                /*st. name asker*/new DialogNewFolderNameAsker(context),
                /*fl. name asker*/new DialogNewNodeNameAsker(context),
                /*del. asker    */new DialogNodeDeletionUserPermissionsAsker(context),
                /*user. interact*/userInteractionBlocker
        );
    }

    /**
     * A new list is built on each call, and the view model receives the services in this order:
     * cloud, then local.
     */
    private static List<FilesystemViewModel.ServiceEntry> makeEntriesList(Context context, ServicesContainer servicesContainer) {
        List<FilesystemViewModel.ServiceEntry> entries = new ArrayList<FilesystemViewModel.ServiceEntry>();
        entries.add(makeODataEntry(context, servicesContainer));
        entries.add(makeFilesystemEntry(context, servicesContainer));
        return entries;
    }

    private static FilesystemViewModel.ServiceEntry makeFilesystemEntry(Context context, ServicesContainer container) {
        final String FILESYSTEM_SERVICE_SCHEME = "com-rentaria-filesystem-local";
        // The entry is built with whatever service the container returns for this scheme.
        Service service = container.getServiceForScheme(FILESYSTEM_SERVICE_SCHEME);
        String serviceAlias = context.getString(R.string.local_files);
        // A separate grayscale icon is supplied for the disabled state.
        int iconId = R.drawable.file_list_local;
        int disabledIconId = R.drawable.file_list_local_grayscale;
        return new FilesystemViewModel.ServiceEntry(service, serviceAlias, iconId, disabledIconId, false);
    }

    private static FilesystemViewModel.ServiceEntry makeODataEntry(Context context, ServicesContainer container) {
        final String ODATA_SERVICE_SCHEME = "com-rentaria-filesystem-odata";
        Service service = container.getServiceForScheme(ODATA_SERVICE_SCHEME);
        String serviceAlias = context.getString(R.string.fiberizer_cloud);
        int iconId = R.drawable.file_list_cloud;
        int disabledIconId = R.drawable.file_list_cloud_grayscale;
        return new FilesystemViewModel.ServiceEntry(service, serviceAlias, iconId, disabledIconId, true);
    }

}
