// Stand-in for android-binding (gueei.binding): inflates layouts, collecting the attributes in the
// binding namespace, and binds them to a model's members.
package gueei.binding;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Binder {
    public static final String BINDING_NAMESPACE = "http://www.gueei.com/android-binding/";
    /**
     * Short tag names are tried only in these two packages, while the platform's phone inflater
     * also tries android.webkit. and android.app., so such a view that carries binding attributes
     * fails here with IllegalStateException.
     */
    private static final String[] VIEW_PACKAGES = {"android.widget.", "android.view."};
    // The result being bound, which owns what nested panels and lists bind meanwhile.
    static InflateResult binding;

    public static class InflateResult {
        public View rootView;
        int layoutId;
        final List<View> views = new ArrayList<View>();
        final List<Map<String, String>> expressions = new ArrayList<Map<String, String>>();
        final List<Runnable> unbinders = new ArrayList<Runnable>();

        public void unbind() {
            for (Runnable unbinder : unbinders) {
                unbinder.run();
            }
            unbinders.clear();
        }
    }

    /**
     * Empty in this stub, so calling it has no effect; in the real library this call sets the
     * library up and has to run before layouts are inflated.
     */
    public static void init(Application application) {
    }

    public static InflateResult inflateView(Context context, int layoutId, ViewGroup parent,
            boolean attachToRoot) {
        final InflateResult result = new InflateResult();
        result.layoutId = layoutId;
        final LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context viewContext, AttributeSet attrs) {
                Map<String, String> expressions = new LinkedHashMap<String, String>();
                for (int i = 0; i < attrs.getAttributeCount(); i++) {
                    if (BINDING_NAMESPACE.equals(attrs.getAttributeNamespace(i))) {
                        expressions.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
                    }
                }
                if (expressions.isEmpty()) {
                    return null;
                }
                View view = createView(inflater, viewContext, name, attrs);
                result.views.add(view);
                result.expressions.add(expressions);
                return view;
            }

            @Override
            public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
                return onCreateView(null, name, viewContext, attrs);
            }
        });
        result.rootView = inflater.inflate(layoutId, parent, attachToRoot);
        return result;
    }

    private static View createView(LayoutInflater inflater, Context context, String name,
            AttributeSet attrs) {
        try {
            if (name.indexOf('.') >= 0) {
                return inflater.createView(context, name, null, attrs);
            }
            for (String prefix : VIEW_PACKAGES) {
                try {
                    return inflater.createView(context, name, prefix, attrs);
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            throw new ClassNotFoundException(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot inflate " + name, e);
        }
    }

    public static View bindView(Context context, InflateResult inflateResult, Object model) {
        InflateResult outer = binding;
        binding = inflateResult;
        try {
            for (int i = 0; i < inflateResult.views.size(); i++) {
                View view = inflateResult.views.get(i);
                for (Map.Entry<String, String> binding : inflateResult.expressions.get(i).entrySet()) {
                    bindAttribute(context, inflateResult, view, binding.getKey(), binding.getValue(), model);
                }
            }
        } finally {
            binding = outer;
        }
        return inflateResult.rootView;
    }

    private static void bindAttribute(Context context, InflateResult result, View view,
            String name, String expression, Object model) {
        IObservable<?> source = evaluate(context, model, expression);
        ViewAttribute<?, ?> attribute = AttributeBinder.getInstance().getAttribute(view, name);
        if (source == null || attribute == null) {
            Log.w("Binder", "not bound: " + view.getClass().getSimpleName() + " " + name + "=" + expression);
            return;
        }
        final Bridge bridge = new Bridge(source, attribute);
        result.unbinders.add(new Runnable() {
            @Override
            public void run() {
                bridge.source.unsubscribe(bridge);
                bridge.attribute.unsubscribe(bridge);
                if (bridge.source instanceof Converter) {
                    ((Converter<?>) bridge.source).detach();
                }
            }
        });
    }

    // Carries model changes into the attribute and, for settable model values, the attribute's
    // changes back into the model; never writes back what it is pushing or what the model holds.
    private static class Bridge implements Observer {
        final IObservable<?> source;
        final ViewAttribute<?, ?> attribute;
        private boolean updating;

        Bridge(IObservable<?> source, ViewAttribute<?, ?> attribute) {
            this.source = source;
            this.attribute = attribute;
            push();
            source.subscribe(this);
            attribute.subscribe(this);
        }

        private void push() {
            updating = true;
            try {
                attribute.setAttributeValue(source.get());
            } finally {
                updating = false;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
            if (updating) {
                return;
            }
            if (prop == attribute) {
                if (source instanceof Observable && !(source instanceof DependentObservable)
                        && !(source instanceof Command)) {
                    Object value = attribute.get();
                    Object current = source.get();
                    if (value == null ? current != null : !value.equals(current)) {
                        updating = true;
                        try {
                            ((Observable<Object>) source).set(value);
                        } finally {
                            updating = false;
                        }
                        // An observer may have changed the model again while it was set: show that.
                        Object held = source.get();
                        if (held == null ? value != null : !held.equals(value)) {
                            push();
                        }
                    }
                }
            } else {
                push();
            }
        }
    }

    // "." is the model, "@type/name" a resource id, digits an Integer,
    // NAME(args) a converter (NAME a class name; without a package, gueei.binding.converters),
    // anything else a member of the model. Null when a member is missing.
    public static IObservable<?> evaluate(Context context, Object model, String expression) {
        String text = expression.trim();
        if (text.equals(".")) {
            return constant(model);
        }
        if (text.startsWith("@")) {
            return constant(resourceId(context, text));
        }
        if (text.matches("-?\\d+")) {
            return constant(Integer.valueOf(text));
        }
        int open = text.indexOf('(');
        if (open > 0 && text.endsWith(")")) {
            List<String> args = splitArguments(text.substring(open + 1, text.length() - 1));
            IObservable<?>[] dependents = new IObservable<?>[args.size()];
            for (int i = 0; i < dependents.length; i++) {
                dependents[i] = evaluate(context, model, args.get(i));
                if (dependents[i] == null) {
                    return null;
                }
            }
            String className = text.substring(0, open).trim();
            if (className.indexOf('.') < 0) {
                className = "gueei.binding.converters." + className;
            }
            try {
                return (IObservable<?>) Class.forName(className)
                        .getConstructor(IObservable[].class).newInstance((Object) dependents);
            } catch (Exception e) {
                throw new IllegalArgumentException("bad converter in " + expression, e);
            }
        }
        if (model == null) {
            return null;
        }
        for (Class<?> type = model.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(text);
                field.setAccessible(true);
                Object value = field.get(model);
                return value instanceof IObservable ? (IObservable<?>) value : constant(value);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    public static int resourceId(Context context, String reference) {
        String name = reference.substring(1);
        if (name.matches("\\d+")) {
            return Integer.parseInt(name);
        }
        return context.getResources().getIdentifier(name, null, context.getPackageName());
    }

    private static IObservable<?> constant(Object value) {
        return new Observable<Object>(Object.class, value);
    }

    private static List<String> splitArguments(String text) {
        List<String> args = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                args.add(text.substring(start, i));
                start = i + 1;
            }
        }
        if (!text.trim().isEmpty()) {
            args.add(text.substring(start));
        }
        return args;
    }
}
