/*
 * Checks where DocumentOperationsHelper writes the current document when no file exists at its
 * locator. A local document whose file was never written is saved back into its own folder under
 * its own name, and a document with an OData locator is saved into the local data folder with the
 * .sor extension added once. AsyncTasks run inline and the main looper is idled after each save,
 * so the files are on disk before the asserts look for them.
 */
package com.rentaria.fiberizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.MimeTypes;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.filesystem.local.Provider;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.filesystem.odata.OData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DocumentOperationsHelperTest {

    @Test
    public void goneLocalFileIsSavedBackToItsFolderAndOfflineRemoteOneToTheLocalRoot() throws Exception {
        // Runs AsyncTask work on the calling thread, so each save finishes within
        // askHowAndSaveCurrDocument and the idle after it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The blocker does nothing; it is only needed to construct the helper.
        DocumentOperationsHelper helper = new DocumentOperationsHelper(activity, new UserInteractionBlocker() {
            public void blockInteraction() {
            }

            public void unblockInteraction() {
            }
        }, Application.current().getServicesContainer());
        File folder = Application.current().getDataFolderPath();
        byte[] sor = Files.readAllBytes(new File(folder, "sample1550_lowDR.sor").toPath());
        File subfolder = new File(folder, "site");
        // mkdir succeeding means the folder did not exist before, so after the save it can contain
        // only what the save wrote.
        assertTrue(subfolder.mkdir());
        DocumentsList docs = Application.current().getDocumentsList();

        // The locator names gone.sor inside the new, empty folder, so there is no existing file at
        // that path.
        docs.deserializeAndSetCurrentDocument(sor, Locator.makeFromPath(Provider.SCHEME, subfolder + "/gone.sor"), MimeTypes.SOR_FILE);
        helper.askHowAndSaveCurrDocument(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("gone.sor"), Arrays.asList(subfolder.list()));
        // No toast was shown during the local save.
        assertNull(ShadowToast.getTextOfLatestToast());

        docs.deserializeAndSetCurrentDocument(sor, Locator.makeFromPathWithIds(OData.SCHEME, "/remote.sor (8)"), MimeTypes.SOR_FILE);
        helper.askHowAndSaveCurrDocument(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(folder, "remote.sor").isFile());
        // The name is written as "remote.sor", not with a second extension appended.
        assertFalse(new File(folder, "remote.sor.sor").exists());
    }
}
