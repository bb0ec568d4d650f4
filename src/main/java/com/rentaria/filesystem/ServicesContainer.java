/*
 * Registry of Service instances keyed by URL scheme, each tagged with a ServiceRole. Callers
 * register services, then look them up by scheme, by role, or by an absolute URL whose scheme is
 * extracted. Lookups return null rather than throwing when nothing matches. Role choices are
 * checked only by logging warnings when a role disagrees with Service.isRemote.
 */
package com.rentaria.filesystem;

import android.util.Pair;

import com.rentaria.utils.common.ExceptionsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

//This class doesn't know anything about Locators, paths, LocatorsResolver, etc.
//So it is simple.
public class ServicesContainer {
    private static final Logger logger = Logger.getLogger(ServicesContainer.class.getName());

    /**
     * One entry per scheme: registering a scheme again replaces the earlier service and role.
     */
    private HashMap<String, Pair<Service, ServiceRole>> services = new HashMap<>();

    /**
     * PreferredRemoteService is meant for remote services and PreferredLocalService for local
     * ones, as the warnings below check; UsualService marks no preference.
     */
    public enum ServiceRole {
        UsualService,
        PreferredRemoteService,
        PreferredLocalService,
    }

    /**
     * Registers with UsualService and skips the role warnings, which only concern the two
     * preferred roles.
     */
    public void registerService(String scheme, Service service) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(scheme, "scheme");
        ExceptionsUtils.throwIfArgumentIsNull(service, "service");

        services.put(scheme, Pair.create(service, ServiceRole.UsualService));
    }

    public void registerService(String scheme, Service service, ServiceRole role) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(scheme, "scheme");
        ExceptionsUtils.throwIfArgumentIsNull(service, "service");

        services.put(scheme, Pair.create(service, role));

        /* Logging about that some chosen roles could be wrong. */
        {
            // Reads back the entry that was just stored, so the warning reflects the newly
            // registered pair; this calls isRemote on the service.
            logAboutInappropriateRolesIfNecessary(scheme, services.get(scheme));
        }
    }

    private void logAboutInappropriateRolesIfNecessary(String scheme, Pair<Service, ServiceRole> servicesEntry) {
        assert scheme != null;
        assert servicesEntry != null;

        if (servicesEntry.first.isRemote() &&
                servicesEntry.second == ServiceRole.PreferredLocalService)
            logger.warning(ServiceRole.PreferredLocalService.name() + " role was assigned to remote " +
                    "service for scheme " + scheme);

        if (!servicesEntry.first.isRemote() &&
                servicesEntry.second == ServiceRole.PreferredRemoteService)
            logger.warning(ServiceRole.PreferredRemoteService.name() + " role was assigned to local " +
                    "service for scheme " + scheme);
    }

    /**
     * @param url should be absolute filesystem url, for example, modefield://...
     */
    public Service getServiceForUrl(String url) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(url, "url");

        Service service = null;

        try {
            // A url without a scheme gives a null scheme, which then meets getServiceForScheme's
            // own argument check; only URISyntaxException is caught and turned into a null result.
            String scheme = (new URI(url)).getScheme();
            service = getServiceForScheme(scheme);
        }
        catch (URISyntaxException ex) {
            // a malformed url has no service
        }

        return service;
    }

    public Service getServiceForScheme(String scheme) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(scheme, "scheme");

        Pair<Service, ServiceRole> servicesEntry = services.get(scheme);

        return servicesEntry == null ? null : servicesEntry.first;
    }

    /**
     * Returns the first entry with the role in HashMap iteration order. Several schemes may share
     * a role, and in that case which one wins is unspecified. Returns null if no service holds the
     * role.
     */
    public Service getServiceForRole(ServiceRole role)
    {
        for (Pair<Service, ServiceRole> servicesEntry : this.services.values())
            if (servicesEntry.second == role)
                return servicesEntry.first;

        return null;
    }

    /**
     * Returns a fresh copy, so callers can change the list without touching the registry; its
     * order follows the HashMap and is unspecified.
     */
    public List<String> getRegisteredServicesSchemes()
    {
        return new ArrayList<>(services.keySet());
    }
}
