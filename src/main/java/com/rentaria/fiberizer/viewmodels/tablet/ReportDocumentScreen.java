/*
 * Pairs the filesystem panel on the left with the report panel on the right, both fixed at
 * construction. It passes a selected report document on to the report panel view model.
 */
package com.rentaria.fiberizer.viewmodels.tablet;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.document.ReportDocument;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;
import com.rentaria.fiberizer.viewmodels.ReportPanelViewModel;

public class ReportDocumentScreen extends Screen
{
  private final ReportPanelViewModel reportPanelViewModel;

  public ReportDocumentScreen(FilesystemViewModel filesystemViewModel,
                              ReportPanelViewModel reportPanelViewModel)
  {
    super(filesystemViewModel, R.layout.filesystem_panel, reportPanelViewModel, R.layout.report_panel);
    this.reportPanelViewModel = reportPanelViewModel;
  }

  public void replaceDocument(ReportDocument document)
  {
    this.reportPanelViewModel.replaceDocument(document);
  }
}
