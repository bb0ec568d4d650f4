/*
 * Assembles the data-sources settings view model from two service entries, one for local files and
 * one for the OData cloud service. Each entry is looked up in the ServicesContainer by a fixed
 * scheme string and given a localized title and two icon drawables. Login prompts go through a
 * DialogLoginPasswordAsker bound to the same context, and the credential store is passed through
 * as given.
 */
package com.rentaria.fiberizer.activities;

import android.content.Context;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.DataSourcesSettingsViewModel;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.LoginPasswordStore;

public class DataSourcesSettingsViewModelFactory {
    /**
     * context and container must be non-null; odataLoginPasswordStore is not checked here and goes
     * to the view model unchanged.
     */
    public static DataSourcesSettingsViewModel makeDataSourcesSettingsViewModel(Context context,
                                                                                ServicesContainer container,
                                                                                LoginPasswordStore odataLoginPasswordStore) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(container, "container");

        return
                new DataSourcesSettingsViewModel(
                        makeFilesystemEntry(context, container),
                        makeODataEntry(context, container),
                        new DialogLoginPasswordAsker(context),
                        odataLoginPasswordStore);
    }

    private static DataSourcesSettingsViewModel.ServiceEntry makeFilesystemEntry(
            Context context,
            ServicesContainer container) {
        // This string must match the scheme the local filesystem service is registered under in
        // the container; what an unknown scheme returns is up to ServicesContainer.
        final Service service =
                container.getServiceForScheme("com-rentaria-filesystem-local");

        final String title =
                context.getString(R.string.local_files);

        return
                new DataSourcesSettingsViewModel.ServiceEntry(
                        service,
                        title,
                        R.drawable.file_list_local, R.drawable.file_list_local_grayscale);
    }

    private static DataSourcesSettingsViewModel.ServiceEntry makeODataEntry(
            Context context,
            ServicesContainer container) {
        // Built the same way as makeFilesystemEntry, but with the OData scheme, the cloud title
        // and the cloud icons.
        final Service service =
                container.getServiceForScheme("com-rentaria-filesystem-odata");

        final String title =
                context.getString(R.string.fiberizer_cloud);

        return
                new DataSourcesSettingsViewModel.ServiceEntry(
                        service,
                        title,
                        R.drawable.file_list_cloud, R.drawable.file_list_cloud_grayscale);
    }
}
