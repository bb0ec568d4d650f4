/*
 * Shows the filesystem read-only on the reports screen, marking each file with a plus icon when it
 * can be added to the report and a minus icon when it already is an input. A click never changes
 * the selection directly: it broadcasts an adding or removing request, and the set of chosen URLs
 * changes only when the ReportItemWasAdded or ReportItemWasRemoved broadcast comes back, after
 * which the icons of all current nodes are recomputed. Newly loaded node view models are marked
 * the same way through postProcessNewNodesViewModels.
 */
package com.rentaria.fiberizer.viewmodels;

import android.os.Bundle;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

import java.util.ArrayList;
import java.util.List;

public class ReportsScreenFilesystemViewModel extends FilesystemViewModel
{
    private static int ADD_ITEM_ICON_ID = R.drawable.dark_plus;
    private static int REMOVE_ITEM_ICON_ID = R.drawable.dark_minus;

    private Subscriptions subscriptions = new Subscriptions();
    /**
     * URLs of files currently chosen as report inputs, mirrored from the added and removed
     * broadcasts; used only to choose each file's icon.
     */
    private List<String> reportInputItems = new ArrayList<>();

    public ReportsScreenFilesystemViewModel(
            List<ServiceEntry> services, FilesFilter filesFilter, NamesGenerator namesGenerator,
            FilesystemNodeNameAsker newFolderNameAsker, FilesystemNodeNameAsker newNodeNameAsker,
            UserPermissionsAsker permissionsAsker, UserInteractionBlocker interactionBlocker) {
        // Both item layouts handed to the base class are the same reports item layout.
        super(services, filesFilter, namesGenerator, newFolderNameAsker, newNodeNameAsker,
                permissionsAsker, interactionBlocker,
                R.layout.filesystem_reports_item,
                R.layout.filesystem_reports_item);
        ReadOnlyMode.set(true);
        subscribeToBroadcastCommands();
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.ReportItemWasAdded.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String name, Object sender, Bundle data) {
                reportInputItems.add(data.getString("Url"));
                markNodesAccordingToReportingStatus(Nodes);
            }
        }));

        subscriptions.add(BroadcastCommands.ReportItemWasRemoved.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String name, Object sender, Bundle data) {
                // Matching URLs are collected first and removed afterwards, so the list is not
                // modified while it is being iterated; every equal copy is dropped.
                List<String> itemsToRemove = new ArrayList<>();

                for (String url : reportInputItems)
                    if (url.equals(data.getString("Url")))
                        itemsToRemove.add(url);

                reportInputItems.removeAll(itemsToRemove);
                markNodesAccordingToReportingStatus(Nodes);
            }
        }));
    }

    @Override
    protected void handleNodeClick(FilesystemNodeViewModel nodeViewModel) {
        Locator nodeLocator = nodeViewModel.getNode().getLocator();

        boolean itemWasAdded = false;

        // The icon shown on the node acts as the selection state: a minus means the file is
        // already an input, so the click requests removal, and any other icon requests adding.
        if (REMOVE_ITEM_ICON_ID == nodeViewModel.OptionalIcon.get())
            itemWasAdded = true;

        if (itemWasAdded)
            BroadcastCommands.ReportItemRemovingRequested.send(this, nodeLocator.toStringWithIds());
        else
            BroadcastCommands.ReportItemAddingRequested.send(this, nodeLocator.toStringWithIds());
    }

    private boolean doUrlsContainLocator(Locator locator) {
        // Each stored URL is parsed back into a Locator and compared with equals, so matching
        // relies on Locator equality rather than on the string form.
        for(String url : reportInputItems)
            if (locator.equals(Locator.makeFromUrlWithIds(url)))
                return true;
        return false;
    }

    private void markNodesAccordingToReportingStatus(List<FilesystemNodeViewModel> viewModels) {
        // Only files get a marker; folders and the data-source rows (no node) keep their OptionalIcon.
        for (FilesystemNodeViewModel vm: viewModels)
            if (vm.getNode() != null && vm.getNode().isFile())
                vm.OptionalIcon.set(
                        doUrlsContainLocator(vm.getNode().getLocator()) ?
                                REMOVE_ITEM_ICON_ID :
                                ADD_ITEM_ICON_ID);
    }

    @Override
    protected void postProcessNewNodesViewModels(List<FilesystemNodeViewModel> viewModels) {
        markNodesAccordingToReportingStatus(viewModels);
    }
}
