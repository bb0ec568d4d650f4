// Stand-in for android-binding (gueei.binding): an action bound to views; InvokeCommand runs it
// between its listeners' onBeforeInvoke and onAfterInvoke.
package gueei.binding;

import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class Command extends Observable<Command> {
    public interface CommandListener {
        void onBeforeInvoke();

        void onAfterInvoke();
    }

    // Held weakly: attributes add theirs on each bind and live as long as their views.
    private final Set<CommandListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<CommandListener, Boolean>());

    public Command() {
        super(Command.class);
    }

    @Override
    public Command get() {
        return this;
    }

    public abstract void Invoke(View view, Object... args);

    public void InvokeCommand(View view, Object... args) {
        CommandListener[] current = listeners.toArray(new CommandListener[0]);
        for (CommandListener listener : current) {
            listener.onBeforeInvoke();
        }
        Invoke(view, args);
        for (CommandListener listener : current) {
            listener.onAfterInvoke();
        }
    }

    public void addCommandListener(CommandListener listener) {
        listeners.add(listener);
    }

    public void removeCommandListener(CommandListener listener) {
        listeners.remove(listener);
    }
}
