/*
 * Drives FilesystemActivity under Robolectric as a user would: lists are read by the names of
 * their bound node view models, clicked by name, and checked against files in the app's data
 * folder. Each test gets a fresh activity, with the measurement service declared unbindable, which
 * is torn down afterwards. Tests cover browsing and opening a trace, making a folder, copy, paste,
 * rename and delete, Back handling, and the settings menu with tablet category switching.
 * Ui.settle waits for list updates that arrive after a click.
 */
package com.rentaria.fiberizer.activities.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.Ui;
import com.rentaria.fiberizer.activities.DataSourcesSettingsViewModelFactory;
import com.rentaria.fiberizer.viewmodels.FilesystemNodeViewModel;
import com.rentaria.fiberizer.viewmodels.InterfaceSettingsViewModel;
import com.rentaria.fiberizer.viewmodels.SettingsCategoriesViewModel;
import com.rentaria.fiberizer.viewmodels.measurement.MeasurementSettingsViewModel;
import com.rentaria.fiberizer.viewmodels.tablet.SettingsScreen;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.local.Provider;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.otdrmeasengine.service.OtdrMeasEngineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gueei.binding.Binder;

/** The file browser, its settings menu and Back, through FilesystemActivity and its bound layout. */
@RunWith(RobolectricTestRunner.class)
public class FilesystemActivityTest {
    /**
     * The browser shows one of these three lists at a time; names treats a hidden list as empty,
     * which is how the tests tell which list is on screen.
     */
    private static final int SOURCES = R.id.filesystem_data_sources_list;
    private static final int FILES = R.id.filesystem_navigating_list;
    private static final int EDITED = R.id.filesystem_editing_list;

