// Stand-in for android-binding (gueei.binding): one bindable property of one view; the binder pushes
// model values in through doSetAttributeValue and reads get() back after notifyChanged().
package gueei.binding;

import android.view.View;

public abstract class ViewAttribute<Tv extends View, T> extends Observable<T> {
    private final Tv view;

    public ViewAttribute(Class<T> type, Tv view, String attributeId) {
        super(type);
        this.view = view;
    }

    public Tv getView() {
        return view;
    }

    protected abstract void doSetAttributeValue(Object newValue);

    @Override
    public abstract T get();

    void setAttributeValue(Object newValue) {
        doSetAttributeValue(newValue);
    }
}
