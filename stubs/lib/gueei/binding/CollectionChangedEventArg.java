// Stand-in for android-binding (gueei.binding): what happened to an observable collection.
package gueei.binding;

public class CollectionChangedEventArg {
    public enum Action { Add, Remove, Reset }

    private final Action action;

    public CollectionChangedEventArg(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
