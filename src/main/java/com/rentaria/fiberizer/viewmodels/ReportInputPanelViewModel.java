/*
 * Holds the list of filesystem items chosen as report inputs and turns them into a generated
 * report. Items enter and leave through broadcast requests carrying a URL, or through the
 * RemoveInputItem command, and each change is announced back with ReportItemWasAdded or
 * ReportItemWasRemoved so other screens can update their marks. The Generate commands first ask
 * the user for a report name, then pass the locators of the current items to AsyncTraceReporter,
 * with user interaction blocked from generation start to generation end. The constructor
 * subscribes to the broadcasts, so an instance reacts to requests as soon as it is built.
 */
package com.rentaria.fiberizer.viewmodels;

import android.os.Bundle;
import android.view.View;

import com.rentaria.fiberizer.AsyncTraceReporter;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.List;

import static com.rentaria.utils.common.ExceptionsUtils.throwIfArgumentIsNull;

public class ReportInputPanelViewModel
{
    /**
     * Supplies the report name asynchronously; generation starts only when the callback is
     * invoked, so an implementation that never calls back leaves the report ungenerated.
     */
    public interface ReportNameAsker
    {
        void askForString(Callback callback);

        public interface Callback
        {
            void onUserStringReceived(String string);
        }
    }

    /**
     * Bound list of chosen inputs; the adding-request handler skips a URL that is already present,
     * so broadcast adds never create duplicates.
     */
    final public ArrayListObservable<InputItem> InputItems = new ArrayListObservable<>(InputItem.class);

    final public Command RemoveInputItem = new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            // The binding passes the clicked item as the first argument; anything other than an
            // InputItem fails this cast.
            InputItem itemToBeRemoved = (InputItem) objects[0];
            InputItems.remove(itemToBeRemoved);
            // After the item is gone, its URL is broadcast so views that mark chosen nodes can
            // drop the mark.
            BroadcastCommands.ReportItemWasRemoved.send(this, itemToBeRemoved.locator.toStringWithIds());
        }
    };

    final public Command GenerateBriefReport = new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            generateReportAsync(AsyncTraceReporter.ReportType.Brief);
        }
    };

    final public Command GenerateFullReport = new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            generateReportAsync(AsyncTraceReporter.ReportType.Full);
        }
    };

    private final ServicesContainer servicesContainer;
    private final ReportNameAsker reportNameAsker;
    private final UserInteractionBlocker interactionBlocker;
    private final Subscriptions subscriptions = new Subscriptions();

    public ReportInputPanelViewModel(ServicesContainer servicesContainer,
                                     ReportNameAsker reportNameAsker,
                                     UserInteractionBlocker interactionBlocker) {
        throwIfArgumentIsNull(servicesContainer, "servicesContainer");
        this.servicesContainer = servicesContainer;

        throwIfArgumentIsNull(reportNameAsker, "reportNameAsker");
        this.reportNameAsker = reportNameAsker;

        throwIfArgumentIsNull(interactionBlocker, "interactionBlocker");
        this.interactionBlocker = interactionBlocker;

        subscribeToBroadcastCommands();
    }

    private void generateReportAsync(final AsyncTraceReporter.ReportType type) {
        // With no inputs the method returns before the name prompt, so a report is never started
        // with zero inputs.
        if (InputItems.size() == 0)
            return;
        reportNameAsker.askForString(new ReportNameAsker.Callback() {
            @Override
            public void onUserStringReceived(String reportName) {
                AsyncTraceReporter reporter = new AsyncTraceReporter(servicesContainer);
                // The locators are gathered into a fresh list when the name arrives, so items
                // added or removed after generation starts do not change this report's inputs.
                reporter.generateReportAsync(type, reportName, getInputItemsLocators(), new AsyncTraceReporter.Callback() {
                    @Override
                    public void onGenerationStart() {
                        // Interaction stays blocked until onGenerationEnd; the error and success
                        // callbacks report their outcome without unblocking anything themselves.
                        interactionBlocker.blockInteraction();
                    }

                    @Override
                    public void onGenerationError(AsyncTraceReporter.Errors errors) {
                        BroadcastCommands.ShowMessage.send(
                                this, R.string.error_during_report_generation,
                                BroadcastCommands.ShowMessage.Duration.Long);
                    }

                    @Override
                    public void onGenerationSuccess(Locator resultLocator) {
                        // The new node is announced first so filesystem views reload, then the
                        // result is opened by its URL.
                        BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);
                        BroadcastCommands.ShowNodeForUrl.send(this, resultLocator.toStringWithIds());
                    }

                    @Override
                    public void onGenerationEnd() {
                        interactionBlocker.unblockInteraction();
                    }
                });
            }
        });
    }

    private List<Locator> getInputItemsLocators() {
        List<Locator> result = new ArrayList<>();

        for (InputItem inputItem : InputItems)
            result.add(inputItem.locator);

        return result;
    }

    /**
     * Matches on the exact toStringWithIds string, so an incoming URL must use that same form;
     * returns an empty list when nothing matches.
     */
    private List<InputItem> findInputItemsByUrl(String url) {
        List<InputItem> result = new ArrayList<>();

        for (InputItem item : InputItems) {
            if (item.locator.toStringWithIds().equals(url))
                result.add(item);
        }

        return result;
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.ReportItemAddingRequested.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String name, Object sender, Bundle data) {
                String url = data.getString("Url");

                // A URL already among the inputs is ignored, so a repeated add request produces
                // neither a second item nor a second ReportItemWasAdded.
                if (findInputItemsByUrl(url).size() <= 0) {
                    InputItems.add(new InputItem(data.getString("Url")));
                    BroadcastCommands.ReportItemWasAdded.send(this, url);
                }
            }
        }));

        subscriptions.add(BroadcastCommands.ReportItemRemovingRequested.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String name, Object sender, Bundle data) {
                String url = data.getString("Url");
                List<InputItem> itemsToBeRemoved = findInputItemsByUrl(url);
                // Every matching item is removed, and the removal is announced only when at least
                // one matched.
                InputItems.removeAll(itemsToBeRemoved);

                if (itemsToBeRemoved.size() > 0)
                    BroadcastCommands.ReportItemWasRemoved.send(this, url);
            }
        }));
    }

    @SuppressWarnings("UnusedDeclaration")
    public final class InputItem {
        public final StringObservable Name = new StringObservable();
        public final Locator locator;

        public InputItem(String url) {
            // The display name and the kept locator are both derived from the same URL.
            Name.set(Locator.makeFromUrlWithIds(url).getName());
            locator = Locator.makeFromUrlWithIds(url);
        }
    }
}