    /**
     * Kept so the teardown can pause, stop and destroy the same activity the test used.
     */
    private ActivityController<FilesystemActivity> controller;
    private FilesystemActivity activity;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), OtdrMeasEngineService.class));
        controller = Robolectric.buildActivity(FilesystemActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void browsesLocalFilesAndOpensOne() {
        assertEquals(Arrays.asList("Fiberizer cloud", "Local files"), names(SOURCES));
        openLocalFiles();
        // Names are shown without extension, while on disk the files end in .sor.
        assertEquals(Arrays.asList("sample1310_lowDR", "sample1550_lowDR", "sample_1550_long"), names(FILES));

        click(FILES, "sample1550_lowDR");
        // Opening goes through the documents list first; only once a current document exists is
        // SorActivity checked as the next started activity.
        Ui.settle(() -> Application.current().getDocumentsList().getCurrentDocument() != null);
        assertEquals(SorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newNodeWhileDataSourceOpensLetsItOpen() {
        click(SOURCES, "Local files");
        // The broadcast is sent right after the click, before the list has loaded; the list must
        // still fill in afterwards.
        BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);
        Ui.settle(() -> names(FILES).contains("sample1310_lowDR"));
    }

    @Test
    public void makesFolderCopiesPastesRenamesAndDeletes() {
        File data = Application.current().getDataFolderPath();
        openLocalFiles();
        button("New folder").performClick();
        // New folder reuses the same name dialog as rename, filled by typeIntoNameDialog.
        typeIntoNameDialog("Box");
        Ui.settle(() -> names(FILES).contains("Box"));
        assertTrue(new File(data, "Box").isDirectory());

        button("Edit").performClick();
        // Copy stays disabled until an item is selected, and Paste stays disabled until something
        // has been copied.
        assertFalse(button("Copy").isEnabled());
        click(EDITED, "sample1310_lowDR");
        assertTrue(button("Rename").isEnabled());
        assertFalse(button("Paste").isEnabled());
        button("Copy").performClick();
        assertTrue(button("Paste").isEnabled());
        // Done leaves edit mode so that clicking Box in the file list opens the folder instead of
        // selecting it.
        button("Done").performClick();
        click(FILES, "Box");
        // Inside the new folder the title reads Box and the file list is empty.
        Ui.settle(() -> "Box".equals(title()) && names(FILES).isEmpty());
        button("Edit").performClick();
        button("Paste").performClick();
        Ui.settle(() -> names(EDITED).contains("sample1310_lowDR"));
        // The pasted copy keeps the .sor extension on disk.
        assertTrue(new File(data, "Box/sample1310_lowDR.sor").isFile());

        click(EDITED, "sample1310_lowDR");
        button("Rename").performClick();
        typeIntoNameDialog("renamed");
        Ui.settle(() -> names(EDITED).contains("renamed"));
        assertTrue(new File(data, "Box/renamed.sor").isFile());

        click(EDITED, "renamed");
        button("Delete").performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        // The file is still there while the question is showing, so deletion waits for the
        // positive answer.
        assertTrue(new File(data, "Box/renamed.sor").isFile());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle(() -> names(EDITED).isEmpty());
        assertFalse(new File(data, "Box/renamed.sor").exists());
    }

    @Test
    public void renamedLocalNodeGoesOnWithItsNewEntry() throws Exception {
        File data = Application.current().getDataFolderPath();
        // The node is fetched straight from the local provider, without the UI.
        Node node = Application.current().getServicesContainer().getServiceForScheme(Provider.SCHEME).getProvider()
                .nodeForLocator(Locator.makeFromPath(Provider.SCHEME, new File(data, "sample1310_lowDR.sor").getPath()));
        // The new name keeps the old mime type; the same node object must then follow the renamed
        // entry so its delete removes renamed.sor.
        node.rename(new Name("renamed", node.getName().mimeType));
        assertEquals("renamed", node.getName().name);
        node.delete();
        assertFalse(new File(data, "renamed.sor").exists());
    }

    @Test
    public void backClimbsFoldersThenWarnsThenCloses() {
        // A separate activity left at the data-source list: one Back there does not finish it but
        // shows exactly one toast.
        ActivityController<FilesystemActivity> justOpened = Robolectric.buildActivity(FilesystemActivity.class).setup();
        justOpened.get().onBackPressed();
        assertFalse(justOpened.get().isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        justOpened.pause().stop().destroy();
        // Clears recorded toasts so the counts below see only what follows.
        ShadowToast.reset();

        openLocalFiles();
        // Back from the file list climbs to the data sources without a toast.
        activity.onBackPressed();
        Ui.settle(() -> shown(SOURCES));
        assertEquals(0, ShadowToast.shownToastCount());

        // At the data sources the first Back only warns and the second finishes the activity and
        // starts MeasurementActivity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again_to_close_application), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(MeasurementActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsMenuOpensOneScreenAndTabletCategoriesSwitch() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.show_data_sources_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataSourcesSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is declared single-top in the manifest, which the package manager
        // reports here.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, activity.getPackageManager().getActivityInfo(settings.getComponent(), 0).launchMode);
        ActivityController<DataSourcesSettingsActivity> dataSources = Robolectric.buildActivity(DataSourcesSettingsActivity.class, settings).setup();
        View shown = dataSources.get().getWindow().getDecorView();
        // With no login done, the data-source settings show Connect and not Disconnect.
        assertNotNull(find(shown, "Connect"));
        assertNull(find(shown, "Disconnect"));
        dataSources.pause().stop().destroy();

        SettingsCategoriesViewModel categories = new SettingsCategoriesViewModel();
        MeasurementSettingsViewModel measurementSettings = new MeasurementSettingsViewModel(activity);
        // A tablet SettingsScreen is built by hand over the categories model; it starts with the
        // interface settings panel.
        SettingsScreen screen = new SettingsScreen(categories,
                new InterfaceSettingsViewModel(activity.getSharedPreferences("LayoutTypeSettings", 0)),
                DataSourcesSettingsViewModelFactory.makeDataSourcesSettingsViewModel(activity,
                        Application.current().getServicesContainer(), Application.current().getLoginPasswordStore("OData")),
                measurementSettings);
        assertEquals(R.layout.interface_settings_panel, screen.getRightPanelLayoutId());
        Binder.InflateResult menu = Binder.inflateView(activity, R.layout.settings_menu_panel, null, false);
        Binder.bindView(activity, menu, categories);
        // The list is child 1 of the inflated menu root; clicking positions 1 and 2 switches the
        // right panel to data sources and then to measurement settings.
        ListView list = (ListView) ((ViewGroup) menu.rootView).getChildAt(1);
        list.performItemClick(null, 1, 1);
        assertEquals(R.layout.data_sources_settings_panel, screen.getRightPanelLayoutId());
        list.performItemClick(null, 2, 2);
        assertEquals(R.layout.measurement_settings_panel, screen.getRightPanelLayoutId());
        // Lets the measurement settings model release what it holds for the activity.
        measurementSettings.onActivityDestroy();
    }

    private void openLocalFiles() {
        click(SOURCES, "Local files");
        Ui.settle(() -> names(FILES).contains("sample1310_lowDR"));
    }

    /**
     * isShown is true only if the view and all its ancestors are visible.
     */
    private boolean shown(int listId) {
        return activity.findViewById(listId).isShown();
    }

    /**
     * Reads the Name of the bound FilesystemNodeViewModel at each position; the loop stops at once
     * for a hidden list, giving an empty result.
     */
    private List<String> names(int listId) {
        List<String> result = new ArrayList<String>();
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; shown(listId) && i < list.getCount(); i++) {
            result.add(((FilesystemNodeViewModel) list.getItemAtPosition(i)).Name.get());
        }
        return result;
    }

    /**
     * Fails with the name as message if it is absent, then clicks its adapter position, passing
     * the position again as the item id.
     */
    private void click(int listId, String name) {
        int position = names(listId).indexOf(name);
        assertTrue(name, position >= 0);
        ((ListView) activity.findViewById(listId)).performItemClick(null, position, position);
    }

    /**
     * Reads the title as the second child of the toolbar's first child group.
     */
    private String title() {
        View toolbar = activity.findViewById(R.id.filesystem_toolbar);
        return ((TextView) ((ViewGroup) ((ViewGroup) toolbar).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /**
     * Fills the name field of the latest dialog and presses OK; new folder, rename and save-as all
     * use this field id.
     */
    private void typeIntoNameDialog(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_folder_name_edit)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
    }

    /**
     * Like find on the whole window, but fails the test with the label as message when no shown
     * button matches.
     */
    private Button button(String text) {
        Button result = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, result);
        return result;
    }

    /**
     * Returns the first shown button whose text equals the label exactly, or null; hidden buttons
     * with the same label elsewhere in the tree are skipped.
     */
    private static Button find(View view, String text) {
        for (Button button : Ui.all(view, Button.class)) {
            if (button.isShown() && text.contentEquals(button.getText())) {
                return button;
            }
        }
        return null;
    }
}
