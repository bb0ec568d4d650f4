// Stand-in for android-binding (gueei.binding): makes the attribute of a given name for a view, or
// null when it has none.
package gueei.binding.bindingProviders;

import android.view.View;

import gueei.binding.ViewAttribute;

public abstract class BindingProvider {
    public abstract <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(View view,
            String attributeId);
}
