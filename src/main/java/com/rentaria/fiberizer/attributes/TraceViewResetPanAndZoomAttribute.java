/*
 * Exposes the TraceView pan and zoom reset as a bindable Command: a listener is attached to the
 * Command the model supplies, and after each invocation the view resets its pan and zoom.
 */
package com.rentaria.fiberizer.attributes;

import com.rentaria.gui.TraceView;

import gueei.binding.Command;
import gueei.binding.ViewAttribute;

public class TraceViewResetPanAndZoomAttribute extends ViewAttribute<TraceView, Command> {

    private Command command;

    private Command.CommandListener commandListener = new Command.CommandListener() {
        @Override
        public void onBeforeInvoke() {
        }

        @Override
        public void onAfterInvoke() {
            getView().resetPanAndZoom();
        }
    };

    public TraceViewResetPanAndZoomAttribute(TraceView view, String attributeId) {
        super(Command.class, view, attributeId);
    }

    @Override
    protected void doSetAttributeValue(Object newValue) {
        if (newValue instanceof Command) {
            // Unhook the old command's listener so a replaced command no longer resets the view;
            // non-Command values are ignored.
            if (command != null)
                command.removeCommandListener(commandListener);
            command = (Command) newValue;
            command.addCommandListener(commandListener);
        }
    }

    @Override
    public Command get() {
        return command;
    }
}
