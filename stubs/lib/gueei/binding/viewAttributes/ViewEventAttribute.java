// Stand-in for android-binding (gueei.binding): a view event that runs the bound Command.
package gueei.binding.viewAttributes;

import android.view.View;

import gueei.binding.Command;
import gueei.binding.ViewAttribute;

public abstract class ViewEventAttribute<T extends View> extends ViewAttribute<T, Command> {
    private Command command;

    public ViewEventAttribute(T view, String attributeId) {
        super(Command.class, view, attributeId);
        registerToListener(view);
    }

    protected abstract void registerToListener(T view);

    @Override
    protected void doSetAttributeValue(Object newValue) {
        command = newValue instanceof Command ? (Command) newValue : null;
    }

    @Override
    public Command get() {
        return command;
    }

    // Does nothing until a Command is bound.
    public void invokeCommand(View view, Object... args) {
        if (command != null) {
            command.InvokeCommand(view, args);
        }
    }
}
