/*
 * A base log-in observer that shows a long message only for a WrongMinorVersion success or a
 * WrongMajorVersion failure. Every other outcome is ignored, as are the start and finish events,
 * so subclasses override only the parts they need.
 */
package com.rentaria.fiberizer;

import com.rentaria.filesystem.Service;

public class BaseServiceLogInProcessObserver implements Service.LogInProcessObserver {

    @Override
    public void logInStarted() {

    }

    @Override
    public void logInSuccess(SuccessDetails sd) {
        if (sd == SuccessDetails.WrongMinorVersion) {
            BroadcastCommands.ShowMessage.send(this, R.string.service_new_minor_version_detected, BroadcastCommands.ShowMessage.Duration.Long);
        }
    }

    @Override
    public void logInFailure(FailureDetails fd) {
        if (fd == FailureDetails.WrongMajorVersion) {
            BroadcastCommands.ShowMessage.send(this, R.string.service_new_major_version_detected, BroadcastCommands.ShowMessage.Duration.Long);
        }
    }

    @Override
    public void logInFinished() {
        
    }
}
