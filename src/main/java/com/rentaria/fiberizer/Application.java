/*
 * Sets up the app process on start: it registers the custom binding providers with the binding
 * library, builds the login stores, makes sure the data folder on external storage exists and
 * fills it with sample trace files when the folder is first created, then builds the services
 * container and starts auto log-in where a service allows it. The instance is kept in a static
 * field so other code can reach the shared documents list, services container, login stores and
 * string formatter through current(). When the current document changes, the subscription made in
 * onCreate broadcasts the new document's URL with ids as an accepted file.
 */
package com.rentaria.fiberizer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.rentaria.fiberizer.bindingproviders.ImageViewBindingProvider;
import com.rentaria.fiberizer.bindingproviders.MarkerLayerBindingProvider;
import com.rentaria.fiberizer.bindingproviders.PdfViewBindingProvider;
import com.rentaria.fiberizer.bindingproviders.ToggleButtonBindingProvider;
import com.rentaria.fiberizer.bindingproviders.TraceViewBindingProvider;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.sor.StringFormatter;
import com.rentaria.utils.common.LoginPasswordStore;
import com.rentaria.utils.common.StreamUtils;
import com.rentaria.utils.observer.Subscription;

import gueei.binding.AttributeBinder;
import gueei.binding.Binder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class Application extends android.app.Application {
    private static final Logger logger = Logger.getLogger(Application.class.getName());
    public static final String ODATA_LOGIN_PASSWORD_STORE_ID = "OData";
    private final static String DROPBOX_PREFERENCES = "DROPBOX_PREFERENCES";
    private boolean isTestingMode;
    private Subscription documentSelectedSubscription;
    /**
     * Set by the constructor, which the platform calls when it creates the application object;
     * current() reads it.
     */
    private static Application application;
    private DocumentsList documentsList = new DocumentsList();
    private ServicesContainer servicesContainer;
    private Map<String, LoginPasswordStore> loginPasswordStores = new HashMap<String, LoginPasswordStore>();
    private StringFormatter stringFormatter;

    public Application() {
        application = this;
    }

        /**
         * Returns true only when this call created the folder and false when it already existed,
         * so samples are copied just on first creation. A plain file at the same path, or a failed
         * mkdirs, throws IllegalStateException instead.
         */
        private boolean createDataFolderIfRequired() {
    File folder = getDataFolderPath();
    boolean requiredToCreate = false;

    if (folder.isFile())
        throw new IllegalStateException("can't create data folder, because file with same name exists");

    if (folder.isDirectory()) {
        requiredToCreate = false;
    } else {
        if (folder.mkdirs()) {
            requiredToCreate = true;
        } else {
            throw new IllegalStateException("can't create data folder");
        }
    }

    return requiredToCreate;
}

    /**
     * Copies each bundled raw resource into the data folder under its paired file name,
     * overwriting any file already there. An IOException on one sample is logged and the loop goes
     * on to the next, and both streams are closed in finally whether or not the copy succeeded.
     */
    private void placeSamplesToDataFolder() {
        File dataFolder = getDataFolderPath();

        if (!dataFolder.isDirectory())
            throw new IllegalStateException("Can't find data folder");

        List<Pair<Integer, String>> samplesList = new ArrayList<Pair<Integer, String>>(2);

        samplesList.add(Pair.create(R.raw.sample1310_lowdr, "sample1310_lowDR.sor"));
        samplesList.add(Pair.create(R.raw.sample1550_lowdr, "sample1550_lowDR.sor"));
        samplesList.add(Pair.create(R.raw.sample_1550_long, "sample_1550_long.sor"));

        for (Pair<Integer, String> sample : samplesList) {
            InputStream inputStream = null;
            OutputStream outputStream = null;


            try {
                inputStream = getResources().openRawResource(sample.first);
                outputStream = new FileOutputStream(new File(getDataFolderPath(), sample.second));

                StreamUtils.copyStreams(inputStream, outputStream);
            } catch (IOException ex) {
                logger.warning("Was unable to place sample " + sample.second + " to data folder");
            } finally {
                StreamUtils.closeIfPossible(inputStream);
                StreamUtils.closeIfPossible(outputStream);
            }
        }

    }

    /**
     * If the user deletes the samples but leaves the folder, they are not copied again, because
     * createDataFolderIfRequired then returns false.
     */
    private void prepareDataFolder() {
        if (createDataFolderIfRequired()) {
            placeSamplesToDataFolder();
        }
    }

    private void initializeLoginPasswordStores() {
        loginPasswordStores.put(ODATA_LOGIN_PASSWORD_STORE_ID,
                new SharedPreferencesLoginPasswordStore(getSharedPreferences(ODATA_LOGIN_PASSWORD_STORE_ID, MODE_PRIVATE)));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AttributeBinder.getInstance().registerProvider(new TraceViewBindingProvider());
        AttributeBinder.getInstance().registerProvider(new ImageViewBindingProvider());
        AttributeBinder.getInstance().registerProvider(new ToggleButtonBindingProvider());
        AttributeBinder.getInstance().registerProvider(new MarkerLayerBindingProvider());
        AttributeBinder.getInstance().registerProvider(new PdfViewBindingProvider());

        Binder.init(this);
        // The login stores must exist before makeServicesContainer, which passes the OData store
        // to the factory; called earlier, getLoginPasswordStore would return null.
        initializeLoginPasswordStores();
        // The data folder is prepared before the container is built because the local filesystem
        // service is rooted at that folder.
        prepareDataFolder();
        makeServicesContainer();
        documentSelectedSubscription = documentsList.weakSubscribeToDocumentSelection(new DocumentsSelector.DocumentSelectionObserver() {
            @Override
            public void onNewDocumentSelected(Document newDocument) {
                BroadcastCommands.FileAccepted.send(
                        this, newDocument.getUrlWithIds()
                );
            }
        });
    }

    private void makeServicesContainer() {
        ServicesContainerFactory.ODataServiceType odataServiceType = ServicesContainerFactory.ODataServiceType.Release;
        
        servicesContainer = ServicesContainerFactory.makeServicesContainer(
                getSharedPreferences(DROPBOX_PREFERENCES, Context.MODE_PRIVATE),
                getDataFolderPath(), getLoginPasswordStore(ODATA_LOGIN_PASSWORD_STORE_ID),
                odataServiceType
        );

        startAsyncAutoLoginWherePossible();
    }

    /**
     * Visits every registered scheme and calls asyncAutoLogIn only on services that report auto
     * log-in as possible; the rest are left as they are.
     */
    private void startAsyncAutoLoginWherePossible() {
        for (String scheme: servicesContainer.getRegisteredServicesSchemes()) {
            Service currService = servicesContainer.getServiceForScheme(scheme);

            if (currService.isAutoLogInPossible()) {
                currService.asyncAutoLogIn();
            }
        }
    }

    /**
     * Returns null for any id that initializeLoginPasswordStores did not put in the map; only the
     * OData id is filled.
     */
    public LoginPasswordStore getLoginPasswordStore(String storeId) {
        return loginPasswordStores.get(storeId);
    }

    public static Application current() {
        if (application == null)
            application = new Application();

        return application;
    }

    /**
     * Built on the first call with the unit labels taken from string resources, then reused, so
     * later calls get the same formatter.
     */
    public StringFormatter getStringFormatter() {
        if (stringFormatter == null) {
            stringFormatter = new StringFormatter();
            Context context = getApplicationContext();
            stringFormatter.setDb(context.getString(R.string.db));
            stringFormatter.setKm(context.getString(R.string.km));
            stringFormatter.setM(context.getString(R.string.m));
            stringFormatter.setNm(context.getString(R.string.nm));
            stringFormatter.setNs(context.getString(R.string.ns));
        }
        return stringFormatter;
    }

    /**
     * Computes the screen diagonal in inches: the pixel width and height are divided by the
     * horizontal and vertical dpi and joined by Pythagoras. For example, 1080 by 1920 pixels at
     * 420 dpi gives about 2.57 and 4.57 inches, for a diagonal near 5.25.
     */
    private double getPhysicalScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;

        return Math.sqrt(x * x + y * y);
    }

    /**
     * Only a diagonal strictly above 5.2 inches counts, so the 5.25-inch example above is a tablet
     * and a 5.2-inch screen is not.
     */
    public boolean isTablet() {
        final double MIN_TABLET_SIZE = 5.2;

        return getPhysicalScreenSize() > MIN_TABLET_SIZE;
    }

    public boolean isPortraitScreenOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isTestingMode() {
        return isTestingMode;
    }

    public void setTestingMode(boolean testingMode) {
        isTestingMode = testingMode;
    }

    public DocumentsList getDocumentsList() {
        return documentsList;
    }

    public ServicesContainer getServicesContainer() {
        return servicesContainer;
    }

    public String getDataFolderName() {
        return "Fiberizer";
    }

    /**
     * Builds a new File on each call, at the external storage root joined with
     * getDataFolderName(), whether or not the folder exists yet.
     */
    public File getDataFolderPath() {
        return new File(Environment.getExternalStorageDirectory(), getDataFolderName());
    }
}
