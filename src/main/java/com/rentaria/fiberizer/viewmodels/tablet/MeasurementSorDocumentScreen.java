/*
 * SOR document screen whose original left panel is the measurement panel view model with the
 * measurement layout. The trace panel, document handling and panel switching all come from
 * SorDocumentScreen.
 */
package com.rentaria.fiberizer.viewmodels.tablet;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.InfoPanelViewModel;
import com.rentaria.fiberizer.viewmodels.TracePanelViewModel;
import com.rentaria.fiberizer.viewmodels.measurement.MeasurementPanelViewModel;

/**
 * Represents SOR document screen in measurement panel (left panel is used by measurement VM).
 */
public class MeasurementSorDocumentScreen extends SorDocumentScreen
{
  public MeasurementSorDocumentScreen(MeasurementPanelViewModel leftPanelVM,
                                      TracePanelViewModel tracePanelViewModel,
                                      InfoPanelViewModel.UserNumberAsker digitalParameterAsker)
  {
    super(leftPanelVM, R.layout.measurement_panel, tracePanelViewModel, digitalParameterAsker);
  }
}
