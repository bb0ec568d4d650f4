/*
 * Base for SOR document screens. The right panel stays the trace panel, while the left panel
 * switches between the subclass's panel, an events panel and an info panel in response to
 * broadcast events. The current SOR document arrives through replaceDocument, which also forwards
 * it to the trace panel, and the events and info panels are built from it on demand. Each instance
 * subscribes on its own, so one broadcast switches the left panel of every SorDocumentScreen.
 */
package com.rentaria.fiberizer.viewmodels.tablet;

import android.os.Bundle;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.viewmodels.AndroidBindingUtils;
import com.rentaria.fiberizer.viewmodels.EventsPanelViewModel;
import com.rentaria.fiberizer.viewmodels.InfoPanelViewModel;
import com.rentaria.fiberizer.viewmodels.TracePanelViewModel;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

/**
 * Represents SOR document screen that contains trace panel on the right and chosen panel on the left.
 * Chosen panel can be one of: original panel, events panel or info panel.
 */
public abstract class SorDocumentScreen extends Screen
{
  private final Subscriptions subscriptions = new Subscriptions();
  private final TracePanelViewModel tracePanelViewModel;
  /**
   * Remembered so GoBack can restore the left panel after an events or info panel has replaced it.
   */
  private final Object originalLeftPanelViewModel;
  private final int originalLeftPanelLayoutId;
  private final InfoPanelViewModel.UserNumberAsker digitalParameterAsker;
  /**
   * Null until replaceDocument is first called; while it is null, the events and info broadcasts
   * do nothing.
   */
  private SorDocument currDocument;

  protected SorDocumentScreen(Object leftPanelViewModel,
                              int leftPanelLayoutId,
                              TracePanelViewModel tracePanelViewModel,
                              InfoPanelViewModel.UserNumberAsker digitalParameterAsker)
  {
    super(leftPanelViewModel, leftPanelLayoutId, tracePanelViewModel, R.layout.trace_panel_tablet);
    this.originalLeftPanelViewModel = leftPanelViewModel;
    this.originalLeftPanelLayoutId = leftPanelLayoutId;
    this.tracePanelViewModel = tracePanelViewModel;
    this.digitalParameterAsker = digitalParameterAsker;

    subscribeToBroadcastCommands();
  }

  private void subscribeToBroadcastCommands()
  {
    subscriptions.add(BroadcastCommands.GoBack.weakSubscribe(new EventSubscriber() {
      @Override
      public void onEventTriggered(String s, Object o, Bundle bundle) {
        showOriginalLeftPanel();
      }
    }));

    subscriptions.add(BroadcastCommands.ShowEventsPanel.weakSubscribe(new EventSubscriber() {
      @Override
      public void onEventTriggered(String s, Object o, Bundle bundle) {
        showEventsPanel();
      }
    }));

    subscriptions.add(BroadcastCommands.ShowInfoPanel.weakSubscribe(new EventSubscriber() {
      @Override
      public void onEventTriggered(String s, Object o, Bundle bundle) {
        showInfoPanel();
      }
    }));
  }

  private void showOriginalLeftPanel()
  {
    AndroidBindingUtils.setIfDiffers(leftPanelVM, originalLeftPanelViewModel);
    AndroidBindingUtils.setIfDiffers(leftPanelLayoutId, originalLeftPanelLayoutId);
  }

  private void showEventsPanel()
  {
    if (currDocument != null) {
      // A new view model is built on each event from the document that is current at that moment.
      AndroidBindingUtils.setIfDiffers(leftPanelVM, new EventsPanelViewModel(currDocument));
      AndroidBindingUtils.setIfDiffers(leftPanelLayoutId, R.layout.events_panel_tablet);
    }
  }

  private void showInfoPanel()
  {
    if (currDocument != null) {
      AndroidBindingUtils.setIfDiffers(leftPanelVM, new InfoPanelViewModel(currDocument, digitalParameterAsker, true));
      AndroidBindingUtils.setIfDiffers(leftPanelLayoutId, R.layout.info_panel);
    }
  }

  /**
   * Does not rebuild an open events or info panel, which keeps the document it was created with
   * until it is shown again.
   */
  public void replaceDocument(SorDocument doc)
  {
    currDocument = doc;
    tracePanelViewModel.replaceCurrDocument(doc);
  }

}
