/*
 * Builds the services container the app uses. A local filesystem service rooted at the data folder
 * is registered as the preferred local service, and an OData service gets its host from the
 * requested type unless a system property overrides it. Both services get mime type mappers from
 * TypesMappersFactory, and later code finds them by their scheme strings.
 */
package com.rentaria.fiberizer;

import android.content.SharedPreferences;

import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.filesystem.local.Filesystem;
import com.rentaria.filesystem.odata.OData;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.LoginPasswordStore;
import com.rentaria.utils.net.SSLChecksDisabler;

import java.io.File;

public class ServicesContainerFactory {
    private static final String ODATA_SERVICE_HOST_RELEASE = "https://odata-cloud.example";
    private static final String ODATA_SERVICE_HOST_DEBUG = "https://192.168.100.16:60130";
    // A host named by this system property replaces both.
    private static final String ODATA_SERVICE_HOST_PROPERTY = "fiberizer.odata.host";

    private static final String ODATA_SERVICE_PATH = "/Services/FiberizerWebDataService.svc";
    private static final String ODATA_AUTH_PATH = "/Services/Authentication.svc";

    enum ODataServiceType {
        Release,
        Debug
    }

    /**
     * Turns any failure from the disabler into an unchecked IllegalStateException, so building the
     * container fails instead of going on.
     */
    private static void disableSSLChecks() {
        try {
            SSLChecksDisabler.disableSSLChecks();
        } catch (Exception ex) {
            throw new IllegalStateException("Was unable to disable SSL checks", ex);
        }
    }

    /**
     * Only dataFolderPath is checked for null here. The scheme strings registered below are the
     * keys getServiceForScheme uses to match locators to services.
     */
    public static ServicesContainer makeServicesContainer(SharedPreferences dropboxPreferences,
                                                          File dataFolderPath,
                                                          LoginPasswordStore odataLoginPasswordStore,
                                                          ODataServiceType odataServiceType) {
        ExceptionsUtils.throwIfArgumentIsNull(dataFolderPath, "dataFolderPath");

        ServicesContainer servicesContainer = new ServicesContainer();

        Filesystem localFileSystem = new Filesystem(
                dataFolderPath.getAbsolutePath(), TypesMappersFactory.makeExtensionToMimeTypesMapper()
        );

        // This role is how other code finds the preferred local service, for example the report
        // generator when it picks the folder it writes to.
        servicesContainer.registerService("com-rentaria-filesystem-local", localFileSystem, ServicesContainer.ServiceRole.PreferredLocalService);

        if (odataServiceType == ODataServiceType.Debug) {
            // SSL checks are disabled only for the debug server
            disableSSLChecks();
        }

        // The host is the setting, else chosen by type. The final argument is true only for Debug.
        servicesContainer.registerService(
                "com-rentaria-filesystem-odata",
                new OData(TypesMappersFactory.makeODataEntityTypeToMimeTypesMapper(),
                                  System.getProperty(ODATA_SERVICE_HOST_PROPERTY, odataServiceType == ODataServiceType.Release ? ODATA_SERVICE_HOST_RELEASE : ODATA_SERVICE_HOST_DEBUG),
                                  ODATA_SERVICE_PATH, ODATA_AUTH_PATH, odataLoginPasswordStore,
                                  odataServiceType == ODataServiceType.Debug
                )
        );

        return servicesContainer;
    }
}
