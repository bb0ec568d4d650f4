/*
 * Starts the app. It reads a file handed over by a VIEW intent into the shared document list,
 * launches the tablet or handheld main screen, then finishes itself. The layout is remembered in
 * private preferences: on the first run it is detected with Application.current().isTablet() and
 * stored, and later runs use the stored value without detecting again. On handheld, a successful
 * open goes straight to the SOR screen instead of the file browser.
 */
package com.rentaria.fiberizer.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.DeserializationException;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.TypesMappersFactory;
import com.rentaria.filesystem.FilesystemUtils;
import com.rentaria.filesystem.Provider;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.StreamUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class EntryActivity extends Activity {

    /**
     * Maps file extensions to MIME types; only the "sor" entry is used, when a file from an intent
     * is opened.
     */
    private TypesMapper extensionsToMimeTypeMapper;

    public EntryActivity() {
        extensionsToMimeTypeMapper = TypesMappersFactory.makeExtensionToMimeTypesMapper();
    }

    /**
     * -1 means no layout has been stored yet, and onCreate then detects the layout and stores it.
     */
    private int getLayoutTypeFromPreferences() {
        SharedPreferences settings = getSharedPreferences("LayoutTypeSettings", MODE_PRIVATE);
        return settings.getInt("LayoutTypePreference", -1);
    }

    private void saveLayoutToPreferences(int layoutType) {
        SharedPreferences settings = getSharedPreferences("LayoutTypeSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LayoutTypePreference", layoutType);
        // commit writes synchronously, so the choice is stored before this activity finishes.
        editor.commit();
    }

    /**
     * Tablet mode ignores whether a document was opened.
     */
    private void startInTabletMode() {
        ActivitiesManager.Tablet.startMainActivity(this);
    }

    private void startInHandheldMode(boolean callSorActivityInsteadFilesystemActivity) {
        // Handheld mode locks the orientation to portrait before starting the next screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (callSorActivityInsteadFilesystemActivity) {
            ActivitiesManager.Handheld.startSorActivity(this);
        } else {
            ActivitiesManager.Handheld.showFilesystemActivity(this);
        }
    }

    // Layout types: 0 - tablet, 1 - handheld
    private void startUsingAutomaticLayoutType(boolean callSorActivityInsteadFilesystemActivity) {
        int layoutType;
        if (Application.current().isTablet()) {
            layoutType = Constants.TABLET_LAYOUT_TYPE;
            startInTabletMode();
        } else {
            layoutType = Constants.HANDHELD_LAYOUT_TYPE;
            startInHandheldMode(callSorActivityInsteadFilesystemActivity);
        }
        // Stored after starting, so detection runs only while no value is stored.
        saveLayoutToPreferences(layoutType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, so the document is already current when the next activity is launched.
        boolean wasDocumentOpened = setCurrentDocumentFromIntent();
        int layoutType = getLayoutTypeFromPreferences();
        // Any stored value other than the two layout constants, including the -1 default, falls
        // through to detection.
        switch (layoutType) {
            case Constants.TABLET_LAYOUT_TYPE: {
                startInTabletMode();
            }
            break;
            case Constants.HANDHELD_LAYOUT_TYPE: {
                startInHandheldMode(wasDocumentOpened);
            }
            break;
            default: {
                startUsingAutomaticLayoutType(wasDocumentOpened);
            }
        }
        // Finishing removes this activity from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    /**
     * Rewrites an incoming URL onto the scheme of the preferred local provider when that provider
     * can reach its path, keeping the path as it is. For an unreachable path, a null provider or
     * an unparsable URL, the input is returned unchanged.
     */
    private String fixForeignUrl(String foreignUrl) {
        ServicesContainer servicesContainer = Application.current().getServicesContainer();
        Provider fsServiceProvider = servicesContainer.getServiceForRole(ServicesContainer.ServiceRole.PreferredLocalService).getProvider();
        if (fsServiceProvider != null) {
            try {
                URI uri = new URI(foreignUrl);
                String providerScheme = fsServiceProvider.getScheme();
                if (FilesystemUtils.isPathReachable(fsServiceProvider, uri.getPath())) {
                    foreignUrl = new URI(providerScheme, null, uri.getPath(), null).toString();
                }
            } catch (URISyntaxException useless) {
            }
        }
        return foreignUrl;
    }

    /**
     * Example: scheme file and path /sdcard/my trace.sor give file:/sdcard/my%20trace.sor. The URI
     * constructor quotes characters that are illegal in a path, and toASCIIString also encodes
     * non-ASCII ones.
     */
    private String encodeUrl(String scheme, String decodedPath) {
        try {
            URI uri = new URI(scheme, null, decodedPath, null);
            return uri.toASCIIString();
        }
        catch (URISyntaxException ex) {
            throw new IllegalArgumentException("wrong decodedPath");
        }
    }

    /**
     * Returns true only when the intent's file was read and deserialized into the current
     * document. Deserialization and I/O failures, including a missing file, return false, as does
     * an intent without data or one the stream helper cannot handle; other exceptions are not
     * caught here.
     */
    private boolean setCurrentDocumentFromIntent() {

        boolean wasDocumentOpened = false;
        try {
            Intent intent = getIntent();
            if (intent == null) {
                throw new IllegalStateException("trying to createInputStreamForIntentData, but there is no intent");
            }

            if (intent.getData() != null) {
                byte[] fileData = readFileFromIntent(intent);

                if (fileData != null) {

                    String url = encodeUrl(
                            intent.getData().getScheme(),
                            intent.getData().getPath()
                    );
                    url = fixForeignUrl(url);

                    DocumentsList docList = Application.current().getDocumentsList();
                    // The MIME type is always the one mapped to the sor extension, whatever the
                    // file's real name.
                    docList.deserializeAndSetCurrentDocument(
                            fileData,
                            Locator.makeFromUrl(url),
                            extensionsToMimeTypeMapper.toMimeType("sor")
                    );
                    wasDocumentOpened = true;
                }
            }
        } catch (DeserializationException ex) {
            // Ignore
        } catch (IOException exFs) {
            // Ignore
        }

        return wasDocumentOpened;
    }

    private byte[] readFileFromIntent(Intent intent) throws IOException {
        // A null stream means the intent is not a file or content VIEW, and that becomes a null
        // result rather than an exception.
        InputStream inputStream = createInputStreamForIntentData(intent);
        if (inputStream != null) {
            try {
                return StreamUtils.readWholeStreamData(inputStream);
            } finally {
                StreamUtils.closeIfPossible(inputStream);
            }
        } else {
            return null;
        }
    }

    private InputStream createInputStreamForIntentData(Intent intent) throws FileNotFoundException {
        Uri fileUri = intent.getData();
        // Only ACTION_VIEW with a data URI is read. File URIs open the path directly, content URIs
        // go through the ContentResolver, and any other scheme yields null.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && fileUri != null) {
            String scheme = intent.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                return new FileInputStream(fileUri.getPath());
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                return getContentResolver().openInputStream(fileUri);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
