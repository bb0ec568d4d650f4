/*
 * Robolectric tests that drive the application's service for the "com-rentaria-filesystem-odata"
 * scheme against a local ODataStandIn server holding one account, anna with password secret. The
 * server starts once per class, and its https address reaches the app through a system property.
 * Before each test the service is fetched and both observers subscribe; they append events to a
 * shared list that logIn clears and awaitEvent polls through Ui.settle, so each test logs in first
 * and then works on the provider's nodes.
 */
package com.rentaria.fiberizer;

import android.app.Activity;
import android.util.Pair;

import com.rentaria.fiberizer.activities.DocumentOperationsHelper;
import com.rentaria.fiberizer.activities.UniqueNamesGenerator;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.viewmodels.DocumentScreenFilesystemViewModel;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;

import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.SorUtils;
import com.rentaria.utils.common.StreamUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.odata.ODataStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud source as ServicesContainerFactory registers it, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ODataServiceTest {
    /**
     * Returns the requested name unchanged, ignoring occupied names, so created and copied nodes
     * keep exactly the names that the later lookups search for.
     */
    private static final NamesGenerator SAME_NAME = (name, occupied) -> name;
    private static ODataStandIn standIn;

    /**
     * Filled by the observers and by the blockers that some tests pass in; only logIn empties it.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Records success and failure as the word plus the details' text, e.g. "failure
     * WrongMajorVersion", and "finished" once a login ends; a start records nothing.
     */
    private final Service.LogInProcessObserver observer = new Service.LogInProcessObserver() {
        public void logInStarted() { }
        public void logInSuccess(SuccessDetails details) { events.add("success " + details); }
        public void logInFailure(FailureDetails details) { events.add("failure " + details); }
        public void logInFinished() { events.add("finished"); }
    };
    private final Service.StateChangesObserver states = new Service.StateChangesObserver() {
        public void loggedIn() { }
        public void loggedOut() { events.add("loggedOut"); }
    };

    @BeforeClass
    public static void startStandIn() throws Exception {
        File data = Files.createTempDirectory("odata").toFile();
        // Port 0 is passed and the port actually used is read back with getPort; the raw resources
        // folder is passed too, and a new account's root starts with the sample traces, as
        // keepsFoldersAndFilesOfTheirTypes checks.
        standIn = new ODataStandIn(0, data, new File("src/main/res/raw"), Collections.singletonMap("anna", "secret"));
        System.setProperty("fiberizer.odata.host", "https://127.0.0.1:" + standIn.getPort());
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    private Service service;

    @Before
    public void subscribe() {
        service = Application.current().getServicesContainer().getServiceForScheme("com-rentaria-filesystem-odata");
        service.weakSubscribeToLogInProcessNotifications(observer);
        service.weakSubscribeToStateChanges(states);
    }

    /**
     * Runs the main looper until the event shows up, and fails with "timed out" after Ui.settle's
     * 30 seconds.
     */
    private void awaitEvent(String event) {
        Ui.settle(() -> events.contains(event));
    }

    private void logIn(String password) throws Exception {
        // Cleared first, so that a "finished" left by an earlier login cannot end the wait before
        // this one completes.
        events.clear();
        service.asyncLogIn(Pair.create("anna", password), null);
        awaitEvent("finished");
    }

    /**
     * Compares only the name part, not the type, and returns the first match or null; the tests
     * use null to check that a node is gone.
     */
    private static Node child(Node folder, String name) throws Exception {
        for (Node node : folder.getChildren())
            if (node.getName().name.equals(name))
                return node;
        return null;
    }

    @Test
    public void logsOut() throws Exception {
        // Logging in: DataSourcesSettingsActivityTest.
        logIn("secret");
        service.asyncLogOut();
        // isConnected is already false when asyncLogOut returns, while the loggedOut notification
        // comes later and is awaited.
        assertFalse(service.isConnected());
        awaitEvent("loggedOut");
    }

    @Test
    public void malformedServiceVersionFailsTheLogin() throws Exception {
        // With this set, the login fails with WrongMajorVersion, as asserted below; the property
        // is cleared in finally so that later tests in the same JVM are unaffected even if logIn
        // throws.
        System.setProperty("standin.odata.version", "3");
        try {
            logIn("secret");
        } finally {
            System.clearProperty("standin.odata.version");
        }
        // A failed login still ends with "finished" and records no success, and no login is left
        // in progress afterwards.
        assertEquals(Arrays.asList("failure WrongMajorVersion", "finished"), events);
        assertFalse(service.isAsyncLoginInProgress());
    }

    @Test
    public void keepsFoldersAndFilesOfTheirTypes() throws Exception {
        logIn("secret");
        Node root = service.getProvider().getRoot();
        // The new account got the sample traces at its root.
        assertEquals(new Name("sample1310_lowdr", MimeTypes.SOR_FILE), child(root, "sample1310_lowdr").getName());
        int samples = root.getChildren().size();
        // Arbitrary bytes: the stored contents are only compared byte for byte, never parsed as a
        // trace.
        byte[] trace = {'M', 'a', 'p', 0, 1, 2};
        Node rootFile = root.createNewFile(new Name("loose", MimeTypes.SOR_FILE), SAME_NAME, new ByteArrayInputStream(trace));
        Node folder = root.createFolder("Traces");
        Node file = folder.createNewFile(new Name("trace", MimeTypes.SOR_FILE), SAME_NAME, new ByteArrayInputStream(trace));

        // Created files list again with their derived type; the root lists tags and parentless files.
        assertEquals(new Name("loose", MimeTypes.SOR_FILE), child(root, "loose").getName());
        assertTrue(child(root, "Traces").isFolder());
        assertEquals(new Name("trace", MimeTypes.SOR_FILE), child(folder, "trace").getName());
        assertTrue(Arrays.equals(trace, StreamUtils.readWholeStreamData(child(folder, "trace").getContentsStream())));

        file.overwriteContents(new ByteArrayInputStream(new byte[]{7}));
        assertEquals(7, child(folder, "trace").getContentsStream().read());

        // A file copied into a tag is no longer parentless; a tag's date is its newest file's.
        assertEquals(Node.CopyingResult.Success, folder.copyHere(child(root, "loose"), SAME_NAME));
        // Copying a file into the folder that already holds it is refused with CantBeCopiedHere.
        assertEquals(Node.CopyingResult.CantBeCopiedHere, folder.copyHere(child(folder, "loose"), SAME_NAME));
        assertEquals(null, child(root, "loose"));
        assertEquals(child(folder, "trace").getModificationDate(), child(root, "Traces").getModificationDate());

        file.rename(new Name("renamed", MimeTypes.SOR_FILE));
        assertEquals(new Name("renamed", MimeTypes.SOR_FILE), child(folder, "renamed").getName());

        // Deleting a tag leaves its files, now parentless, at the root.
        folder.delete();
        assertEquals(null, child(root, "Traces"));
        child(root, "renamed").delete();
        rootFile.delete();
        // The files of the deleted tag, renamed and loose, were deleted one by one, so the root
        // holds only the samples again.
        assertEquals(samples, root.getChildren().size());

        // A folder missing from a locator is created.
        Node made = service.getProvider().createFolderRecursively(Locator.makeFromPathWithIds(
                "com-rentaria-filesystem-odata", "/New (00000000-0000-0000-0000-000000000000)/"));
        assertEquals("New", made.getName().name);
        assertTrue(child(root, "New").isFolder());
    }

    @Test
    public void documentSavedToTheCloudReachesEveryCloudSource() throws Exception {
        logIn("secret");
        Node root = service.getProvider().getRoot();
        int files = root.getChildren().size();
        // The same cloud entry goes into the model's list twice, so the saved trace is copied to
        // the service twice and the root gains two files.
        FilesystemViewModel.ServiceEntry cloud = new FilesystemViewModel.ServiceEntry(service, "cloud",
                R.drawable.file_list_cloud, R.drawable.file_list_cloud_grayscale, true);
        // The name and user callbacks do nothing; the blocker's unblockInteraction records one
        // "copied" for each finished copy.
        FilesystemViewModel model = new DocumentScreenFilesystemViewModel(Arrays.asList(cloud, cloud), null,
                new UniqueNamesGenerator(), (name, callback) -> { }, (name, callback) -> { }, callback -> { },
                new UserInteractionBlocker() {
                    public void blockInteraction() { }
                    public void unblockInteraction() { events.add("copied"); }
                });
        Node trace = child(Application.current().getServicesContainer()
                .getServiceForScheme("com-rentaria-filesystem-local").getProvider().getRoot(), "sample1310_lowDR");

        // The model is never called directly; it reacts to this broadcast, so it must exist before
        // the send.
        BroadcastCommands.SaveAsToTempAndCopyToCloud.send(trace);
        Ui.settle(() -> Collections.frequency(events, "copied") == 2);
        assertEquals(files + 2, root.getChildren().size());
        // Once both copies are done, the model's list of copied nodes is empty.
        assertTrue(model.CopiedNodes.isEmpty());
    }

    @Test
    public void cloudTraceIsOpenedEditedAndSavedBack() throws Exception {
        logIn("secret");
        Node file = child(service.getProvider().getRoot(), "sample1550_lowdr");
        DocumentOperationsHelper helper = new DocumentOperationsHelper(Robolectric.setupActivity(Activity.class),
                new UserInteractionBlocker() {
                    public void blockInteraction() { }
                    public void unblockInteraction() { events.add("saved"); }
                }, Application.current().getServicesContainer());
        helper.openNewDocument(StreamUtils.readWholeStreamData(file.getContentsStream()),
                file.getLocator().toStringWithIds(), MimeTypes.SOR_FILE, null);
        SorDocument doc = (SorDocument) Application.current().getDocumentsList().getCurrentDocument();
        SorInfo.setRefractionIndex(doc.getSorHandle(), 1.4712);
        // Marks the document modified, so that saving has a change to write and isDirty can be
        // checked afterwards.
        doc.notifyModified();

        helper.askHowAndSaveCurrDocument(() -> { });
        // The chosen item starts the save to the service, which ends with the blocker recording
        // "saved".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // save to the service
        awaitEvent("saved");
        byte[] saved = StreamUtils.readWholeStreamData(child(service.getProvider().getRoot(), "sample1550_lowdr").getContentsStream());
        // The file read again from the service parses and carries the new refraction index, within
        // 1e-4.
        assertEquals(1.4712, SorInfo.getRefractionIndex(SorUtils.deserialize(saved)), 1e-4);
        assertFalse(doc.isDirty());
    }
}
