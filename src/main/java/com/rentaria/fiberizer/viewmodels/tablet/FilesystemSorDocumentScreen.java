/*
 * SOR document screen whose left panel is the filesystem view model with the filesystem layout,
 * and whose right panel is the trace panel from SorDocumentScreen. It also lets callers reveal a
 * filesystem node given as a URL.
 */
package com.rentaria.fiberizer.viewmodels.tablet;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.DocumentScreenFilesystemViewModel;
import com.rentaria.fiberizer.viewmodels.InfoPanelViewModel;
import com.rentaria.fiberizer.viewmodels.TracePanelViewModel;
import com.rentaria.filesystem.locator.Locator;

public class FilesystemSorDocumentScreen extends SorDocumentScreen
{
  private final DocumentScreenFilesystemViewModel filesystemViewModel;

  public FilesystemSorDocumentScreen(DocumentScreenFilesystemViewModel filesystemViewModel,
                                     TracePanelViewModel tracePanelViewModel,
                                     InfoPanelViewModel.UserNumberAsker digitalParameterAsker)
  {
    super(filesystemViewModel, R.layout.filesystem_panel, tracePanelViewModel, digitalParameterAsker);

    this.filesystemViewModel = filesystemViewModel;
  }

  /**
   * Parses the URL into a Locator and has the filesystem view model act as if that node were
   * clicked. The current screen is not switched here.
   */
  public void showNodeForUrl(String urlWithIds)
  {
    filesystemViewModel.emulateNodeClick(Locator.makeFromUrlWithIds(urlWithIds));
  }
}
