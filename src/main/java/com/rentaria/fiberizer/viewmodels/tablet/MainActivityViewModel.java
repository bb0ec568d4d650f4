/*
 * Drives the tablet main window, which has one left and one right panel, each a view model plus a
 * layout id, filled by copying from whichever Screen is current. Commands switch screens. Document
 * selection hands the document to the screen matching its type and then shows that screen. Every
 * Screen reports changes to its own panels, so the current one is copied again. Broadcast events
 * reveal filesystem nodes and refresh whether measurement is available, and a blocked flag is
 * exposed for the interface.
 */
package com.rentaria.fiberizer.viewmodels.tablet;

import android.os.Bundle;
import android.view.View;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.DocumentsSelector;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.ReportDocument;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.document.Visitor;
import com.rentaria.fiberizer.viewmodels.AndroidBindingUtils;
import com.rentaria.fiberizer.viewmodels.Backable;
import com.rentaria.otdrmeasengine.OtdrMeasEngine;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.Observable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;

public class MainActivityViewModel implements
        DocumentsSelector.DocumentSelectionObserver,
        UserInteractionBlocker,
        Backable
{
  private final FilesystemSorDocumentScreen filesystemSorDocumentScreen;
  private final MeasurementSorDocumentScreen measurementSorDocumentScreen;
  private final ReportDocumentScreen reportDocumentScreen;
  private final ReportScreen reportScreen;
  private final Screen settingsScreen;

  /**
   * currScreen is the screen whose panels are copied into the public observables.
   * currDocumentScreen is the last filesystem or report document screen shown through document
   * selection, and it stays null until then.
   */
  private Screen currScreen;
  private Screen currDocumentScreen;

  /**
   * Bound panel state read by the layout; only showScreen writes these four.
   */
  public final Observable<Object> LeftPanel = new Observable<>(Object.class);
  public final IntegerObservable LeftPanelLayoutId = new IntegerObservable();
  public final Observable<Object> RightPanel = new Observable<>(Object.class);
  public final IntegerObservable RightPanelLayoutId = new IntegerObservable();

  public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);

  /**
   * Starts from the engine's load state at construction and is refreshed on each
   * OtdrMeasEngineStateChanged broadcast.
   */
  public final BooleanObservable IsMeasurementEnabled = new BooleanObservable(OtdrMeasEngine.isLoaded());

  public final Command ShowMeasurementScreen = new Command() {
    @Override
    public void Invoke(View view, Object... objects) {
      showScreen(measurementSorDocumentScreen);
    }
  };

  /**
   * The measurement screen never becomes currDocumentScreen, so this command leads away from it.
   */
  public final Command ShowTracesScreen = new Command() {
    @Override
    public void Invoke(View view, Object... objects) {
      showCurrDocumentScreen();
    }
  };

  public final Command ShowReportsScreen = new Command() {
    @Override
    public void Invoke(View view, Object... objects) {
      showScreen(reportScreen);
    }
  };

  public final Command ShowSettingsScreen = new Command() {
    @Override
    public void Invoke(View view, Object... objects) {
      showScreen(settingsScreen);
    }
  };

  private Subscriptions subscriptions = new Subscriptions();

  public MainActivityViewModel(final FilesystemSorDocumentScreen filesystemSorDocumentScreen,
                               final MeasurementSorDocumentScreen measurementSorDocumentScreen,
                               final ReportDocumentScreen reportDocumentScreen,
                               final ReportScreen reportScreen,
                               final Screen settingsScreen,
                               final DocumentsSelector documentsSelector)
  {
    // One observer is shared by all five screens. A change on a screen that is not current is
    // ignored and picked up the next time that screen is shown; a change on the current screen is
    // copied straight into the panels.
    Screen.Observer screensObserver = new Screen.Observer() {
      @Override
      public void changed(Screen screen) {
        if (screen == currScreen) {
          showScreen(screen);
        }
      }
    };

    this.filesystemSorDocumentScreen = filesystemSorDocumentScreen;
    filesystemSorDocumentScreen.subscribeToChanges(screensObserver);

    this.measurementSorDocumentScreen = measurementSorDocumentScreen;
    measurementSorDocumentScreen.subscribeToChanges(screensObserver);

    this.reportDocumentScreen = reportDocumentScreen;
    reportDocumentScreen.subscribeToChanges(screensObserver);

    this.reportScreen = reportScreen;
    reportScreen.subscribeToChanges(screensObserver);

    this.settingsScreen = settingsScreen;
    settingsScreen.subscribeToChanges(screensObserver);

    subscriptions.add(documentsSelector.weakSubscribeToDocumentSelection(this));

    // The filesystem screen is shown first, but currDocumentScreen stays null until a document is
    // selected.
    showScreen(filesystemSorDocumentScreen);

    subscribeToBroadcastCommands();
  }

  private void subscribeToBroadcastCommands()
  {
    subscriptions.add(BroadcastCommands.ShowNodeForUrl.weakSubscribe(new EventSubscriber() {
      @Override
      public void onEventTriggered(String eventName, Object publisher, Bundle data)
      {
        // Reads the URL from the "Url" key of the broadcast bundle and reveals the node in the
        // filesystem screen without switching to it.
        filesystemSorDocumentScreen.showNodeForUrl(data.getString("Url"));
      }
    }));

    subscriptions.add(BroadcastCommands.OtdrMeasEngineStateChanged.weakSubscribe(new EventSubscriber() {
      @Override
      public void onEventTriggered(String s, Object o, Bundle bundle) {
        IsMeasurementEnabled.set(OtdrMeasEngine.isLoaded());
      }
    }));
  }

  /**
   * Copies the four panel values from the screen into the bound observables, and only after that
   * records the screen as current.
   */
  private void showScreen(Screen screen)
  {
    AndroidBindingUtils.setIfDiffers(LeftPanel, screen.getLeftPanelVM());
    AndroidBindingUtils.setIfDiffers(LeftPanelLayoutId, screen.getLeftPanelLayoutId());
    AndroidBindingUtils.setIfDiffers(RightPanel, screen.getRightPanelVM());
    AndroidBindingUtils.setIfDiffers(RightPanelLayoutId, screen.getRightPanelLayoutId());

    currScreen = screen;
  }

  private void showDocumentScreen(Screen screen)
  {
    showScreen(screen);
    currDocumentScreen = screen;
  }

  private void showCurrDocumentScreen()
  {
    // Falls back to the filesystem screen when no document screen has been recorded yet.
    showScreen((currDocumentScreen == null) ? filesystemSorDocumentScreen : currDocumentScreen);
  }

  /**
   * Blocking is a plain flag, not a counter: block, block, unblock leaves InterfaceBlocked false.
   */
  @Override
  public void blockInteraction()
  {
    InterfaceBlocked.set(true);
  }

  @Override
  public void unblockInteraction()
  {
    InterfaceBlocked.set(false);
  }

  @Override
  public void onNewDocumentSelected(Document newDocument)
  {
    newDocument.accept(new Visitor()
      {
        @Override
        public void visit(ReportDocument doc)
        {
          // The document is handed over before the screen becomes current.
          reportDocumentScreen.replaceDocument(doc);
          showDocumentScreen(reportDocumentScreen);
        }

        @Override
        public void visit(SorDocument doc)
        {
          // A document with the measurement scheme is marked dirty and shown with showScreen
          // rather than showDocumentScreen. As a result, ShowTracesScreen keeps returning to the
          // previous filesystem or report screen.
          boolean isMeasured = "com-rentaria-measurement".equals(doc.getScheme());
          if (isMeasured) {
            doc.setDirty(true);
            measurementSorDocumentScreen.replaceDocument(doc);
            showScreen(measurementSorDocumentScreen);
          }
          else {
            filesystemSorDocumentScreen.replaceDocument(doc);
            showDocumentScreen(filesystemSorDocumentScreen);
          }
        }
      });
  }
  @Override
  public boolean back()
  {
    // Only a left panel view model that implements Backable can consume back; otherwise false is
    // returned, and the right panel is never asked.
    Object leftPanelVM = LeftPanel.get();
    return ((leftPanelVM != null) &&
        (leftPanelVM instanceof Backable) &&
        ((Backable)leftPanelVM).back());
  }
}
