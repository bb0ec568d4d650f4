/*
 * Fixed two-panel screen with the filesystem panel on the left and the report input panel on the
 * right. The layouts are set once at construction, and nothing here changes them afterwards.
 */
package com.rentaria.fiberizer.viewmodels.tablet;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;
import com.rentaria.fiberizer.viewmodels.ReportInputPanelViewModel;

public class ReportScreen extends Screen
{
  private final FilesystemViewModel filesystemViewModel;
  private final ReportInputPanelViewModel reportInputPanelViewModel;

  public ReportScreen(FilesystemViewModel filesystemViewModel,
                      ReportInputPanelViewModel reportInputPanelViewModel)
  {
    super(filesystemViewModel, R.layout.filesystem_panel, reportInputPanelViewModel, R.layout.report_input_panel);
    this.filesystemViewModel = filesystemViewModel;
    this.reportInputPanelViewModel = reportInputPanelViewModel;
  }
}
