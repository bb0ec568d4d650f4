// Stand-in for android-binding (gueei.binding): finds a view's attribute by name, asking the
// registered providers in order before the built-in attributes; one attribute per view and name,
// kept in the view's tag for the view's lifetime.
package gueei.binding;

import android.view.View;

import gueei.binding.bindingProviders.BindingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeBinder {
    static final int ATTRIBUTES_TAG = 0x7effff01;
    private static AttributeBinder instance;
    private final List<BindingProvider> providers = new ArrayList<BindingProvider>();

    public static AttributeBinder getInstance() {
        if (instance == null) {
            instance = new AttributeBinder();
        }
        return instance;
    }

    public void registerProvider(BindingProvider provider) {
        providers.add(provider);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> viewState(View view) {
        Map<String, Object> state = (Map<String, Object>) view.getTag(ATTRIBUTES_TAG);
        if (state == null) {
            state = new HashMap<String, Object>();
            view.setTag(ATTRIBUTES_TAG, state);
        }
        return state;
    }

    ViewAttribute<?, ?> getAttribute(View view, String name) {
        Map<String, Object> state = viewState(view);
        ViewAttribute<?, ?> attribute = (ViewAttribute<?, ?>) state.get(name);
        for (int i = 0; attribute == null && i < providers.size(); i++) {
            attribute = providers.get(i).createAttributeForView(view, name);
        }
        if (attribute == null) {
            attribute = BuiltInAttributes.create(view, name);
        }
        if (attribute != null) {
            state.put(name, attribute);
        }
        return attribute;
    }
}
